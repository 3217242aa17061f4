package com.nb.hicici

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.MmOnSurface as mmOnSurface
import com.nb.hicici.ui.theme.MmOutlineVariant as mmOutlineVariant
import kotlinx.coroutines.launch

@Composable
fun StudioScreen(
    session: Session,
    onTopUp: () -> Unit,
    onFeedback: () -> Unit,
    onSettings: () -> Unit,
) {
    // All of these flags live only in this composition and are reset when the screen leaves it.
    var showSignOut by remember { mutableStateOf(false) }
    var avatarBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var uploading by remember { mutableStateOf(false) }
    // 昵称编辑弹窗开关
    var showNicknameDialog by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 进入页面时静默刷新会话
    LaunchedEffect(Unit) { session.refresh() }
    // 下拉刷新状态
    var refreshing by remember { mutableStateOf(false) }

    // This is read once per composition. The nickname dialog and the content rows both see this
    // same snapshot.
    val user = session.user

    // 头像照片选择器：系统相册 → 确认裁剪（AvatarCropScreen）→ 上传。
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri != null) {
            // runCatching turns a failed stream open or a failed decode into null. That null then
            // drives the error message below instead of crashing the picker callback.
            val decoded = runCatching {
                context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            avatarBitmap = decoded
            // 解码失败（损坏图/无读取权限等）先提示，别让选图没任何反应像“没触发”。
            if (avatarBitmap == null) errorMessage = "无法读取所选图片"
        }
    }

    // This copies the delegated state into a local val so it can be smart-cast to non-null Bitmap
    // for AvatarCropScreen.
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
        // Returning here keeps the crop view alone on screen, so nothing below is composed while
        // editing, including the error dialog and the sign-out dialog.
        return // 裁剪视图独占全屏
    }

    // 昵称编辑弹窗
    if (showNicknameDialog) {
        // The dialog is composed only while open, so its remembered draft is seeded again from the
        // current nickname each time it opens.
        NicknameDialog(
            currentNickname = user?.nickname ?: "",
            onDismiss = { showNicknameDialog = false },
            onConfirm = { newNickname ->
                showNicknameDialog = false
                val token = session.token ?: return@NicknameDialog
                if (newNickname.isNotBlank() && newNickname != user?.nickname) {
                    // The dialog trims the draft before confirming, so "  Bob " is treated as
                    // "Bob". Blank or unchanged names launch no update.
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

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PageHeader { Text("个人中心") }

        // 整页下拉刷新
        SparkleRefresh(
            refreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The finally block clears the indicator even if refresh throws or the
                    // coroutine is cancelled, so the spinner never stays stuck.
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

        if (showSignOut) {
            // The dialog flag is cleared before signOut, so the dialog is gone whatever signOut
            // does next.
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

@Composable
private fun RowDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .height(1.dp)
            .background(mmOutlineVariant.copy(alpha = 0.3f))
    )
}

@Composable
private fun OptionRow(
    icon: ImageVector,
    label: String,
    iconTint: Color,
    iconBgColor: Color,
    labelColor: Color = mmOnSurface,
    onClick: (() -> Unit)? = null,
) {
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
            // The icon is decorative: the label beside it carries the meaning, so it has no
            // content description.
            Icon(icon, null, modifier = Modifier.size(20.dp), tint = iconTint)
        }
        Spacer(Modifier.width(12.dp))
        Text(label, color = labelColor, fontSize = 15.sp)
        // The weighted spacer takes the remaining width and pushes the arrow to the row's end.
        Spacer(Modifier.weight(1f))
        Icon(Icons.Filled.KeyboardArrowRight, null, modifier = Modifier.size(18.dp), tint = mmOutlineVariant)
    }
}

@Composable
private fun NicknameDialog(
    currentNickname: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The initial value is captured only on first composition. Later changes to currentNickname do
    // not reset an open draft.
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
