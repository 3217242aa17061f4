/*
 * Gives a generated task's images three actions: save to the gallery, share, and export a zip
 * built by ApiClient.wechatPack. Each button goes through runAction, which records the button's
 * key in a shared busy state, runs the work in a coroutine and reports failures in a shared
 * message line. Saving first passes through rememberAlbumPermission, and only then downloads each
 * URL and hands it to AssetActions.saveImage. Sharing downloads or writes files into
 * cacheDir/shared, turns them into FileProvider content URIs and opens the system chooser.
 */
package com.nb.hicici

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.MmError
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimarySoft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/** Returns a function that runs the given action once WRITE_EXTERNAL_STORAGE is held on Android 9 and below,
 *  or right away otherwise. When the permission is refused, [onDenied] gets a message to show. */
@Composable
fun rememberAlbumPermission(onDenied: (String) -> Unit): (onGranted: () -> Unit) -> Unit {
    val ctx = LocalContext.current
    // Holds the one action waiting for the permission result; a second request before the result
    // arrives replaces the first.
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = pending.value; pending.value = null
        if (granted) action?.invoke() else onDenied("没有相册权限，请在系统设置里开启后重试")
    }
    // Keyed on ctx and launcher, so recompositions get the same function unless one of them
    // changes.
    return remember(ctx, launcher) {
        { action: () -> Unit ->
            val needs = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            if (needs) { pending.value = action; launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) } else action()
        }
    }
}

