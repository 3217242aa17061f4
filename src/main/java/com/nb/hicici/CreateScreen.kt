/*
 * Builds and submits a creation task either for a bare TaskKind or for a daily template. A
 * template supplies the task type, cost and template id, and hides the style picker. A kind loads
 * art styles, falling back to ArtStyle.fallback on failure, selects the first one, and asks for a
 * new quote whenever the selected style changes. Picking media clears the held bytes and then
 * reads them in a coroutine; the submit button enables only once bytes are present. Submitting
 * sends the bytes, MIME type and parameters through ApiClient.createTask, refreshes the session
 * and passes the new task's id to onCreated.
 */
package com.nb.hicici

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.ArtStyle
import com.nb.hicici.net.DailyTemplate
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.MmBackground
import com.nb.hicici.ui.theme.MmError
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimaryBright
import com.nb.hicici.ui.theme.MmPrimaryContainer
import com.nb.hicici.ui.theme.MmPrimarySoft
import com.nb.hicici.ui.theme.MmSurfaceContainerLow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 制作页：按制作方式（[kind]）或按模板（[template]）上传素材并提交，成功后交出新任务的 ID。
 */
@Composable
fun CreateScreen(
    session: Session,
    kind: TaskKind?,
    template: DailyTemplate?,
    onCreated: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A template brings its own task type; its kind gives the upload texts.
    val taskType = template?.taskType ?: kind?.value.orEmpty()
    // An explicit kind wins. Otherwise the entry whose value equals the template's task type is
    // used, and DynamicEmoji when no entry matches.
    val taskKind = kind ?: TaskKind.entries.firstOrNull { it.value == taskType } ?: TaskKind.DynamicEmoji

    // uri, fileBytes and error are kept as MutableState holders, not delegated properties, so they
    // can be passed to pickImage, which writes them from outside this composable.
    val uri = remember { mutableStateOf<Uri?>(null) }
    val fileBytes = remember { mutableStateOf<ByteArray?>(null) }
    val error = remember { mutableStateOf("") }
    // Empty until a file is picked. At submit it sets the upload's content type and its file
    // extension.
    var mimeType by remember { mutableStateOf("") }
    // Only a kind that takes a video offers the choice between a video and an image.
    var source by remember { mutableStateOf(if (taskKind.isVideo) VideoSource.Video else VideoSource.Image) }
    var styles by remember { mutableStateOf(listOf<ArtStyle>()) }
    // Null until the styles load. For a template it stays null.
    var styleId by remember { mutableStateOf<String?>(null) }
    // Starts at the template's cost. For a kind it is null until a quote arrives.
    var price by remember { mutableStateOf(template?.cost) }
    // True while createTask is in flight. It disables the button and replaces its label with a
    // spinner.
    var busy by remember { mutableStateOf(false) }

    // A template fixes the look, so only a kind picks a style.
    fun parameters(): JSONObject = JSONObject().apply { if (template == null) styleId?.let { put("style", it) } }

    // Runs once. With a template or no token, styles stays empty and the style row shows nothing.
    LaunchedEffect(Unit) {
        if (template != null) return@LaunchedEffect
        val token = session.token ?: return@LaunchedEffect
        // Any failure, including a network error, yields the built-in fallback list instead of an
        // empty row.
        styles = runCatching { ApiClient.artStyles(token) }.getOrElse { ArtStyle.fallback }
        // Selecting the first style changes styleId, which starts the quote effect below.
        styleId = styles.firstOrNull()?.id
    }

    // The price follows the chosen style; a failed quote leaves the button without one. A quote
    // overtaken by another style's is dropped.
    LaunchedEffect(styleId) {
        if (template != null || styleId == null) return@LaunchedEffect
        val token = session.token ?: return@LaunchedEffect
        // parameters() reads styleId at call time, so the quote asked for is the one for this
        // effect's key.
        val quoted = runCatching { ApiClient.quote(taskType, parameters(), token) }.getOrNull()
        // A newer styleId cancels this coroutine. runCatching also swallows the resulting
        // CancellationException and returns null, so this check is what keeps that null from
        // replacing the newer quote.
        if (isActive) price = quoted
    }

    // picked is null when the user leaves the picker without choosing; the current selection then
    // stays.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { picked ->
        if (picked == null) return@rememberLauncherForActivityResult
        uri.value = picked
        // Cleared first, so the previous file can never be sent under the new preview.
        fileBytes.value = null
        error.value = ""
        val video = source == VideoSource.Video
        // When the resolver reports no type, the MIME type falls back according to the current
        // source.
        mimeType = context.contentResolver.getType(picked) ?: if (video) "video/mp4" else "image/jpeg"
        // The read runs in the composition's scope, so leaving the screen cancels a read still in
        // progress.
        scope.launch {
            if (!video) {
                // pickImage receives the state holders and writes its result into them.
                pickImage(context, picked, uri, error, fileBytes)
            } else {
                // The read runs off the main thread. A null result means the picked video could
                // not be read.
                val bytes = withContext(Dispatchers.IO) { loadPickedBytes(context, picked) }
                if (bytes == null) {
                    // Clearing uri brings back the empty upload state next to the error.
                    uri.value = null
                    error.value = "视频读取失败，请换一个"
                } else {
                    fileBytes.value = bytes
                }
            }
        }
    }

    // Both conditions must hold, so the button stays disabled while a freshly picked file is still
    // loading.
    val canSubmit = fileBytes.value != null && !busy

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MmBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 16.dp, bottom = 48.dp),
    ) {
        if (template != null) {
            MmCard {
                Text(template.title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MmOnSurface)
                if (template.description.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(template.description, fontSize = 13.sp, color = MmOnSurfaceVariant, lineHeight = 19.sp)
                }
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        template.typeLabel,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MmPrimaryBright,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(MmPrimarySoft)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text("${template.cost} 豆", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = MmPrimary)
                }
            }
            Spacer(Modifier.height(20.dp))
        }

        // Only kinds that take a video show the source choice. Switching source drops the picked
        // file and error, because the picker filter, the MIME fallback and the preview all depend
        // on the source.
        if (taskKind.isVideo) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                VideoSource.entries.forEach { option ->
                    SourceOption(option, selected = option == source, modifier = Modifier.weight(1f)) {
                        if (source != option) {
                            source = option
                            uri.value = null
                            fileBytes.value = null
                            error.value = ""
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }

        MmCard {
            SectionLabel(taskKind.uploadTitle)
            Spacer(Modifier.height(14.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(28.dp))
                    .background(MmSurfaceContainerLow)
                    .clickable {
                        // The system picker is limited to the media type of the current source.
                        val only = if (source == VideoSource.Video) ActivityResultContracts.PickVisualMedia.VideoOnly
                        else ActivityResultContracts.PickVisualMedia.ImageOnly
                        picker.launch(PickVisualMediaRequest(only))
                    }
                    .padding(vertical = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val picked = uri.value
                when {
                    // Only a picked image gets a preview. A picked video shows the play icon, and
                    // no pick shows the add icon.
                    picked != null && source == VideoSource.Image ->
                        AsyncImage(model = picked, contentDescription = null, modifier = Modifier.fillMaxWidth().height(160.dp))
                    else -> Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(50))
                            .background(MmPrimarySoft),
                        contentAlignment = Alignment.Center,
                    ) {
                        val icon = if (picked != null) Icons.Filled.PlayArrow else Icons.Filled.Add
                        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = MmPrimaryBright)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    text = when {
                        fileBytes.value == null -> "点击上传"
                        source == VideoSource.Video -> "已选择视频，点击更换"
                        else -> "换一张"
                    },
                    color = MmOnSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    if (source == VideoSource.Image && taskKind.isVideo) source.hint else taskKind.uploadHint,
                    color = MmOnSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }

        // Styles are offered only without a template, matching what parameters() sends.
        if (template == null) {
            Spacer(Modifier.height(20.dp))
            MmCard {
                SectionLabel("选择风格")
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    styles.forEach { style ->
                        StyleOption(style, selected = style.id == styleId) { styleId = style.id }
                    }
                }
            }
        }

        if (error.value.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Text(error.value, color = MmError, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }

        Spacer(Modifier.height(20.dp))

        val containerColor = if (canSubmit) MmPrimaryContainer else MmOnSurfaceVariant.copy(alpha = 0.35f)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(50))
                .background(containerColor)
                .clickable(enabled = canSubmit) {
                    // Checked again inside the click. A missing token makes the tap do nothing.
                    val bytes = fileBytes.value ?: return@clickable
                    val token = session.token ?: return@clickable
                    // Set before launching, so the spinner shows at once and canSubmit turns
                    // false.
                    busy = true
                    error.value = ""
                    // The extension comes from the MIME type, so image/png gives upload.png.
                    // Without a mapping it falls back to mp4 or jpg by source.
                    val fileName = "upload." + (MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                        ?: if (source == VideoSource.Video) "mp4" else "jpg")
                    scope.launch {
                        try {
                            // bytes, token and fileName were captured at the tap, so picking
                            // another file during the upload does not change what is sent.
                            val task = ApiClient.createTask(
                                taskType = taskType,
                                fileName = fileName,
                                fileBytes = bytes,
                                mimeType = mimeType,
                                parameters = parameters(),
                                token = token,
                                templateId = template?.id,
                            )
                            // The charge has been made: the balance shown elsewhere follows.
                            session.refresh()
                            // onCreated replaces the route with the task detail, so this screen
                            // leaves composition.
                            onCreated(task.id)
                        } catch (e: Exception) {
                            // The exception's message is shown, or a generic text when it has
                            // none. busy is reset in every case.
                            error.value = e.message ?: "提交失败，请稍后再试"
                        } finally {
                            busy = false
                        }
                    }
                }
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
            } else {
                // A known price is appended to the submit title, for example "title · 20 豆".
                // Without a quote only the title shows.
                val label = price?.let { "${taskKind.submitTitle} · $it 豆" } ?: taskKind.submitTitle
                Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** 素材来源（视频 / 图片）的一个选项。 */
@Composable
private fun SourceOption(option: VideoSource, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The border is transparent when not selected, so both states keep the same 2 dp border and
    // the same size.
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier = modifier
            .marshmallowCard(shape)
            .clip(shape)
            .background(if (selected) MmPrimarySoft else Color.White)
            .border(2.dp, if (selected) MmPrimaryBright else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Text(option.title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = if (selected) MmPrimary else MmOnSurface)
        Spacer(Modifier.height(4.dp))
        Text(option.hint, fontSize = 11.sp, color = MmOnSurfaceVariant, lineHeight = 16.sp)
    }
}

/** 一个风格：样例图（兜底风格没有）加名称。 */
@Composable
private fun StyleOption(style: ArtStyle, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = Modifier
            .width(84.dp)
            .clip(shape)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The border keeps its 2 dp width in both states, so selecting a style does not shift the
        // row.
        RemoteImage(
            url = style.sampleUrl,
            modifier = Modifier
                .size(76.dp)
                .clip(shape)
                .background(MmSurfaceContainerLow)
                .border(2.dp, if (selected) MmPrimaryBright else Color.Transparent, shape),
        )
        Spacer(Modifier.height(6.dp))
        // Limited to one line so long names stay within the 84 dp column.
        Text(
            style.name,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            color = if (selected) MmPrimary else MmOnSurfaceVariant,
            maxLines = 1,
        )
    }
}
