/*
 * Builds the settings area: a settings list with three navigation rows and an account-deletion
 * row, two legal text screens and an about screen. Each screen is a full-size column with the
 * shared back header above a scrolling body that holds a white rounded card. Leaving a screen or
 * opening another one is left to the caller's callbacks. The only work done here is calling
 * session.deleteAccount from a coroutine, with three remembered states coordinating the
 * confirmation dialog, the in-progress lock and the error dialog. The legal screens differ only in
 * the heading and body pairs they pass to LegalScreen.
 */
package com.nb.hicici

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.MmError
import com.nb.hicici.ui.theme.MmErrorContainer
import com.nb.hicici.ui.theme.MmOnPrimaryContainer
import com.nb.hicici.ui.theme.MmOnSecondaryContainer
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmOnTertiaryContainer
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimaryContainer
import com.nb.hicici.ui.theme.MmPrimarySoft
import com.nb.hicici.ui.theme.MmSecondaryContainer
import com.nb.hicici.ui.theme.MmSkySoft
import com.nb.hicici.ui.theme.MmSurfaceContainer

import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    session: Session,
    onBack: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    onAbout: () -> Unit,
) {
    // True while the confirmation dialog is on screen. Both the delete row and the dialog's cancel
    // and success paths write it.
    var showDelete by remember { mutableStateOf(false) }
    // True only while deleteAccount is running. It locks the dialog's buttons and dismissal and
    // changes both delete labels, so a second tap cannot start a second call.
    var deleting by remember { mutableStateOf(false) }
    // A non-null value shows the error dialog. It holds the failure message until the user clears
    // it.
    var deleteError by remember { mutableStateOf<String?>(null) }
    // The scope belongs to this composition, so a delete that is still running is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // 确认删除弹窗
    if (showDelete) {
        // Tapping outside or pressing back only closes the dialog when no request is in flight.
        // Otherwise it could vanish while the result is still pending.
        AlertDialog(
            onDismissRequest = { if (!deleting) showDelete = false },
            title = { Text("删除账号", fontWeight = FontWeight.Bold) },
            text = { Text("将解除与对方的配对、清空你的头像与心情，且无法恢复。确定继续？") },
            confirmButton = {
                TextButton(
                    enabled = !deleting,
                    onClick = {
                        scope.launch {
                            // Set before the call, so recomposition disables both buttons and
                            // shows the in-progress label while deleteAccount runs.
                            deleting = true
                            // If deleteAccount throws, the next line is skipped. The confirmation
                            // stays open and the error dialog appears above it, using the
                            // exception message or the generic fallback when the message is null.
                            runCatching {
                                session.deleteAccount()
                                // Reached only on success. The caller is not told here, so
                                // whatever happens after deletion must come from the Session side.
                                showDelete = false
                            }.onFailure { deleteError = it.message ?: "删除失败，请稍后再试" }
                            // Runs after success and failure alike, so the buttons are enabled
                            // again in both cases.
                            deleting = false
                        }
                    },
                ) { Text(if (deleting) "正在删除…" else "删除", color = MmError) }
            },
            dismissButton = {
                TextButton(enabled = !deleting, onClick = { showDelete = false }) { Text("取消") }
            },
        )
    }
    // Shown for as long as deleteError is set. Both its dismissal and its button clear the value,
    // and the confirmation dialog underneath stays open for a retry.
    deleteError?.let { msg ->
        AlertDialog(
            onDismissRequest = { deleteError = null },
            title = { Text("无法删除") },
            text = { Text(msg) },
            confirmButton = { TextButton(onClick = { deleteError = null }) { Text("好的") } },
        )
    }

    Column(Modifier.fillMaxSize()) {
        SettingsHeader("设置", onBack)
        // The scroll modifier comes before the padding, so the padding scrolls along with the
        // content. The bottom padding leaves room below the last card.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
                .padding(top = 24.dp, bottom = 60.dp),
        ) {
            // Clip is applied before background, so the white fill takes the 28dp rounded corners.
            // The 8dp inner padding keeps the row ripples inside the curve.
            Column(
                Modifier.fillMaxWidth()
                    .marshmallowCard(RoundedCornerShape(28.dp))
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color.White)
                    .padding(8.dp),
            ) {
                SettingsRow(Icons.Filled.Info, "用户服务协议", MmOnTertiaryContainer, MmSkySoft, onTerms)
                // Dividers go only between rows, so adding a row means adding one divider before
                // it.
                SettingsDivider()
                SettingsRow(Icons.Filled.Lock, "隐私协议", MmOnPrimaryContainer, MmPrimarySoft, onPrivacy)
                SettingsDivider()
                SettingsRow(Icons.Filled.Favorite, "关于嗨嘻嘻", MmOnSecondaryContainer, MmSecondaryContainer, onAbout)
                SettingsDivider()
                // The label reflects the deletion state. A tap while a delete is running is
                // ignored, so the dialog cannot be reopened mid-request.
                SettingsRow(
                    Icons.Filled.Delete,
                    if (deleting) "正在删除…" else "删除账号",
                    MmError,
                    MmErrorContainer,
                    onClick = { if (!deleting) showDelete = true },
                    labelColor = MmError,
                )
            }
        }
    }
}

