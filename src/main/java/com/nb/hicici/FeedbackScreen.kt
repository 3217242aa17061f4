/*
 * Builds the feedback screen, where a signed-in user picks a category, writes up to MAX_CONTENT
 * characters, attaches up to MAX_IMAGES screenshots and an optional contact, submits it through
 * ApiClient, and then sees their earlier feedback with the reply thread and a follow-up field. All
 * form and history state lives in Compose state remembered inside FeedbackScreen. A local suspend
 * reload fills the history on first composition, on refresh, after a successful submit, and
 * through the callback that FeedbackCard passes to FollowUpField. Screenshots are decoded at
 * reduced size when picked and turned into JPEG bytes only at submit time. Separate top-level
 * helpers take MutableState parameters and repeat the history reload and a text-only submit
 * outside composition.
 */
package com.nb.hicici

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Feedback
import com.nb.hicici.net.FeedbackMessage
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.MmError
import com.nb.hicici.ui.theme.MmOnSecondaryContainer
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmOnTertiaryContainer
import com.nb.hicici.ui.theme.MmOutline
import com.nb.hicici.ui.theme.MmOutlineVariant
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimaryBright
import com.nb.hicici.ui.theme.MmPrimaryContainer
import com.nb.hicici.ui.theme.MmPrimarySoft
import com.nb.hicici.ui.theme.MmSecondaryContainer
import com.nb.hicici.ui.theme.MmSurfaceContainer
import com.nb.hicici.ui.theme.MmTertiaryContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * MAX_CONTENT sets both the counter's red threshold and the submit check; the text field itself
 * accepts longer input.
 */
private const val MAX_CONTENT = 1000
/**
 * MAX_IMAGES caps the picker's selection, the decode loop and whether the add tile is shown.
 */
private const val MAX_IMAGES = 3
/**
 * Longer-side threshold used when choosing the decode sample size for picked screenshots.
 */
internal const val UPLOAD_MAX_SIDE = 1280

/**
 * Each pair is the category key sent to the server and the label shown on its chip; the default
 * state "bug" matches the first key.
 */
private val CATEGORIES = listOf("bug" to "问题反馈", "suggestion" to "功能建议", "other" to "其他")

