/*
 * Renders one page of a two-page Compose pager. Page 0 gets the artwork screen and any other page
 * gets the task screen, both driven by MutableState holders that the caller passes in and owns.
 * Values are read through small getter helpers, and callbacks write back through matching setters,
 * so every change lands in the caller's state. Loading more items and retrying a task run as
 * coroutines on the supplied scope. A retry also refreshes the session and reloads the tasks,
 * albums and artworks.
 */
package com.nb.hicici

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.nb.hicici.net.Album
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.ArtworkItem
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.net.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Gathers the states and callbacks for both pages so the pager's content can be one invoke call.
 * Each MutableState is the caller's own holder, so writes made here are seen wherever else it is
 * read.
 */
internal class PagerPageContent(
    private val scope: CoroutineScope,
    private val session: Session,
    private val onOpenAlbum: (Album) -> Unit,
    private val onOpenAlbumList: () -> Unit,
    private val onRefresh: () -> Unit,
    private val running: List<GenerationTask>,
    private val failed: List<GenerationTask>,
    private val completed: List<GenerationTask>,
    private val onOpenTask: (String) -> Unit,
    private val loading: MutableState<Boolean>,
    private val albums: MutableState<List<Album>>,
    private val artworks: MutableState<List<ArtworkItem>>,
    private val artworkTotal: MutableState<Int>,
    private val loadingMore: MutableState<Boolean>,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<ArtworkItem>>,
    private val showNewAlbum: MutableState<Boolean>,
    private val viewing: MutableState<Int?>,
    private val refreshing: MutableState<Boolean>,
    private val tasksReachedEnd: MutableState<Boolean>,
    private val retrying: MutableState<Set<String>>,
    private val tasks: MutableState<List<GenerationTask>>,
    private val pendingDelete: MutableState<GenerationTask?>,
    private val errorMessage: MutableState<String?>,
) {
    // Page 0 shows the artworks, any other page shows the generation tasks.
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        if (page == 0) {
            // The load-more and retry lambdas are remembered with scope and session as keys, so
            // they are rebuilt when either changes. The other lambdas are remembered without keys
            // and built once.
            ArtworkPage(
                loading = isLoading(loading),
                albums = albumsOf(albums),
                artworks = artworksOf(artworks),
                artworkTotal = artworkTotalOf(artworkTotal),
                onLoadMore = remember(scope, session) {
                    {
                        // launch returns at once. The load runs on the caller's scope, not on this
                        // composition.
                        scope.launch {
                            // Gets the loadingMore, artworks and artworkTotal holders themselves
                            // so it can write its results into them directly.
                            reloadArtworks(session, loadingMore, artworks, artworkTotal)
                        }
                    }
                },
                isSelecting = isSelecting(selecting),
                selected = selectedOf(selected),
                itemPreview = ::artworkPreview,
                onBeginSelect = remember { { setSelecting(selecting, true) } },
                onNewAlbum = remember { { setShowNewAlbum(showNewAlbum, true) } },
                onToggleSelect = remember {
                    { item ->
                        setSelected(selected,
                            if (selectedOf(selected).contains(item)) {
                                // Set minus and plus build a new set, and assigning a new instance
                                // is what the state sees as a change. For example, {a, b} toggled
                                // on b becomes {a}.
                                selectedOf(selected) - item
                            } else {
                                // {a, b} toggled on c becomes {a, b, c}.
                                selectedOf(selected) + item
                            }
                        )
                    }
                },
                onOpenAlbum = onOpenAlbum,
                onOpenAlbumList = onOpenAlbumList,
                onViewing = remember { { index -> setViewing(viewing, index) } },
                isRefreshing = isRefreshing(refreshing),
                onRefresh = onRefresh,
            )
        } else {
            // The task page gets its more-to-load flag as the negation of tasksReachedEnd.
            TaskPage(
                isRefreshing = isRefreshing(refreshing),
                onRefresh = onRefresh,
                loading = isLoading(loading),
                running = running,
                failed = failed,
                completed = completed,
                hasMore = !hasReachedTasksEnd(tasksReachedEnd),
                onLoadMore = remember(scope, session) {
                    { scope.launch { reloadTasks(session, tasksReachedEnd, tasks) } }
                },
                onDelete = remember { { task -> setPendingDelete(pendingDelete, task) } },
                retryingIds = retryingIds(retrying),
                onOpen = onOpenTask,
                onRetry = remember(scope, session) {
                    { task ->
                        scope.launch {
                            // Without a token the retry stops here, before the id is marked, so
                            // the retrying set stays unchanged.
                            val token = session.token ?: return@launch
                            // The id is marked before the request and cleared after it whatever
                            // the outcome, because runCatching turns a failed retry into an error
                            // message rather than letting it skip the clearing step.
                            setRetryingIds(retrying, retryingIds(retrying) + task.id)
                            // If the failure has no message, a fixed fallback text is shown
                            // instead.
                            runCatching { ApiClient.retryTask(task.id, token) }
                                .onFailure { setErrorMessage(errorMessage, it.message ?: "重试失败") }
                            // Removes the id from the current set, not from the set read before
                            // the request, so other retries that started meanwhile stay marked.
                            // For example, {a} plus b gives {a, b}, and a finishing leaves {b}.
                            setRetryingIds(retrying, retryingIds(retrying) - task.id)
                            // Runs after both success and failure. The session is refreshed before
                            // the reload that uses it.
                            session.refresh()
                            // The reload gets every list, flag and error holder it may update,
                            // including loading.
                            reload(session, tasks, tasksReachedEnd, albums, artworks, artworkTotal, errorMessage, loading)
                        }
                    }
                },
            )
        }
    }
}

/**
 * Reading .value inside a composable subscribes the page, so it recomposes when the value changes.
 * The getters below work the same way.
 */
private fun isLoading(state: MutableState<Boolean>) = state.value
private fun isSelecting(state: MutableState<Boolean>) = state.value
private fun isRefreshing(state: MutableState<Boolean>) = state.value
private fun hasReachedTasksEnd(state: MutableState<Boolean>) = state.value
private fun albumsOf(state: MutableState<List<Album>>) = state.value
private fun artworksOf(state: MutableState<List<ArtworkItem>>) = state.value
private fun artworkTotalOf(state: MutableState<Int>) = state.value
private fun selectedOf(state: MutableState<Set<ArtworkItem>>) = state.value
private fun setSelected(state: MutableState<Set<ArtworkItem>>, value: Set<ArtworkItem>) { state.value = value }
private fun setSelecting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setShowNewAlbum(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setViewing(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun retryingIds(state: MutableState<Set<String>>) = state.value
private fun setRetryingIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
/**
 * The preview shown for an artwork is its url.
 */
private fun artworkPreview(item: ArtworkItem) = item.url
private fun setPendingDelete(state: MutableState<GenerationTask?>, value: GenerationTask?) { state.value = value }
private fun setErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }
