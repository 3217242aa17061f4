/*
 * Holds all state for the works tab as MutableState objects created here. The same objects are
 * handed to PagerPageContent, which draws the two pages, and to the suspend helpers below, which
 * write their results back into them. A LaunchedEffect runs reload on entry and whenever
 * albumsVersion changes. A selection bar and a full-screen viewer are laid over the pages, and
 * four dialogs (new album, move, delete task, error) are driven by their own flags or nullable
 * values. Each request failure lands in errorMessage, which the last dialog shows.
 */
package com.nb.hicici

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.ARTWORK_PAGE_SIZE
import com.nb.hicici.net.Album
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.ArtworkItem
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.net.Session
import com.nb.hicici.net.TASK_PAGE_SIZE
import com.nb.hicici.ui.theme.MmBackground
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmPrimary
import kotlinx.coroutines.launch

/**
 * 作品页（底部栏的一个标签）：顶部「表情 / 任务」两页，页面内容由 [PagerPageContent] 绘制。
 * [albumsVersion] 变化时（专辑列表页增删了专辑）整页重新加载。
 */
@Composable
fun ManageScreen(
    session: Session,
    albumsVersion: Int,
    onOpenTask: (String) -> Unit,
    onOpenAlbum: (Album) -> Unit,
    onOpenAlbumList: () -> Unit,
) {
    // This scope belongs to the composition, so refresh, delete, move and tab-scroll work launched
    // from it is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts as true, so the pages show their loading state until reload finishes. reload clears
    // it after both success and failure.
    val loading = remember { mutableStateOf(true) }
    val albums = remember { mutableStateOf<List<Album>>(emptyList()) }
    val artworks = remember { mutableStateOf<List<ArtworkItem>>(emptyList()) }
    // This is the server's artwork count, and reloadArtworks stops paging once the list is this
    // long. While it is still 0, before reload completes, no further page is requested.
    val artworkTotal = remember { mutableStateOf(0) }
    val loadingMore = remember { mutableStateOf(false) }
    val selecting = remember { mutableStateOf(false) }
    // Holds the artworks chosen in multi-select. The move and delete actions work on this set, and
    // it is cleared together with selecting.
    val selected = remember { mutableStateOf<Set<ArtworkItem>>(emptySet()) }
    val showNewAlbum = remember { mutableStateOf(false) }
    val newAlbumName = remember { mutableStateOf("") }
    val moving = remember { mutableStateOf(false) }
    // Index into artworks.value of the image open in the viewer. null means the viewer is closed.
    val viewing = remember { mutableStateOf<Int?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val tasksReachedEnd = remember { mutableStateOf(false) }
    val retrying = remember { mutableStateOf<Set<String>>(emptySet()) }
    val tasks = remember { mutableStateOf<List<GenerationTask>>(emptyList()) }
    // The task waiting for delete confirmation. A non-null value shows the confirm dialog further
    // down.
    val pendingDelete = remember { mutableStateOf<GenerationTask?>(null) }
    // Every failure path writes here. A non-null value shows the error dialog, and dismissing it
    // sets the value back to null.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // There are two pages: page 0 holds the artworks and page 1 the tasks. They match the tab
    // label order below and the currentPage == 0 check on the selection bar.
    val pagerState = rememberPagerState { 2 }

    // Runs on entry and again whenever the album list reports a change.
    LaunchedEffect(albumsVersion) {
        // When albumsVersion changes, the running effect is cancelled and a new reload starts,
        // which replaces tasks, albums and artworks together.
        reload(session, tasks, tasksReachedEnd, albums, artworks, artworkTotal, errorMessage, loading)
    }

    // PagerPageContent receives the shared states plus the three task lists split by status. Its
    // result is called once per pager page with the pager scope and the page index.
    val pageContent = PagerPageContent(
        scope = scope,
        session = session,
        onOpenAlbum = onOpenAlbum,
        onOpenAlbumList = onOpenAlbumList,
        onRefresh = {
            scope.launch {
                // Receives the same states as reload, plus the refreshing flag.
                refreshTasks(refreshing, session, tasks, tasksReachedEnd, albums, artworks, artworkTotal, errorMessage, loading)
            }
        },
        // Failed and rejected tasks can be retried; everything not yet delivered is still running.
        running = tasks.value.filterNot { it.isDelivered || it.status in RETRYABLE },
        failed = tasks.value.filter { it.status in RETRYABLE },
        completed = tasks.value.filter { it.isDelivered },
        onOpenTask = onOpenTask,
        loading = loading,
        albums = albums,
        artworks = artworks,
        artworkTotal = artworkTotal,
        loadingMore = loadingMore,
        selecting = selecting,
        selected = selected,
        showNewAlbum = showNewAlbum,
        viewing = viewing,
        refreshing = refreshing,
        tasksReachedEnd = tasksReachedEnd,
        retrying = retrying,
        tasks = tasks,
        pendingDelete = pendingDelete,
        errorMessage = errorMessage,
    )

    // A Box lets the selection bar and the viewer be drawn on top of the tab column.
    Box(Modifier.fillMaxSize().background(MmBackground)) {
        Column(Modifier.fillMaxSize()) {
            PageHeader {
                // A label's list index is its pager page, so a click scrolls to that page. The
                // current page's label is drawn in the primary colour at 20.sp; the others use
                // 17.sp.
                listOf("表情", "任务").forEachIndexed { page, label ->
                    val current = pagerState.currentPage == page
                    Text(
                        text = label,
                        modifier = Modifier
                            .padding(end = 20.dp)
                            .clickable { scope.launch { pagerState.animateScrollToPage(page) } },
                        color = if (current) MmPrimary else MmOnSurfaceVariant,
                        fontSize = if (current) 20.sp else 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The pager scope and the page index are passed straight through to the content built
            // above.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                pageContent(this, page)
            }
        }

        // Selection bar over the artworks page: move the selection into an album, or delete it.
        if (selecting.value && pagerState.currentPage == 0) {
            // The bar is aligned to the bottom of the Box. ArtworkPage adds 120.dp of bottom
            // padding while selecting so the grid's last row can scroll clear of it.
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
            ) {
                // The count is the size of the selected set and updates as items are toggled.
                Text(text = "${selected.value.size} 已选中", color = MmOnSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // Cancel clears the flag and the set together, so the next multi-select starts
                // empty.
                TextButton(onClick = {
                    selecting.value = false
                    selected.value = emptySet()
                }) { Text("取消", color = MmOnSurfaceVariant) }
                // Move and delete are offered only when at least one artwork is chosen.
                if (selected.value.isNotEmpty()) {
                    // This only opens the album picker dialog; the move itself starts when an
                    // album in that list is tapped.
                    TextButton(onClick = { moving.value = true }) {
                        Text("移动到专辑", color = MmPrimary, fontWeight = FontWeight.Bold)
                    }
                    TextButton(onClick = {
                        scope.launch {
                            // Receives the selection, the artwork list and total, and the same
                            // states that reload writes.
                            deleteSelectedArtworks(
                                session, selected, artworks, artworkTotal, selecting, errorMessage,
                                tasks, tasksReachedEnd, albums, loading,
                            )
                        }
                    }) { Text("删除", color = MmPrimary, fontWeight = FontWeight.Bold) }
                }
            }
        }

        // Drawn last in the Box, so the viewer covers the page.
        viewing.value?.let { index ->
            ImageViewer(artworks.value.map { it.url }, index, onDismiss = { viewing.value = null })
        }
    }

    // CreateAlbumButton handles the confirm action. Dismissing hides the dialog but leaves
    // newAlbumName as typed, so reopening the dialog shows the earlier text.
    if (showNewAlbum.value) {
        AlertDialog(
            onDismissRequest = { showNewAlbum.value = false },
            confirmButton = { CreateAlbumButton(scope, session, newAlbumName, showNewAlbum, albums, errorMessage) },
            dismissButton = { TextButton(onClick = { showNewAlbum.value = false }) { Text("取消") } },
            title = { Text("新建专辑") },
            text = {
                OutlinedTextField(
                    value = newAlbumName.value,
                    onValueChange = { newAlbumName.value = it },
                    singleLine = true,
                    placeholder = { Text("专辑名称") },
                )
            },
        )
    }

    // This dialog has no confirm action: its only button, labelled cancel, closes it, and picking
    // an album is how a move starts.
    if (moving.value) {
        AlertDialog(
            onDismissRequest = { moving.value = false },
            confirmButton = { TextButton(onClick = { moving.value = false }) { Text("取消") } },
            title = { Text("移动到专辑") },
            text = {
                if (albums.value.isEmpty()) {
                    // With no albums, only a hint is shown. No album can be created from inside
                    // this dialog.
                    Text("还没有专辑，先新建一个吧", color = MmOnSurfaceVariant)
                } else {
                    // Scrolling keeps a long album list usable inside the dialog.
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        albums.value.forEach { album ->
                            Text(
                                text = album.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The dialog closes before the request starts. The
                                        // selection stays in place until moveSelectedArtworks
                                        // succeeds, so on failure the same items can be moved
                                        // again.
                                        moving.value = false
                                        // The call takes the tapped album and the current
                                        // selection, and replaces that album in the strip with the
                                        // server's response.
                                        scope.launch { moveSelectedArtworks(session, album, selected, selecting, albums, errorMessage) }
                                    }
                                    .padding(vertical = 12.dp),
                                color = MmOnSurface,
                                fontSize = 15.sp,
                            )
                        }
                    }
                }
            },
        )
    }

    // A non-null pendingDelete opens this dialog, and clearing it closes the dialog.
    // DeleteConfirmButton is called with the task and the shared states, and its result is invoked
    // immediately to draw the confirm button.
    pendingDelete.value?.let { task ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                DeleteConfirmButton(
                    scope, session, task, pendingDelete, errorMessage,
                    tasks, tasksReachedEnd, albums, artworks, artworkTotal, loading,
                )()
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
            title = { Text("删除这个任务？") },
            text = { Text("此操作不可撤销") },
        )
    }

    // After the message is dismissed, errorMessage returns to null, so a later failure opens the
    // dialog again.
    errorMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { errorMessage.value = null },
            confirmButton = { TextButton(onClick = { errorMessage.value = null }) { Text("好") } },
            title = { Text("提示") },
            text = { Text(text = message) },
        )
    }
}

/** Statuses of a task that ended without delivering; the server retries either. */
private val RETRYABLE = setOf("failed", "rejected")

/** 表情页：专辑横条、全部表情标题与表情宫格；下拉刷新，滑到尾部加载下一页。 */
@Composable
fun ArtworkPage(
    loading: Boolean,
    albums: List<Album>,
    artworks: List<ArtworkItem>,
    artworkTotal: Int,
    onLoadMore: () -> Unit,
    isSelecting: Boolean,
    selected: Set<ArtworkItem>,
    itemPreview: (ArtworkItem) -> String,
    onBeginSelect: () -> Unit,
    onToggleSelect: (ArtworkItem) -> Unit,
    onOpenAlbum: (Album) -> Unit,
    onOpenAlbumList: () -> Unit,
    onNewAlbum: () -> Unit,
    onViewing: (Int) -> Unit,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
) {
    // The grid is not composed while loading. Because reload clears the flag even on failure, the
    // grid then appears with whatever the states hold, which may be empty lists.
    if (loading) {
        PageLoading("正在读取作品")
        return
    }
    // This state is remembered here rather than inside the lazy item, so the album strip keeps its
    // scroll position when that item scrolls out of the grid and back in.
    val albumScroll = rememberScrollState()
    // isRefreshing and onRefresh are passed through unchanged from the caller.
    SparkleRefresh(refreshing = isRefreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
        // The grid has three fixed columns. Header rows span the full width through maxLineSpan,
        // and artworks fill the cells below them.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            // The selection bar floats over the bottom, so the last row can scroll clear of it.
            contentPadding = PaddingValues(start = 16.dp, top = 20.dp, end = 16.dp, bottom = if (isSelecting) 120.dp else 32.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A fixed key keeps the album strip as the same lazy item across updates to the
            // artwork list.
            item(key = "albums", span = { GridItemSpan(maxLineSpan) }) {
                AlbumsSection(onOpenAlbumList, albumScroll, artworkTotal, artworks, onNewAlbum, albums, onOpenAlbum)(this)
            }
            // The multi-select entry is hidden when there are no artworks and while a selection is
            // already in progress.
            if (artworks.isNotEmpty() && !isSelecting) {
                item(key = "select", span = { GridItemSpan(maxLineSpan) }) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        Text(
                            text = "多选",
                            modifier = Modifier.clickable(onClick = onBeginSelect),
                            color = MmPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            // Item keys come from each artwork's key and must be unique within the grid, which is
            // why reloadArtworks drops duplicates when it appends a page.
            items(
                count = artworks.size,
                key = ArtworkItemKey({ _, item -> item.key }, artworks),
                contentType = ArtworkItemContentType(artworks),
            ) { index ->
                ArtworkGridItem(artworks, artworks, onLoadMore, itemPreview, isSelecting, selected, onToggleSelect, onViewing)(this, index)
            }
        }
    }
}

/**
 * Loads the works screen's first pages: the tasks (newest first), every album for the strip and the
 * artworks. A failure is reported in [errorMessage]; [loading] ends either way.
 */
suspend fun reload(
    session: Session,
    tasks: MutableState<List<GenerationTask>>,
    tasksReachedEnd: MutableState<Boolean>,
    albums: MutableState<List<Album>>,
    artworks: MutableState<List<ArtworkItem>>,
    artworkTotal: MutableState<Int>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Without a token nothing is requested and none of the states change.
    val token = session.token ?: return
    // The three requests run one after another, and every assignment comes after all three. So if
    // any request fails, nothing is written and the previous tasks, albums and artworks stay on
    // screen.
    runCatching {
        // Only the first page is fetched, with no offset. reloadTasks appends later pages using
        // the list size as the offset.
        val taskPage = ApiClient.tasks(token, limit = TASK_PAGE_SIZE, newestFirst = true)
        val albumList = ApiClient.albums(token)
        val feed = ApiClient.artworks(token, ARTWORK_PAGE_SIZE, 0)
        // For example, with a limit of 20 and 12 tasks returned, tasksReachedEnd becomes true and
        // reloadTasks will not ask for more.
        tasks.value = taskPage
        // A page shorter than the limit means there is nothing more to load.
        tasksReachedEnd.value = taskPage.size < TASK_PAGE_SIZE
        albums.value = albumList
        // The feed entries are unwrapped to their item, so the grid and the viewer work on
        // ArtworkItem only.
        artworks.value = feed.items.map { it.item }
        // The server total caps paging. With a total of 45 and 45 items loaded, reloadArtworks
        // returns without a request.
        artworkTotal.value = feed.total
    }.onFailure { errorMessage.value = it.message ?: "加载失败" }
    // This runs after both success and failure, so the loading screen always ends once a token is
    // present.
    loading.value = false
}

/** Appends the next page of artworks; skipped while a page is loading or once all are loaded. */
internal suspend fun reloadArtworks(
    session: Session,
    loadingMore: MutableState<Boolean>,
    artworks: MutableState<List<ArtworkItem>>,
    artworkTotal: MutableState<Int>,
) {
    // Without a token, no page is requested and loadingMore is not touched.
    val token = session.token ?: return
    // The loadingMore check keeps pages from overlapping. The size check stops paging at the
    // total, and also while the total is still 0 before reload.
    if (loadingMore.value || artworks.value.size >= artworkTotal.value) return
    // The flag is set before the request suspends, so a second trigger that arrives during the
    // request returns at the check above.
    loadingMore.value = true
    // The offset is the current list length. For example, with 30 items loaded, the next page
    // starts at 30.
    runCatching { ApiClient.artworks(token, ARTWORK_PAGE_SIZE, artworks.value.size) }
        .onSuccess { feed ->
            // Grid keys must be unique, so items that shifted into this page again are dropped.
            val known = artworks.value.map { it.key }.toSet()
            // If a new artwork appears at the front on the server, the page from offset 30 repeats
            // the previous last item. Its key is already known, so it is skipped.
            artworks.value = artworks.value + feed.items.map { it.item }.filter { it.key !in known }
            // Taking the new total lets paging follow the server's count as it grows or shrinks.
            artworkTotal.value = feed.total
        }
    // A failed page is silent and is asked for again on the next trigger.
    loadingMore.value = false
}

/** Adds the selected artworks to [album]; on success the strip shows the updated album and selection ends. */
private suspend fun moveSelectedArtworks(
    session: Session,
    album: Album,
    selected: MutableState<Set<ArtworkItem>>,
    selecting: MutableState<Boolean>,
    albums: MutableState<List<Album>>,
    errorMessage: MutableState<String?>,
) {
    // Without a token the call returns, and the selection and the dialog states stay as they are.
    val token = session.token ?: return
    // The whole selection is sent in a single request, as a list in set iteration order.
    runCatching { ApiClient.addToAlbum(album.id, selected.value.toList(), token) }
        .onSuccess { updated ->
            albums.value = albums.value.map { if (it.id == updated.id) updated else it }
            // The selection is cleared only on success; on failure it stays and the message goes
            // to errorMessage.
            selected.value = emptySet()
            selecting.value = false
        }
        .onFailure { errorMessage.value = it.message ?: "移动失败" }
}