@Composable
fun FeedbackScreen(session: Session, onBack: () -> Unit) {
    // This scope is cancelled when FeedbackScreen leaves the composition, and any submit or
    // refresh still running is cancelled with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // These values use remember rather than rememberSaveable, so the form and history start over
    // whenever this composition is recreated.
    var category by remember { mutableStateOf("bug") }
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // A snapshot state list, so add, removeAt and clear all trigger recomposition of the thumbnail
    // row.
    val images = remember { mutableListOf<Bitmap>().toMutableStateList() }
    var submitting by remember { mutableStateOf(false) }
    var submitted by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // Starts as true so the history area shows the loading indicator from the first frame, before
    // the LaunchedEffect below has run.
    var historyLoading by remember { mutableStateOf(true) }
    var history by remember { mutableStateOf<List<Feedback>>(emptyList()) }
    var refreshing by remember { mutableStateOf(false) }

    // Loads the user's feedback history; showLoading toggles the inline spinner.
    suspend fun reload(showLoading: Boolean = true) {
        if (showLoading) historyLoading = true
        // With no token, no request is made and only the loading flag is cleared.
        val token = session.token
        if (token != null) {
            // On failure the previous history is kept and no error is shown; only a successful
            // response replaces it.
            runCatching { ApiClient.myFeedback(token) }
                .onSuccess { history = it }
        }
        historyLoading = false
    }

    // The Unit key runs this once per entry into the composition, not on every recomposition.
    LaunchedEffect(Unit) {
        reload()
    }

    // Decode picked images one by one until the screenshot limit is reached.
    val pickImages = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(MAX_IMAGES),
        onResult = { uris: List<Uri> ->
            for (uri in uris) {
                // The picker limits one pick to MAX_IMAGES, but images already attached count too.
                // With 2 attached and 3 picked, only the first picked URI that decodes is added. A
                // URI that fails to decode does not use up a slot.
                if (images.size < MAX_IMAGES) {
                    // A URI that cannot be opened or decoded yields null here and is skipped, not
                    // reported. The size is read first, so the picture is decoded at the smallest
                    // halving that still keeps its longer side at UPLOAD_MAX_SIDE or more.
                    val bitmap = runCatching {
                        // With inJustDecodeBounds only outWidth and outHeight are filled. If the
                        // size cannot be read, both stay negative, the loop below never runs, and
                        // the sample size stays 1.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        context.contentResolver.openInputStream(uri)
                            .use { BitmapFactory.decodeStream(it, null, bounds) }
                        var sample = 1
                        // The sample size doubles while halving again would still leave the longer
                        // side at or above 1280. For a 4000×3000 picture, 4000/2 = 2000 passes, so
                        // sample becomes 2, and then 4000/4 = 1000 fails, so the image decodes at
                        // 2000×1500. A 2000 px image stays at sample 1, because 2000/2 = 1000.
                        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= UPLOAD_MAX_SIDE) sample *= 2
                        // The stream is opened a second time because the bounds pass has already
                        // consumed the first one.
                        context.contentResolver.openInputStream(uri)
                            .use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
                    }.getOrNull()
                    if (bitmap != null) {
                        images.add(bitmap)
                    }
                }
            }
        },
    )

    // Set only by a successful submit; either dismiss path closes the dialog.
    if (submitted) {
        AlertDialog(
            onDismissRequest = { submitted = false },
            confirmButton = { TextButton(onClick = { submitted = false }) { Text("知道了") } },
            title = { Text("提交成功") },
            text = { Text("感谢你的反馈") },
        )
    }
    // Set only by a failed submit and cleared again at the start of the next one.
    if (errorMsg != null) {
        AlertDialog(
            onDismissRequest = { errorMsg = null },
            confirmButton = { TextButton(onClick = { errorMsg = null }) { Text("确定") } },
            title = { Text("提交失败") },
            text = { Text(errorMsg ?: "") },
        )
    }

    Column(modifier = Modifier.fillMaxSize()) {
        PageHeader {
            Icon(
                Icons.Filled.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier.size(22.dp).clickable(onClick = onBack),
                tint = MmOnSurface,
            )
            Spacer(modifier = Modifier.weight(1f))
            PageHeaderTitle("帮助与反馈")
            Spacer(modifier = Modifier.weight(1f))
            // Matches the 22 dp back icon, so the two weighted spacers center the title across the
            // full header width.
            Spacer(modifier = Modifier.width(22.dp))
        }

        SparkleRefresh(
            refreshing,
            {
                // A refresh passes false, so the history list stays on screen during the request
                // and only the refreshing flag changes.
                scope.launch {
                    refreshing = true
                    reload(false)
                    refreshing = false
                }
            },
            Modifier.fillMaxSize(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .keyboardDismissable()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 20.dp, bottom = 60.dp),
            ) {
                Column(
                    modifier = Modifier
                        .marshmallowCard(RoundedCornerShape(32.dp))
                        .padding(20.dp),
                ) {
                    SectionTitle("反馈类型")
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A chip is highlighted when its key equals the current category; tapping
                        // it stores the key, not the label.
                        CATEGORIES.forEach { (value, label) ->
                            val active = category == value
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(CircleShape)
                                    .background(if (active) MmPrimaryContainer else MmSurfaceContainer)
                                    .clickable { category = value }
                                    .padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = label,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = if (active) Color.White else MmOnSurfaceVariant,
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(18.dp))

                    SectionTitle("详细描述")
                    OutlinedTextField(
                        value = content,
                        onValueChange = { content = it },
                        placeholder = { Text("请描述你遇到的问题或建议", color = MmOutline) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                    )
                    // Counts raw characters, including leading and trailing whitespace. It turns
                    // red above MAX_CONTENT while typing stays allowed.
                    Text(
                        text = "${content.length} / $MAX_CONTENT",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        textAlign = TextAlign.End,
                        fontSize = 12.sp,
                        color = if (content.length > MAX_CONTENT) MmError else MmOutlineVariant,
                    )

                    Spacer(modifier = Modifier.height(18.dp))

                    SectionTitle("截图（选填，最多 $MAX_IMAGES 张）")
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each remove button captures the index it had when composed; removing an
                        // entry recomposes the row, so the remaining buttons get fresh indices.
                        images.forEachIndexed { index, bitmap ->
                            Box {
                                Image(
                                    bitmap = bitmap.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(76.dp)
                                        .clip(RoundedCornerShape(16.dp)),
                                    contentScale = ContentScale.Crop,
                                )
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .size(22.dp)
                                        .clip(CircleShape)
                                        .background(MmOnSurface.copy(alpha = 0.6f))
                                        .clickable { images.removeAt(index) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        Icons.Filled.Clear,
                                        contentDescription = "移除",
                                        modifier = Modifier.size(14.dp),
                                        tint = Color.White,
                                    )
                                }
                            }
                        }
                        // The add tile is hidden once MAX_IMAGES thumbnails are attached, so the
                        // picker cannot be opened at the limit.
                        if (images.size < MAX_IMAGES) {
                            Box(
                                modifier = Modifier
                                    .size(76.dp)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(MmSurfaceContainer)
                                    .clickable {
                                        // The request asks for images only; the result goes to the
                                        // pickImages callback above.
                                        pickImages.launch(
                                            PickVisualMediaRequest(
                                                ActivityResultContracts.PickVisualMedia.ImageOnly,
                                            ),
                                        )
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Filled.Add,
                                    contentDescription = "添加截图",
                                    modifier = Modifier.size(24.dp),
                                    tint = MmPrimaryBright.copy(alpha = 0.6f),
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(18.dp))

                    SectionTitle("联系方式（选填）")
                    OutlinedTextField(
                        value = contact,
                        onValueChange = { contact = it },
                        placeholder = { Text("邮箱或手机号，方便我们回复你", color = MmOutline) },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions.Default,
                        singleLine = true,
                    )

                    Spacer(modifier = Modifier.height(20.dp))

                    // Length is checked on the untrimmed text but trimmed text is sent. Example: "
                    // hi  " counts as 6 characters and is sent as "hi". Whitespace-only text
                    // cannot be submitted.
                    val canSubmit = !submitting && content.isNotBlank() && content.length <= MAX_CONTENT
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(CircleShape)
                            .background(if (canSubmit) MmPrimaryContainer else MmOutlineVariant)
                            .clickable(
                                enabled = canSubmit,
                                onClick = {
                                    val token = session.token ?: return@clickable
                                    submitting = true
                                    scope.launch {
                                        errorMsg = null
                                        runCatching {
                                            // A blank contact is sent as null, not as an empty
                                            // string. Images go in the same request, in the order
                                            // shown, each as a downscaled JPEG whatever its source
                                            // format.
                                            ApiClient.submitFeedback(
                                                category = category,
                                                content = content.trim(),
                                                contact = contact.ifBlank { null },
                                                images = images.map { it.toUploadJpeg() },
                                                token = token,
                                            )
                                        }.onSuccess {
                                            // The success dialog and the cleared form appear
                                            // before the history reload finishes, because these
                                            // assignments run before reload suspends.
                                            submitted = true
                                            content = ""
                                            contact = ""
                                            images.clear()
                                            // The reload runs with the spinner shown. Because
                                            // submitting is reset only after it, the button keeps
                                            // its progress indicator until the history has been
                                            // fetched.
                                            reload()
                                        }.onFailure { e ->
                                            errorMsg = e.message ?: "提交失败"
                                        }
                                        // Runs after both success and failure, so the button
                                        // becomes usable again either way.
                                        submitting = false
                                    }
                                },
                            )
                            .padding(vertical = 15.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (submitting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text("提交反馈", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))
                SectionTitle("我的反馈")

                // Loading takes precedence. The empty message appears only after loading ends, and
                // that includes a load that failed before any history arrived.
                when {
                    historyLoading -> InlineLoading()
                    history.isEmpty() -> PageMessage(
                        Icons.Filled.Email,
                        "还没有提交过反馈",
                        "遇到问题或有想法，随时告诉我们",
                    )
                    else -> history.forEach { item ->
                        FeedbackCard(item, session.token ?: "") { reload(false) }
                        Spacer(modifier = Modifier.height(14.dp))
                    }
                }
            }
        }
    }
}

/**
 * These one-line wrappers only read or write the given state's value and are used by the top-level
 * helpers below.
 */
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMessage(state: MutableState<String>): String = state.value
private fun setSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setFeedbackList(state: MutableState<List<Feedback>>, value: List<Feedback>) { state.value = value }

/**
 * Standalone history reload working on caller-owned MutableState. Unlike the local reload in
 * FeedbackScreen, it returns at once without a token, and a failed request replaces the list with
 * an empty one instead of keeping the old list.
 */
suspend fun reload(
    session: Session,
    loading: MutableState<Boolean>,
    feedbacks: MutableState<List<Feedback>>,
    showLoading: Boolean = true
) {
    val t = session.token ?: return
    if (showLoading) setLoading(loading, true)
    val list = runCatching { ApiClient.myFeedback(t) }.getOrDefault(emptyList())
    // The list is stored before the loading flag is cleared, so the UI never sees loading end with
    // the old list still in place.
    setFeedbackList(feedbacks, list); setLoading(loading, false)
}

/**
 * The sending flag is set before the coroutine starts, so it is already true when this returns;
 * send clears it when the request ends.
 */
private fun submitFromDialog(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    session: Session,
    feedbacks: MutableState<List<Feedback>>,
    message: MutableState<String>
) { setSending(sending, true); scope.launch { send(session, feedbacks, message, sending) } }

/** Sends the message as a new feedback; only on success is it cleared and the list reloaded. */
private suspend fun send(
    session: Session,
    feedbacks: MutableState<List<Feedback>>,
    message: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    // A missing token or any thrown error leaves sent false. No error is shown, and the message is
    // kept.
    val t = session.token
    val sent = t != null && runCatching {
        // Positional arguments: category "other", trimmed message, no contact, no images, then the
        // token.
        ApiClient.submitFeedback("other", readMessage(message).trim(), null, emptyList(), t)
    }.isSuccess
    // Runs only on success: the message is cleared and the list reloaded with showLoading false.
    if (sent) { message.value = ""; reload(session, sending, feedbacks, showLoading = false) }
    // Cleared after both outcomes, and only after the reload on success has finished.
    setSending(sending, false)
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text, color = MmOnSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 10.dp))
}

