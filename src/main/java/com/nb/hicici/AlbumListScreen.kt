/*
 * Shows the user's albums as a two-column paged grid with pull-to-refresh, a manage mode for
 * picking several albums, and a confirm dialog for deleting them together. AlbumListScreen keeps
 * all page state in remembered MutableState holders and hands those holders to the top-level
 * suspend helpers reload and loadMore, which call ApiClient.albumsPage and write results back in
 * place. reload runs once on entry and again on each refresh, replacing the list with the first
 * page. loadMore runs when the last grid cell composes and appends the page that starts at the
 * current list size. AlbumGridCard draws one album and reports taps, and the screen decides
 * whether a tap toggles selection or opens the album.
 */
package com.nb.hicici

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.ALBUM_PAGE_SIZE
import com.nb.hicici.net.Album
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.MmBackground
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimaryBright
import com.nb.hicici.ui.theme.MmSurfaceContainerLow
import kotlinx.coroutines.launch

/// 专辑列表页. 页面状态 (albums / total / loading / loadingMore / refreshing / managing /
/// selected / confirming / errorMessage) 全部走 page-local remember.
@Composable
fun AlbumListScreen(
    session: Session,
    onBack: () -> Unit,
    onOpenAlbum: (Album) -> Unit,
    onAlbumsChanged: () -> Unit,
) {
    // This scope is cancelled when the screen leaves composition; refresh needs it because
    // onRefresh is a plain callback, not a suspend context.
    val scope = rememberCoroutineScope()
    // Each holder is passed by reference into reload and loadMore, so those helpers update the
    // screen without returning anything.
    val albums = remember { mutableStateOf<List<Album>>(emptyList()) }
    // total is the server count from the latest page, and loadMore stops once albums reaches it;
    // starting at 0 means loadMore does nothing before the first reload.
    val total = remember { mutableStateOf(0) }
    // Starts true so the spinner shows until the first reload ends; nothing sets it true again, so
    // refreshes keep the grid on screen.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val managing = remember { mutableStateOf(false) }
    // Holds album ids and is replaced with a new Set on every change rather than mutated, which is
    // what lets the state register the change and recompose.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val confirming = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    /// 进入页面首次拉数据.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition, not on each
        // recomposition.
        reload(session, albums, total, errorMessage, loading)
    }

    // The outer Box stacks the page column and the floating delete bar, so the bar can align to
    // BottomCenter over the grid.
    Box(modifier = Modifier.fillMaxSize().background(MmBackground), contentAlignment = Alignment.TopStart) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageHeader {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                PageHeaderTitle(text = "我的专辑")
                /// 左侧返回图标.
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier.align(Alignment.CenterStart).size(24.dp).clickable(onClick = onBack),
                    tint = MmOnSurface,
                )
                /// 右侧 "管理"/"完成". 只在 albums 非空时显示; 退出管理时清空已选.
                if (albums.value.isNotEmpty()) {
                    Text(
                        text = if (managing.value) "完成" else "管理",
                        modifier = Modifier.align(Alignment.CenterEnd).clickable {
                            // Leaving manage mode drops the selection, so re-entering starts empty
                            // and the delete bar stays hidden until something is picked.
                            managing.value = !managing.value
                            if (!managing.value) selected.value = emptySet()
                        },
                        color = MmPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // Only the first fetch is guarded; a failed first fetch still clears loading, so an empty
        // grid shows behind the error dialog and the manage toggle stays hidden.
        if (loading.value) {
            PageLoading(label = "正在读取专辑")
        } else {
            /// 下拉刷新: 重新拉第一页, 结束后收起刷新状态.
            SparkleRefresh(refreshing = refreshing.value, onRefresh = {
                refreshing.value = true
                scope.launch {
                    // reload replaces albums with the first page only, so after a refresh the grid
                    // shrinks back to one page and paging starts again from there; refreshing is
                    // cleared whether the request succeeded or not.
                    reload(session, albums, total, errorMessage, loading)
                    refreshing.value = false
                }
            }, modifier = Modifier.fillMaxSize()) {
                /// 双列画廊; 管理态下点击切换选中, 否则打开专辑. 滚到最后一项时加载下一页.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keys are album ids; lazy layouts need unique keys, which the id filter in
                    // loadMore keeps when pages overlap.
                    itemsIndexed(albums.value, key = { _, album -> album.id }) { index, album ->
                        AlbumGridCard(
                            album = album,
                            managing = managing.value,
                            selected = album.id in selected.value,
                            onClick = {
                                if (managing.value) {
                                    // Toggle by building a new set: with {a, b} selected, tapping
                                    // b gives {a} and tapping c gives {a, b, c}.
                                    selected.value = if (album.id in selected.value) {
                                        selected.value - album.id
                                    } else {
                                        selected.value + album.id
                                    }
                                } else {
                                    onOpenAlbum(album)
                                }
                            },
                        )
                        // Only the last cell hosts the paging effect, keyed on list size: after a
                        // page is appended the new last cell starts a fresh effect, while an
                        // unchanged size does not relaunch it while that cell stays composed.
                        if (index == albums.value.lastIndex) {
                            LaunchedEffect(albums.value.size) {
                                loadMore(session, loadingMore, albums, total)
                            }
                        }
                    }
                }
            }
        }
    }

        /// managing 且有选中时底部浮动删除栏, 作为 overlay 不挤画廊空间.
        if (managing.value && selected.value.isNotEmpty()) {
            // Padding placed before fillMaxWidth and height acts as a margin around the 60dp bar;
            // the padding after background insets the text and button inside it.
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 16.dp, vertical = 24.dp)
                    .fillMaxWidth()
                    .height(60.dp)
                    .marshmallowCard(CircleShape)
                    .clip(CircleShape)
                    .background(Color.White)
                    .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The count follows selected.value directly, so each toggle in the grid updates
                // it.
                Text(text = "${selected.value.size} 已选中", color = MmOnSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // This only opens the confirm dialog; removal is started from that dialog's
                // confirm button.
                TextButton(onClick = { confirming.value = true }) {
                    Text("删除", color = MmPrimary, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    /// 批量删除二次确认.
    if (confirming.value) {
        // The confirm slot invokes the value returned by ConfirmDeleteButton, handing it the
        // scope, the change callback and every state holder it may update.
        AlertDialog(
            onDismissRequest = { confirming.value = false },
            confirmButton = {
                ConfirmDeleteButton(scope, session, onAlbumsChanged, confirming, selected, albums, total, managing, errorMessage)()
            },
            dismissButton = {
                TextButton(onClick = { confirming.value = false }) { Text("取消") }
            },
            title = { Text(text = "删除选中的 ${selected.value.size} 个专辑？") },
            text = { Text("此操作不可撤销") },
        )
    }

    /// 错误弹窗.
    errorMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { errorMessage.value = null },
            confirmButton = { TextButton(onClick = { errorMessage.value = null }) { Text("好") } },
            title = { Text("提示") },
            text = { Text(text = message) },
        )
    }
}