/**
 * Delegates to LegalScreen with a fixed title, an update line and the privacy section list.
 */
@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    LegalScreen("隐私协议", "最近更新：2026 年 9 月 5 日", PRIVACY_SECTIONS, onBack)
}

/**
 * Same layout as PrivacyScreen, fed with the terms sections instead.
 */
@Composable
fun TermsScreen(onBack: () -> Unit) {
    LegalScreen("用户服务协议", "最近更新：2026 年 9 月 5 日", TERMS_SECTIONS, onBack)
}

@Composable
fun AboutScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        SettingsHeader("关于嗨嘻嘻", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
                .padding(top = 32.dp, bottom = 60.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The size is 88dp and the padding 22dp on each side, which leaves a 44dp glyph
            // centred in a white circle. The padding comes after background, so it insets the
            // glyph rather than the circle.
            Icon(
                Icons.Filled.Favorite,
                contentDescription = null,
                modifier = Modifier.size(88.dp)
                    .marshmallowCard(CircleShape)
                    .clip(CircleShape)
                    .background(Color.White)
                    .padding(22.dp),
                tint = MmPrimaryContainer,
            )
            Spacer(Modifier.height(16.dp))
            Text("嗨嘻嘻", color = MmPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("版本 1.0.9", color = MmOnSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(28.dp))
            Column(
                Modifier.fillMaxWidth()
                    .marshmallowCard(RoundedCornerShape(28.dp))
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color.White)
                    .padding(20.dp),
            ) {
                // The spacer is added only before paragraphs after the first, giving 14dp gaps
                // with none at the top. An empty list leaves an empty padded card.
                ABOUT_PARAGRAPHS.forEachIndexed { index, paragraph ->
                    if (index > 0) Spacer(Modifier.height(14.dp))
                    Text(paragraph, color = MmOnSurface, fontSize = 14.sp, lineHeight = 22.sp)
                }
            }
        }
    }
}

/**
 * Renders each pair as a bold heading followed by its body text inside one card, with the update
 * line shown above the card.
 */
@Composable
private fun LegalScreen(
    title: String,
    updated: String,
    sections: List<Pair<String, String>>,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        SettingsHeader(title, onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
                .padding(top = 24.dp, bottom = 60.dp),
        ) {
            Text(updated, color = MmOnSurfaceVariant, fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))
            Column(
                Modifier.fillMaxWidth()
                    .marshmallowCard(RoundedCornerShape(28.dp))
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color.White)
                    .padding(20.dp),
            ) {
                // Each pair is destructured into heading and body. A 20dp gap separates
                // consecutive sections but not the first.
                sections.forEachIndexed { index, (heading, body) ->
                    if (index > 0) Spacer(Modifier.height(20.dp))
                    Text(heading, color = MmPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(body, color = MmOnSurface, fontSize = 14.sp, lineHeight = 22.sp)
                }
            }
        }
    }
}

@Composable
private fun SettingsHeader(title: String, onBack: () -> Unit) {
    PageHeader {
        // Only the 22dp icon itself is clickable. The trailing spacer below must keep the same
        // width as this icon for the title to stay centred.
        Icon(
            Icons.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp).clickable { onBack() },
            tint = MmOnSurface,
        )
        // The two equal-weight spacers share the remaining width evenly, putting the title midway
        // between the icon and the trailing spacer.
        Spacer(Modifier.weight(1f))
        PageHeaderTitle(title)
        Spacer(Modifier.weight(1f))
        // Balances the back icon so the title stays centred
        Spacer(Modifier.width(22.dp))
    }
}

@Composable
private fun SettingsDivider() {
    // The padding comes before height and background, so the 1dp line is inset 16dp from both
    // edges of the card.
    Spacer(
        Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(1.dp)
            .background(MmSurfaceContainer),
    )
}

@Composable
private fun SettingsRow(
    icon: ImageVector,
    label: String,
    iconTint: Color,
    iconBackground: Color,
    onClick: () -> Unit,
    labelColor: Color = MmOnSurface,
) {
    // Clickable comes before padding, so the whole row, padding included, is the touch target and
    // ripple area.
    Row(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 36dp circle with 8dp padding leaves a 20dp glyph, which matches the size of the
        // trailing chevron.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(36.dp).clip(CircleShape).background(iconBackground).padding(8.dp),
            tint = iconTint,
        )
        Spacer(Modifier.width(12.dp))
        Text(label, color = labelColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The weighted spacer pushes the chevron to the row's end whatever the label length.
        Spacer(Modifier.weight(1f))
        Icon(
            Icons.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MmOnSurfaceVariant,
        )
    }
}
