/*
 * Runs a free daily lucky draw in which the user picks a photo and submits it once. The draw
 * status is loaded when the screen appears and decides both the headline and whether drawing is
 * allowed. Picking an image reads its bytes off the main thread, and the submit button only
 * becomes active once those bytes exist and the status allows a draw. Submitting uploads the bytes
 * on the IO dispatcher. On success it shows the drawn title in an overlay, waits briefly, then
 * passes the created id to onCreated. On failure it shows a message and reloads the status. The
 * remembered state variables are shared by the picker callback, the click handler and loadStatus.
 */
package com.nb.hicici

import android.net.Uri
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.LuckyDrawStatus
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.MmAmber
import com.nb.hicici.ui.theme.MmAmberSoft
import com.nb.hicici.ui.theme.MmBackground
import com.nb.hicici.ui.theme.MmError
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmPrimaryBright
import com.nb.hicici.ui.theme.MmPrimaryContainer
import com.nb.hicici.ui.theme.MmPrimarySoft
import com.nb.hicici.ui.theme.MmSurfaceContainerLow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 免费抽卡：上传一张照片即可抽一次，顶部展示今日剩余名额。
 */
@Composable
fun LuckyDrawScreen(session: Session, onCreated: (String) -> Unit) {
    // Captured here so the picker callback can pass it to readImageBytes from a coroutine.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Stays null until the first successful status load, so the loading headline shows and canDraw
    // is false until then.
    var status by remember { mutableStateOf<LuckyDrawStatus?>(null) }
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    // Kept apart from imageUri because the preview can show while the bytes are still being read,
    // and submitting needs the bytes, not the URI.
    var imageBytes by remember { mutableStateOf<ByteArray?>(null) }
    // True from the tap until the request coroutine ends, including the reveal delay. While true,
    // the button is disabled and a spinner shows.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null means the reveal overlay is drawn over the whole screen with this title.
    var revealed by remember { mutableStateOf<String?>(null) }

    // 失败时保留上一次的状态。
    suspend fun loadStatus() {
        // Without a token nothing is fetched, so on first entry status stays null and drawing
        // stays disabled. runCatching with getOrNull swallows failures, so status is only
        // overwritten by a successful response.
        session.token?.let { token ->
            runCatching { ApiClient.luckyDrawStatus(token) }.getOrNull()?.let { status = it }
        }
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadStatus() }

    // The callback receives null when the user cancels the picker, which clears the previous
    // selection and preview.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        imageUri = uri
        // Cleared before reading so a new preview can never be submitted with the previous photo's
        // bytes.
        imageBytes = null
        error = null
        if (uri != null) {
            // 选图后立刻读取字节。
            scope.launch {
                // A null result means the image could not be read, so the preview is dropped too
                // and the user sees the empty upload box again.
                val read = withContext(Dispatchers.IO) { readImageBytes(context, uri) }
                if (read == null) imageUri = null else imageBytes = read
            }
        }
    }

    // Example: status.canDraw true with busy false gives true. A null status or a request in
    // flight gives false.
    val canDraw = status?.canDraw == true && !busy
    // Both a readable photo and an open draw are required, so picking a photo while no draws
    // remain still leaves the button disabled.
    val canSubmit = imageBytes != null && canDraw

    Box(modifier = Modifier.fillMaxSize().background(MmBackground)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 16.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            StatusCard(status)

            Spacer(Modifier.height(20.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .marshmallowCard(RoundedCornerShape(32.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SectionLabel("上传一张照片")
                Spacer(Modifier.height(14.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(28.dp))
                        .background(MmSurfaceContainerLow)
                        .clickable {
                            // ImageOnly limits the system picker to images, so videos cannot be
                            // chosen.
                            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }
                        .padding(vertical = 26.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Copied to a local so the delegated state can be smart-cast to non-null for
                    // AsyncImage.
                    val uri = imageUri
                    if (uri != null) {
                        AsyncImage(
                            model = uri,
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth().height(160.dp),
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(50))
                                .background(MmPrimarySoft),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(22.dp), tint = MmPrimaryBright)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Keyed on imageBytes rather than imageUri, so while bytes are still loading
                    // the label still says to upload.
                    Text(
                        text = if (imageBytes == null) "点击上传" else "换一张",
                        color = MmOnSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text("清晰正脸效果最好", color = MmOnSurfaceVariant, fontSize = 12.sp)
                }
            }

            // Errors appear between the upload card and the button and are cleared on the next
            // pick or tap.
            error?.let {
                Spacer(Modifier.height(14.dp))
                Text(it, color = MmError, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }

            Spacer(Modifier.height(20.dp))

            // The dimmed colour mirrors the enabled flag below, so a grey button is also one that
            // ignores taps.
            val containerColor = if (canSubmit) MmPrimaryContainer else MmOnSurfaceVariant.copy(alpha = 0.35f)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(50))
                    .background(containerColor)
                    .clickable(enabled = canSubmit) {
                        // Re-read at tap time, and the tap is silently ignored if bytes or token
                        // are missing, with no error shown.
                        val bytes = imageBytes ?: return@clickable
                        val token = session.token ?: return@clickable
                        // Set before launching so the recomposition disables the button and a
                        // second tap cannot start a parallel request.
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                val result = withContext(Dispatchers.IO) {
                                    ApiClient.luckyDrawWithImage(token, bytes, "lucky.jpg")
                                }
                                // 确认后端返回了作品 ID 再跳转。
                                val id = result.playlist?.id
                                // Success needs both ok and an id. An ok response without a
                                // playlist id falls to the error branch.
                                if (result.ok && id != null) {
                                    // If the title is null the overlay does not appear, but
                                    // navigation to the id still happens after the delay.
                                    revealed = result.playlist?.title
                                    // Keeps the overlay on screen for 1.3 seconds before leaving.
                                    // busy stays true throughout, because finally runs afterwards.
                                    delay(1300)
                                    onCreated(id)
                                } else {
                                    // Falls back to a generic message when the server gives no
                                    // reason.
                                    error = result.reason ?: "暂时没抽中，稍等片刻再来试试吧"
                                    // Refreshes the counts so the headline reflects the server's
                                    // view after a refused draw.
                                    loadStatus()
                                }
                            } catch (_: Exception) {
                                // Any exception from the upload lands here, and the status is not
                                // reloaded on this path.
                                error = "网络开小差了，稍后再来试试吧"
                            } finally {
                                // Runs on every path, including after onCreated, so the button is
                                // never left stuck in the spinner state.
                                busy = false
                            }
                        }
                    }
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner replaces the label for the whole request, so the button keeps its
                // size.
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
                } else {
                    Text("免费抽一次", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Declared last in the outer Box, so it is drawn above the scrolling column.
        revealed?.let { title ->
            RevealOverlay(title)
        }
    }
}

/**
 * Checks run in order, so an earlier case wins. A user who already drew sees that message even
 * when remaining is 0. Example: total 100, claimed 37, remaining 63 gives the counts sentence with
 * those three numbers.
 */
internal fun luckyDrawHeadline(status: LuckyDrawStatus?): String = when {
    status == null -> "正在看今天还剩多少…"
    !status.enabled -> "今日手气暂未开放"
    status.drawnToday -> "今天已经抽过啦，明天再来"
    status.remaining <= 0 -> "今天的名额已经抽完啦"
    else -> "今日 ${status.total} 份已领 ${status.claimed}，仅剩 ${status.remaining} 个"
}

/** 今日抽卡状态卡片：展示总数、已领与剩余名额。 */
@Composable
private fun StatusCard(status: LuckyDrawStatus?) {
    // Null status is passed through, letting luckyDrawHeadline show the loading text.
    val headline = luckyDrawHeadline(status)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .marshmallowCard(RoundedCornerShape(32.dp))
            .padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The amber star badge is decorative only and has no content description.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(MmAmberSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(24.dp), tint = MmAmber)
        }
        Column {
            Text(headline, color = MmOnSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(5.dp))
            Text("每天限量放送，抽中哪个风格全看运气，不扣表情豆。", color = MmOnSurfaceVariant, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

/** 抽中后的结果浮层。 */
@Composable
private fun RevealOverlay(title: String) {
    // The 45% black scrim covers the full screen behind the centred result card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 48.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White)
                .padding(horizontal = 32.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The same star icon as the status card, larger, ties the result back to the draw.
            Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(34.dp), tint = MmAmber)
            Spacer(Modifier.height(14.dp))
            Text("抽中了", color = MmOnSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // Centred alignment lets a long title wrap evenly inside the card's padding.
            Text(title, color = MmOnSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text("正在制作，马上就好", color = MmOnSurfaceVariant, fontSize = 12.sp)
        }
    }
}