@Composable
fun AssetActionBar(task: GenerationTask, session: Session) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the key of the running action ("save", "share" or "pack"). Only that button shows a
    // spinner and ignores clicks, so the others stay usable.
    val busy = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val isError = remember { mutableStateOf(false) }
    // galleryPaths wins when it is non-empty, otherwise outputUrls is used, and every entry goes
    // through ApiClient.absolute.
    val urls = (task.galleryPaths.ifEmpty { task.outputUrls }).map { ApiClient.absolute(it) }
    // On Android 9 and below, saving needs the storage write permission first.
    val ensureAlbum = rememberAlbumPermission { report(msg, isError, it, true) }

    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ActionButton("保存到相册", busy.value == "save", Modifier.weight(1f)) {
                ensureAlbum {
                    runAction(scope, busy, msg, isError, "save") {
                        urls.forEachIndexed { i, url ->
                            val suffix = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "png")
                            // The index is 1-based, so the third image of task "abcdef123456"
                            // becomes hicici_abcdef12_3.<ext>.
                            val name = "hicici_${task.id.take(8)}_${i + 1}.$suffix"
                            AssetActions.saveImage(context, url, name)
                        }
                        // Reached only if every image saved. A failure stops the loop, leaves the
                        // earlier images in the gallery, and runAction shows the error instead.
                        report(msg, isError, "已保存 ${urls.size} 张到相册", false)
                    }
                }
            }
            ActionButton("分享", busy.value == "share", Modifier.weight(1f)) {
                runAction(scope, busy, msg, isError, "share") {
                    // Images are downloaded one after another, and the chooser opens only after
                    // all of them are cached.
                    val uris = urls.mapIndexed { i, url -> AssetActions.cacheForShare(context, url, AssetActions.fileNameFor(url, i + 1)) }
                    AssetActions.share(context, uris, "image/*")
                    // Clears any earlier message once the chooser has been started.
                    msg.value = null
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        ActionButton("导出微信表情规格", busy.value == "pack", Modifier.fillMaxWidth()) {
            runAction(scope, busy, msg, isError, "pack") {
                // Without a token the action ends silently: busy is still cleared in runAction's
                // finally and no message is set.
                val token = session.token ?: return@runAction
                val zip = ApiClient.wechatPack(task.id, token)
                // Written under a fixed name per task, so exporting again overwrites the earlier
                // zip in the cache.
                val uri = AssetActions.cacheForShare(context, zip, "hicici_${task.id.take(8)}_wechat.zip")
                AssetActions.share(context, listOf(uri), "application/zip")
                msg.value = null
            }
        }
        // Shown under the buttons in the error colour or the primary colour, depending on the last
        // report.
        msg.value?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = if (isError.value) MmError else MmPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

private fun report(msg: MutableState<String?>, isError: MutableState<Boolean>, text: String, error: Boolean) {
    // Both states change together, so the colour always matches the text currently shown.
    msg.value = text; isError.value = error
}

private fun runAction(scope: CoroutineScope, busy: MutableState<String?>, msg: MutableState<String?>, isError: MutableState<Boolean>, key: String, block: suspend () -> Unit) {
    // Set before the coroutine starts, so the button turns to its loading state straight away.
    busy.value = key
    scope.launch {
        // Any exception shows its message, or a generic one, as an error. finally clears busy on
        // success, failure and early return, unless another action has taken it over since.
        try { block() } catch (e: Exception) { report(msg, isError, e.message ?: "操作失败", true) } finally { if (busy.value == key) busy.value = null }
    }
}

@Composable
private fun ActionButton(label: String, loading: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // RoundedCornerShape(50) is 50 percent of the height, which gives a pill shape. Clicks are
    // turned off while loading.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(MmPrimarySoft)
            .clickable(enabled = !loading) { onClick() }
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 16dp spinner placed before the label, with 8dp of space between them.
        if (loading) { CircularProgressIndicator(modifier = Modifier.height(16.dp).width(16.dp), color = MmPrimary, strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
        Text(label, color = MmPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** Saving delivered images to the gallery and sharing files through the app's FileProvider. */
object AssetActions {
    /**
     * FileProvider.getUriForFile needs this authority to match a declared provider whose paths
     * cover cacheDir/shared, or it throws.
     */
    private const val AUTHORITY = "com.nb.hicici.fileprovider"
    private const val FOLDER = "Hicici"

    /** Writes [bytes] to cacheDir/shared/[fileName] and returns its content:// address. */
    suspend fun cacheForShare(context: Context, bytes: ByteArray, fileName: String): Uri = withContext(Dispatchers.IO) {
        // The directory is created on demand. A file with the same name is overwritten, not
        // renamed.
        val file = File(File(context.cacheDir, "shared").apply { mkdirs() }, fileName)
        file.writeBytes(bytes)
        FileProvider.getUriForFile(context, AUTHORITY, file)
    }

    /** Downloads [url] into cacheDir/shared/[fileName] and returns its content:// address. */
    suspend fun cacheForShare(context: Context, url: String, fileName: String): Uri =
        cacheForShare(context, download(url), fileName)

    /** Opens the system share sheet for [uris], read access granted to the receiver. */
    fun share(context: Context, uris: List<Uri>, mime: String) {
        // ACTION_SEND takes one Uri in EXTRA_STREAM, while ACTION_SEND_MULTIPLE takes an ArrayList
        // of them. An empty list takes the multiple branch.
        val send = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        send.type = mime
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, "分享"))
    }

    /** Downloads [url] into the gallery as [name]: MediaStore on Android 10 and up, the public Pictures folder below. */
    suspend fun saveImage(context: Context, url: String, name: String) {
        val bytes = download(url)
        // The MIME type is guessed from the file name's extension, falling back to image/png when
        // it is not recognised.
        val mime = URLConnection.guessContentTypeFromName(name) ?: "image/png"
        withContext(Dispatchers.IO) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, mime)
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$FOLDER")
                    // IS_PENDING 1 hides the new entry from other apps until the bytes are written
                    // and the flag is reset below.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                // A failed insert throws, so runAction reports it as an error.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw IOException("保存到相册失败")
                (resolver.openOutputStream(uri) ?: throw IOException("保存到相册失败")).use { it.write(bytes) }
                values.clear()
                // Clearing values first means the update changes only IS_PENDING, which makes the
                // image visible.
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } else {
                @Suppress("DEPRECATION")
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER).apply { mkdirs() }
                val file = File(dir, name)
                file.writeBytes(bytes)
                // The media scan lets the gallery find the file. The scan's completion is not
                // waited for.
                MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf(mime), null)
            }
        }
    }

    /** "hicici_<folder, 8 chars>_<index>.<extension>", e.g. /outputs/abcdef123456/02.gif, 2 → hicici_abcdef12_2.gif. */
    fun fileNameFor(url: String, index: Int): String {
        val path = url.substringBefore('?')
        // Lowercased, so "A.PNG" gives "png". A segment with no dot falls back to "png".
        val ext = path.substringAfterLast('/').substringAfterLast('.', "png").lowercase()
        // The parent folder name is cut to 8 characters. With no slash the whole path is used, so
        // "img.png" gives "img.png" here.
        return "hicici_${path.substringBeforeLast('/').substringAfterLast('/').take(8)}_$index.$ext"
    }

    private suspend fun download(url: String): ByteArray = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Allows 20 seconds to connect and 60 seconds between reads.
        conn.connectTimeout = 20_000
        conn.readTimeout = 60_000
        try {
            // Reading responseCode sends the request. Any status outside 2xx throws with the code
            // included.
            if (conn.responseCode !in 200..299) throw IOException("下载失败：${conn.responseCode}")
            conn.inputStream.use { it.readBytes() }
        } finally {
            // Runs on success and on failure alike, so each connection is released.
            conn.disconnect()
        }
    }
}
