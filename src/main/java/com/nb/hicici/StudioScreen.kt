/*
 * Renders the personal-center screen for the session's user: a profile card with avatar, nickname,
 * account and bean balance, then four action rows. StudioScreen owns all the screen state (dialog
 * flags, the picked bitmap, upload and refresh flags, error text) and passes StudioScreenContent
 * only values and callbacks. An avatar change goes from the system photo picker through bitmap
 * decoding into AvatarCropScreen, which takes the whole screen until it is cancelled or confirmed,
 * and then into uploadAvatar on the composition's coroutine scope. Nickname edits go through
 * NicknameDialog to updateNickname, and messages reported back by either helper appear in one
 * shared alert.
 */
package com.nb.hicici

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.Session
import com.nb.hicici.net.User
import com.nb.hicici.ui.theme.MmAmber
import com.nb.hicici.ui.theme.MmAmberSoft
import com.nb.hicici.ui.theme.MmError
import com.nb.hicici.ui.theme.MmErrorContainer
import com.nb.hicici.ui.theme.MmOnPrimaryContainer
import com.nb.hicici.ui.theme.MmOnSecondaryContainer
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmOnTertiaryContainer
import com.nb.hicici.ui.theme.MmOutlineVariant
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimarySoft
import com.nb.hicici.ui.theme.MmSecondaryContainer
import com.nb.hicici.ui.theme.MmSkySoft
import kotlinx.coroutines.launch

/**
 * Navigation for top-up, feedback and settings is left to the caller through the three callbacks,
 * while sign-out is handled here by calling session.signOut() directly.
 */
@Composable
fun StudioScreen(
    session: Session,
    onTopUp: () -> Unit,
    onFeedback: () -> Unit,
    onSettings: () -> Unit,
) {
    // Set by the last option row; the confirmation dialog below stays open until either button or
    // an outside dismiss clears it.
    var showSignOut by remember { mutableStateOf(false) }
    // A non-null value puts the screen into crop mode. Both cancel and confirm reset it to null,
    // so the normal layout comes back before any upload finishes.
    var avatarBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Set to true synchronously before the upload coroutine starts, so the avatar stops taking
    // taps at once; after that only uploadAvatar changes it, through onUploadingChange.
    var uploading by remember { mutableStateOf(false) }
    // 昵称编辑弹窗开关
    var showNicknameDialog by remember { mutableStateOf(false) }
    // One channel for decode failures and for messages from the upload and nickname helpers. Any
    // non-null value shows the alert, and dismissing it sets the value back to null.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Coroutines launched here are tied to this composition and are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // 进入页面时静默刷新会话
    LaunchedEffect(Unit) { session.refresh() }
    // 下拉刷新状态
    var refreshing by remember { mutableStateOf(false) }

    // Read again on every recomposition; when it is null the card shows empty strings and a
    // balance of 0.
    val user = session.user

    // 头像照片选择器：系统相册 → 确认裁剪（AvatarCropScreen）→ 上传。
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri != null) {
            // Any exception thrown while opening or decoding the stream becomes null, the same
            // result decodeStream gives for data it cannot decode, so every failure takes the
            // single error path below.
            val decoded = runCatching {
                context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            // A non-null bitmap here switches the next recomposition to the crop view.
            avatarBitmap = decoded
            // 解码失败（损坏图/无读取权限等）先提示，别让选图没任何反应像“没触发”。
            if (avatarBitmap == null) errorMessage = "无法读取所选图片"
        }
    }

    // The value is copied into a local val because a delegated var cannot be smart-cast to
    // non-null.
    val editing = avatarBitmap
    if (editing != null) {
        // 裁剪确认后上传头像
        AvatarCropScreen(
            source = editing,
            onCancel = { avatarBitmap = null },
            onConfirm = { bytes: ByteArray ->
                avatarBitmap = null
                val token = session.token ?: return@AvatarCropScreen
                uploading = true
                scope.launch { uploadAvatar(bytes, token, session, snackbar = { errorMessage = it }, onUploadingChange = { uploading = it }) }
            },
        )
        // While cropping, the alerts and the main layout are not composed at all, but their
        // remembered flags keep their values for when cropping ends.
        return // 裁剪视图独占全屏
    }

    // 昵称编辑弹窗
    if (showNicknameDialog) {
        // A save is sent only when a token exists and the trimmed name is non-blank and differs
        // from the current one. For example, "  Ann " against "Ann" becomes "Ann" and is dropped.
        // A missing token drops the edit without any message.
        NicknameDialog(
            currentNickname = user?.nickname ?: "",
            onDismiss = { showNicknameDialog = false },
            onConfirm = { newNickname ->
                showNicknameDialog = false
                val token = session.token ?: return@NicknameDialog
                if (newNickname.isNotBlank() && newNickname != user?.nickname) {
                    // Any problem that updateNickname reports comes back through the snackbar
                    // lambda into errorMessage.
                    scope.launch { updateNickname(newNickname, token, session, snackbar = { errorMessage = it }) }
                }
            },
        )
    }

    // 错误提示弹窗
    errorMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = { TextButton(onClick = { errorMessage = null }) { Text("知道了") } },
            title = { Text("提示") },
            text = { Text(msg) },
        )
    }

    // The header sits outside the refresh wrapper, so only the content below it takes part in the
    // pull gesture.
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PageHeader { Text("个人中心") }

        // 整页下拉刷新
        SparkleRefresh(
            refreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The flag is set inside the coroutine, and the finally block clears it even
                    // if refresh throws or the scope is cancelled, so the indicator can never stay
                    // stuck on.
                    refreshing = true
                    try {
                        session.refresh()
                    } finally {
                        refreshing = false
                    }
                }
            },
        ) {
            StudioScreenContent(
                user = user,
                onTopUp = onTopUp,
                pickMedia = pickMedia,
                uploading = uploading,
                onFeedback = onFeedback,
                onSettings = onSettings,
                onEditNickname = { showNicknameDialog = true },
                onSignOutClick = { showSignOut = true },
            )
        }

        // The dialog is closed before signOut is called, so it does not stay open during sign-out.
        if (showSignOut) {
            AlertDialog(
                onDismissRequest = { showSignOut = false },
                confirmButton = {
                    TextButton(onClick = {
                        showSignOut = false
                        session.signOut()
                    }) { Text("退出登录") }
                },
                dismissButton = { TextButton(onClick = { showSignOut = false }) { Text("取消") } },
                title = { Text("确认退出登录吗？") },
            )
        }
    }
}