/**
 * One history entry, drawn from top to bottom: category and status chips, the text, any uploaded
 * images, the message thread, a follow-up field when allowed, and the creation timestamp. The
 * token and onSubmit are passed straight through to FollowUpField.
 */
@Composable
internal fun FeedbackCard(
    fb: Feedback,
    token: String,
    onSubmit: suspend () -> Unit,
) {
    Column(Modifier.marshmallowCard(RoundedCornerShape(28.dp)).padding(18.dp)) {
        // 顶部：分类 chip + 状态
        Row(verticalAlignment = Alignment.CenterVertically) {
            Chip(fb.categoryLabel, MmSecondaryContainer, MmOnSecondaryContainer)
            Spacer(Modifier.weight(1f))
            // Status depends only on isResolved; any unresolved entry shows the pending chip.
            if (fb.isResolved) Chip("已处理", MmTertiaryContainer, MmOnTertiaryContainer)
            else Chip("待处理", MmSurfaceContainer, MmOnSurfaceVariant)
        }
        Spacer(Modifier.height(10.dp))
        Text(fb.content, color = MmOnSurface, fontSize = 14.sp)

        // 用户发的图片
        if (fb.imageUrls.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                fb.imageUrls.forEach { url ->
                    RemoteImage(url, modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)))
                }
            }
        }

        // 对话气泡
        fb.messages.forEach { msg ->
            Spacer(Modifier.height(12.dp))
            MessageBubble(msg)
        }

        // 追问输入
        if (fb.canFollowUp) {
            Spacer(Modifier.height(12.dp))
            FollowUpField(fb, token, onSubmit)
        }

        Spacer(Modifier.height(10.dp))
        // Shows at most the first ten characters of createdAt, which is the date part when the
        // string begins with a yyyy-MM-dd date; a shorter string is shown whole.
        Text(fb.createdAt.take(10), color = MmOutlineVariant, fontSize = 11.sp)
    }
}

