package com.nb.hicici

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.Album
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Session
import com.nb.hicici.net.WechatPublishKit
import com.nb.hicici.ui.theme.MmBackground
import com.nb.hicici.ui.theme.MmError
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmSurfaceContainer
import kotlinx.coroutines.launch

// 微信专辑发布页：制作图片前先保存当前文字；不满意哪部分只重做哪部分，最后保存并打包发送。

@Composable
fun WeChatPublishScreen(album: Album, session: Session, onBack: () -> Unit) {
    // Without a token the function returns before composing anything, so neither the page nor its
    // BackHandler appears.
    val token = session.token ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Values the code uses are "" for idle, "all" for the initial load, "copy", "banner", "cover",
    // "icon" and "pack"; the pack button compares against "pack" to decide whether to show its
    // spinner.
    val working = remember { mutableStateOf("") } // 当前在制作的部分；非空即全局忙
    val name = remember { mutableStateOf("") }
    val intro = remember { mutableStateOf("") }
    val copyright = remember { mutableStateOf("") }
    val banner = remember { mutableStateOf("") }
    val cover = remember { mutableStateOf("") }
    val icon = remember { mutableStateOf("") }
    val updatedAt = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val isError = remember { mutableStateOf(false) }
    // Drawn over album detail: system back closes this page first.
    BackHandler(onBack = onBack)

    // Keyed on album.id, so the load runs when the page first appears and again whenever a
    // different album is passed in.
    LaunchedEffect(album.id) {
        working.value = "all"
        runCatching {
            val existing = ApiClient.wechatPublishKit(album.id, token)
            // A kit missing either its banner or its name is treated as not made yet and is
            // generated in full; for example, an empty banner with a filled name still regenerates
            // every part.
            if (existing.banner.isEmpty() || existing.name.isEmpty()) ApiClient.generateWechatPublish(album.id, listOf("all"), token)
            else existing
        }.onSuccess {
            applyKit(name, intro, copyright, banner, cover, icon, updatedAt, it)
            message.value = null
        }.onFailure {
            isError.value = true
            message.value = it.message
        }
        // This runs after both success and failure, so the buttons become usable again either way.
        working.value = ""
    }

    // 制作一部分；图片部分先保存当前文字
    fun generate(part: String) {
        scope.launch {
            working.value = part
            runCatching {
                // Image parts first save the text on screen, so typed edits are stored before
                // applyKit overwrites the fields with the generated kit. The "copy" part skips
                // this save, so its result replaces any unsaved text in the fields.
                if (part != "copy") {
                    val saved = ApiClient.saveWechatPublish(album.id, name.value, intro.value, copyright.value, token)
                    applyKit(name, intro, copyright, banner, cover, icon, updatedAt, saved)
                }
                ApiClient.generateWechatPublish(album.id, listOf(part), token)
            }.onSuccess {
                applyKit(name, intro, copyright, banner, cover, icon, updatedAt, it)
                isError.value = false
                message.value = "已制作"
            }.onFailure {
                isError.value = true
                message.value = it.message
            }
            working.value = ""
        }
    }

    // Saves first so the pack request runs after the current text is stored, then writes the zip
    // bytes to a cache file and hands its URI to the share sheet.
    fun saveAndPack() {
        scope.launch {
            working.value = "pack"
            runCatching {
                val saved = ApiClient.saveWechatPublish(album.id, name.value, intro.value, copyright.value, token)
                applyKit(name, intro, copyright, banner, cover, icon, updatedAt, saved)
                val bytes = ApiClient.wechatPublishPack(album.id, token)
                // take(8) keeps the file name short; an id shorter than 8 characters is used
                // whole.
                val uri = AssetActions.cacheForShare(context, bytes, "hicici_album_${album.id.take(8)}_wechat_publish.zip")
                AssetActions.share(context, listOf(uri), "application/zip")
            }.onSuccess {
                isError.value = false
                message.value = "已打包，可发送到微信或文件"
            }.onFailure {
                isError.value = true
                // Falls back to a fixed text because the exception message can be null.
                message.value = it.message ?: "打包失败"
            }
            working.value = ""
        }
    }

    // Drawn over album detail: the empty pointerInput makes the whole page take hits, so taps on its
    // blank parts (the header's right side) do not reach album detail's save button underneath.
    Column(Modifier.fillMaxSize().background(MmBackground).pointerInput(Unit) {}) {
        PageHeader {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                PageHeaderTitle("微信专辑发布")
                Icon(Icons.Filled.Close, "关闭", tint = MmOnSurface, modifier = Modifier.align(Alignment.CenterStart).size(24.dp).clickable(onClick = onBack))
            }
        }
        // The status line is hidden while message is null, which is the state after a successful
        // initial load.
        if (message.value != null) {
            Text(message.value ?: "", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = if (isError.value) MmError else MmPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("按微信表情商店投稿规则准备名称、介绍、版权和三张规格图，再和表情一起打包发送。", color = MmOnSurfaceVariant, fontSize = 13.sp)
            // All three text blocks request the same "copy" part, so making any one of them runs
            // the same generation.
            CopyBlock("名称", "不超过 8 个汉字，不要标点和空格", name.value, working.value, { name.value = it }, false) { generate("copy") }
            CopyBlock("介绍", "不超过 80 个汉字，写出形象特点或故事", intro.value, working.value, { intro.value = it }, true) { generate("copy") }
            CopyBlock("版权", "不超过 10 个汉字，填版权或工作室名", copyright.value, working.value, { copyright.value = it }, false) { generate("copy") }
            // 1.875 is the banner's 750×400 size as a width-to-height ratio (750 / 400); the cover
            // and icon are square, so they use 1.
            ImageBlock("详情页横幅", "750×400，不要文字、不要白底", media(updatedAt.value, banner.value), 1.875f, working.value) { generate("banner") }
            ImageBlock("专辑封面", "240×240 透明 PNG，半身或全身", media(updatedAt.value, cover.value), 1f, working.value) { generate("cover") }
            ImageBlock("聊天页图标", "50×50 透明 PNG，正面头部", media(updatedAt.value, icon.value), 1f, working.value) { generate("icon") }
            // While any part is working, the button is dimmed to 40% alpha and ignores taps.
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(if (working.value.isEmpty()) MmPrimary else MmPrimary.copy(alpha = 0.4f)).clickable(enabled = working.value.isEmpty()) { saveAndPack() }.padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                // The spinner replaces the label only while the pack action runs; other parts'
                // work just dims the button.
                if (working.value == "pack") CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                else Text(if (working.value == "pack") "打包中…" else "打包并发送", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Replaces every field, including text the user typed but has not saved, with the kit's values.
 */
private fun applyKit(name: MutableState<String>, intro: MutableState<String>, copyright: MutableState<String>, banner: MutableState<String>, cover: MutableState<String>, icon: MutableState<String>, updatedAt: MutableState<String>, kit: WechatPublishKit) {
    name.value = kit.name; intro.value = kit.intro; copyright.value = kit.copyright; banner.value = kit.banner; cover.value = kit.cover; icon.value = kit.icon; updatedAt.value = kit.updatedAt
}
/**
 * An empty url yields null, so ImageBlock shows its placeholder. Otherwise updatedAt is added as a
 * query; for example, url "/b.png" with updatedAt "42" gives the absolute URL followed by "?t=42".
 * A new updatedAt after remaking a part changes the URL, so the image is fetched again instead of
 * reusing the old copy.
 */
internal fun media(updatedAt: String, url: String): String? = if (url.isEmpty()) null else ApiClient.absolute(url).let { if (updatedAt.isEmpty()) it else "$it?t=$updatedAt" }

@Composable
private fun CopyBlock(title: String, hint: String, value: String, working: String, onValueChange: (String) -> Unit, multiline: Boolean, onCopy: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(title, color = MmOnSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Tapping is disabled whenever any part is working, not only this one.
            Text("制作", color = MmPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable(enabled = working.isEmpty(), onClick = onCopy))
        }
        // A multiline block (only the intro) starts three lines tall; the others start at one
        // line.
        OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), minLines = if (multiline) 3 else 1, shape = RoundedCornerShape(20.dp))
        Text(hint, color = MmOnSurfaceVariant, fontSize = 12.sp)
    }
}

@Composable
private fun ImageBlock(title: String, hint: String, imageUrl: String?, aspectRatio: Float, working: String, onMake: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(title, color = MmOnSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("制作", color = MmPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable(enabled = working.isEmpty(), onClick = onMake))
        }
        // The aspect ratio sizes the frame before any image loads, so the layout does not jump
        // when the image arrives.
        Box(Modifier.fillMaxWidth().aspectRatio(aspectRatio).clip(RoundedCornerShape(16.dp)).background(MmSurfaceContainer), contentAlignment = Alignment.Center) {
            // Fit scales the whole image to fit inside the frame without cropping, which keeps
            // transparent edges visible against the container color.
            if (!imageUrl.isNullOrEmpty()) RemoteImage(imageUrl, Modifier.fillMaxSize(), ContentScale.Fit)
            else Text("点右侧制作", color = MmOnSurfaceVariant, fontSize = 13.sp)
        }
        Text(hint, color = MmOnSurfaceVariant, fontSize = 12.sp)
    }
}