/** 个人中心主体：头像、昵称、账号、表情豆余额，以及充值、反馈、设置、退出登录四行。 */
@Composable
private fun StudioScreenContent(
    user: User?,
    onTopUp: () -> Unit,
    pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    uploading: Boolean,
    onFeedback: () -> Unit,
    onSettings: () -> Unit,
    onEditNickname: () -> Unit,
    onSignOutClick: () -> Unit,
) {
    // The column scrolls so the pull-to-refresh around it receives the drag.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
            .padding(top = 24.dp, bottom = 60.dp),
    ) {
        // Profile card: the avatar row, then the balance strip.
        Column(
            Modifier.fillMaxWidth()
                .marshmallowCard(RoundedCornerShape(28.dp))
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White)
                .padding(20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 点头像换头像；上传中盖一层转圈且不可点
                Box(
                    Modifier.size(72.dp).clip(CircleShape).background(MmPrimarySoft)
                        .clickable(enabled = !uploading) {
                            // ImageOnly keeps videos out of the picker, because the result is
                            // always decoded as a bitmap.
                            pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    RemoteImage(user?.avatarUrl, Modifier.fillMaxSize())
                    // Declared after RemoteImage, so in this Box the dark overlay and spinner are
                    // drawn over the avatar.
                    if (uploading) {
                        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                        }
                    }
                }
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    // A null user shows an empty string, while an empty nickname shows the
                    // placeholder. For example, nickname "" gives "未设置昵称" and nickname "Ann" shows
                    // unchanged.
                    Text(
                        user?.nickname?.ifEmpty { "未设置昵称" } ?: "",
                        Modifier.clickable { onEditNickname() },
                        color = MmOnSurface,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(user?.account ?: "", color = MmOnSurfaceVariant, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(20.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(MmAmberSoft)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Star, null, Modifier.size(20.dp), tint = MmAmber)
                Spacer(Modifier.width(8.dp))
                Text("表情豆", color = MmOnSurface, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                // The balance shows as 0 until a user is loaded.
                Text("${user?.balance ?: 0}", color = MmPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(20.dp))
        Column(
            Modifier.fillMaxWidth()
                .marshmallowCard(RoundedCornerShape(28.dp))
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White)
                .padding(8.dp),
        ) {
            OptionRow(Icons.Filled.ShoppingCart, "充值表情豆", MmOnPrimaryContainer, MmPrimarySoft, onClick = onTopUp)
            RowDivider()
            OptionRow(Icons.Filled.Email, "意见反馈", MmOnTertiaryContainer, MmSkySoft, onClick = onFeedback)
            RowDivider()
            OptionRow(Icons.Filled.Settings, "设置", MmOnSecondaryContainer, MmSecondaryContainer, onClick = onSettings)
            RowDivider()
            // This is the only row that overrides the label color, so the destructive action
            // stands out in the error color.
            OptionRow(Icons.Filled.ExitToApp, "退出登录", MmError, MmErrorContainer, labelColor = MmError, onClick = onSignOutClick)
        }
    }
}

@Composable
private fun RowDivider() {
    // A 1dp line with 1dp of padding above and below, so each divider takes 3dp of height in
    // total.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .height(1.dp)
            .background(MmOutlineVariant.copy(alpha = 0.3f))
    )
}

@Composable
private fun OptionRow(
    icon: ImageVector,
    label: String,
    iconTint: Color,
    iconBgColor: Color,
    labelColor: Color = MmOnSurface,
    onClick: (() -> Unit)? = null,
) {
    // clickable is added only when a callback exists, so rows without one get no ripple or touch
    // target. Because padding comes after clickable, the whole padded row responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(iconBgColor),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, modifier = Modifier.size(20.dp), tint = iconTint)
        }
        Spacer(Modifier.width(12.dp))
        Text(label, color = labelColor, fontSize = 15.sp)
        Spacer(Modifier.weight(1f))
        Icon(Icons.Filled.KeyboardArrowRight, null, modifier = Modifier.size(18.dp), tint = MmOutlineVariant)
    }
}

@Composable
private fun NicknameDialog(
    currentNickname: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Starts from currentNickname only when the dialog enters composition. The dialog leaves
    // composition whenever it is hidden, so reopening it reads the latest nickname again instead
    // of an old draft.
    var draft by remember { mutableStateOf(currentNickname) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(draft.trim()) }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("编辑昵称") },
        text = {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                label = { Text("昵称") },
                singleLine = true,
            )
        },
    )
}