/**
 * Small label with a pill background; RoundedCornerShape(50) rounds the corners at 50 percent of
 * the height.
 */
@Composable
private fun Chip(text: String, container: Color, content: Color) {
    Text(
        text,
        color = content,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(container, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

// Chat bubble for one feedback message: a row whose spacers push staff replies to the
// start and user messages to the end, with a rounded, tinted box containing the optional
// staff label and the message text.
@Composable
internal fun MessageBubble(
    message: FeedbackMessage
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (!message.isStaff) {
            // Indents user messages towards the end of the row
            Spacer(modifier = Modifier.width(40.dp))
        }

        // weight(1f) makes the bubble take whatever width is left after the 40 dp spacer, so every
        // bubble is the row width minus 40 dp.
        Column(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(if (message.isStaff) MmPrimarySoft.copy(alpha = 0.5f) else MmSecondaryContainer)
                .padding(12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // Only staff messages get the label line and the 4 dp gap below it.
            if (message.isStaff) {
                Text(
                    text = "官方回复",
                    color = MmPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(4.dp))
            }
            Text(
                text = message.content,
                color = if (message.isStaff) MmOnSurfaceVariant else MmOnSurface,
                fontSize = 13.sp
            )
        }
        
        if (message.isStaff) {
            // Keeps staff replies towards the start of the row
            Spacer(modifier = Modifier.width(40.dp))
        }
    }
}

/**
 * Follow-up input for one feedback entry, with a send button. The button is enabled only when not
 * sending and the text is not blank. The actual send, and the onSend callback that the history
 * list uses to reload itself, are handed to sendFollowUp together with the draft and sending
 * state.
 */
@Composable
internal fun FollowUpField(feedback: Feedback, token: String, onSend: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    // Input and sending state reset whenever a different feedback is shown.
    val draft = remember(feedback.id) { mutableStateOf("") }
    val sendingState = remember(feedback.id) { mutableStateOf(false) }
    // text and sending read through the same MutableState objects that are passed to sendFollowUp,
    // so any change made there shows up in this field and button.
    var text by draft
    val sending by sendingState
    val canSend = !sending && text.isNotBlank()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        BasicTextField(
            value = text, onValueChange = { text = it },
            modifier = Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(MmSurfaceContainer).padding(horizontal = 14.dp, vertical = 10.dp),
            textStyle = LocalTextStyle.current.copy(color = MmOnSurface, fontSize = 13.sp),
            maxLines = 4,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder is drawn in the same Box underneath the inner text field and
                    // shows only while the draft is empty, not while it is blank.
                    if (text.isEmpty()) Text("继续补充…", color = MmOutlineVariant, fontSize = 13.sp)
                    inner()
                }
            },
        )
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(if (canSend) MmPrimaryContainer else MmOutlineVariant)
                .clickable(enabled = canSend) {
                    // Runs in the composition's scope, so leaving the screen cancels the request.
                    // Sends trimmed text; canSend already rules out an all-whitespace message. The
                    // text is cleared only after the reply succeeds; on failure it stays for a retry.
                    scope.launch { sendFollowUp(feedback, token, onSend, sendingState, draft) }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The button shows a spinner while sending and the send icon otherwise; clicks are
            // ignored while canSend is false.
            if (sending) CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            else Icon(Icons.Filled.Send, null, Modifier.size(16.dp), tint = Color.White)
        }
    }
}