/// 拉取第一页专辑, 失败时写入 errorMessage, 最后结束 loading. LaunchedEffect / onRefresh 共用.
internal suspend fun reload(
    session: Session,
    albums: MutableState<List<Album>>,
    total: MutableState<Int>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Without a token the function returns before changing any state.
    val token = session.token ?: return
    // Always requests offset 0, discarding any appended pages. On failure the old list and total
    // stay as they were, and the throwable's message, or the fixed fallback when it has none, goes
    // to errorMessage.
    runCatching { ApiClient.albumsPage(token = token, limit = ALBUM_PAGE_SIZE, offset = 0) }
        .onSuccess {
            albums.value = it.items
            total.value = it.total
        }
        .onFailure { errorMessage.value = it.message ?: "加载失败" }
    // Runs after both outcomes, so the first-load spinner ends even when the request fails.
    loading.value = false
}

/// 每页 20 条, 拼接下一页至 albums 并按 id 去重. 正在加载或已全部加载时直接返回.
internal suspend fun loadMore(
    session: Session,
    loadingMore: MutableState<Boolean>,
    albums: MutableState<List<Album>>,
    total: MutableState<Int>,
) {
    val token = session.token ?: return
    // The flag drops calls while a request is in flight, and the size check stops paging once the
    // list covers total; for example, 40 loaded with a total of 40 returns here.
    if (loadingMore.value || albums.value.size >= total.value) return
    loadingMore.value = true
    // The offset is the count already loaded: with 20 albums listed the request starts at offset
    // 20.
    runCatching { ApiClient.albumsPage(token = token, limit = ALBUM_PAGE_SIZE, offset = albums.value.size) }
        .onSuccess {
            // Ids already listed are filtered out so overlapping pages add no duplicate keys; if
            // the next page returns 20 items and 2 are already listed, 18 are appended and the
            // next offset becomes 38.
            val existing = albums.value.map { a -> a.id }.toSet()
            albums.value = albums.value + it.items.filter { a -> a.id !in existing }
            // total is taken from every page, so a changed server count moves the point where
            // paging stops.
            total.value = it.total
        }
    // A failed request leaves the list unchanged and shows no message; clearing the flag here lets
    // a later trigger try again.
    loadingMore.value = false
}

/// 专辑卡片: 白底 + 24dp 圆角, 选中时加主色描边.
/// 封面取第一项的 absolute(path) 走 RemoteImage, 没有项目时显示 Star 图标占位.
/// managing 时挂右上角 22dp 圆形勾选框; 底部 "专辑名 + N 个项目" 两行文字.
@Composable
internal fun AlbumGridCard(
    album: Album,
    managing: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    // cover is null when the album has no items, which selects the Star placeholder below.
    val cover = album.items.firstOrNull()?.let { item -> ApiClient.absolute(item.path) }
    // clip comes before background so the white fill follows the rounded corners, and the
    // selection border is drawn afterwards with the same shape.
    Column(
        Modifier
            .fillMaxWidth()
            .marshmallowCard(shape)
            .clip(shape)
            .background(Color.White)
            .let { m -> if (selected) m.border(3.dp, MmPrimary, shape) else m }
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        /// 封面块, 1:1 比例, 内容居中.
        Box(
            modifier = Modifier
                .background(MmSurfaceContainerLow)
                .fillMaxWidth()
                .aspectRatio(1f),
            contentAlignment = Alignment.Center,
        ) {
            /// 封面用 Fit 加 6dp 内边距.
            if (cover != null) {
                RemoteImage(cover, Modifier.fillMaxSize(), ContentScale.Fit, PaddingValues(6.dp), false)
            } else {
                Icon(imageVector = Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(26.dp), tint = MmPrimaryBright.copy(alpha = 0.5f))
            }
            /// managing 态右上角勾选框: 选中=实心主色+白勾, 未选=白 0.9 底 + 主色描边.
            if (managing) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(if (selected) MmPrimary else Color.White.copy(alpha = 0.9f))
                        .border(2.dp, MmPrimary, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { if (selected) Icon(imageVector = Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White) }
            }
        }
        /// 专辑名 (14sp semibold 单行) + 项目数 (10sp).
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Long names are cut to a single line.
            Text(text = album.name, color = MmOnSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The count comes from album.itemCount, not from the size of items, which is only read
            // for the cover.
            Text(text = "${album.itemCount} 个项目", color = MmOnSurfaceVariant, fontSize = 10.sp)
        }
    }
}
