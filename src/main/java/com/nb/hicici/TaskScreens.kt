/*
 * Shows the user's generation tasks as a paged, filterable list, and shows one task in detail;
 * both screens are wrapped in SparkleRefresh, whose onRefresh reloads the data. TaskListScreen
 * loads the first page with reload. Then, each time its trailing spinner is composed, it asks for
 * the next page through loadMore, which merges results by id and tracks the server offset in
 * fetched. TaskRow and StatusBadge draw each entry, and onOpen hands the entry's id onward.
 * TaskDetailScreen polls ApiClient.task until the task settles and draws the delivered images,
 * status, progress and event timeline from the latest result.
 */
package com.nb.hicici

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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.net.Session
import com.nb.hicici.net.TASK_PAGE_SIZE
import com.nb.hicici.ui.theme.MmBackground
import com.nb.hicici.ui.theme.MmError
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimaryBright
import com.nb.hicici.ui.theme.MmPrimaryContainer
import com.nb.hicici.ui.theme.MmPrimarySoft
import com.nb.hicici.ui.theme.MmSurfaceContainerLow
import com.nb.hicici.ui.theme.MmTertiaryContainer

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TaskListScreen(session: Session, onOpen: (String) -> Unit) {
    // The merged list in server order, newest first; reload replaces it, and loadMore only appends
    // tasks whose id is not yet present, so ids stay unique.
    var tasks by remember { mutableStateOf(listOf<GenerationTask>()) }
    // Key of the selected chip; only "working" and "done" narrow the list, and any other value
    // shows every task.
    var filter by remember { mutableStateOf("all") }
    // True only until the first reload returns, whether it succeeds or fails; a refresh never sets
    // it again, so the current list stays on screen while refreshing.
    var loading by remember { mutableStateOf(true) }
    // Set when a page comes back shorter than TASK_PAGE_SIZE; while it is false, the list ends in
    // a spinner that requests more. For example, with a page size of 20, a first page of 20 keeps
    // it false, and a later page of 7 sets it.
    var reachedEnd by remember { mutableStateOf(false) }
    // How many tasks the server has handed over so far, repeats included: the next page's offset.
    var fetched by remember { mutableStateOf(0) }
    // Message from the last failed request; while it is set, it replaces the whole list, and only
    // a successful reload clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // Drives the SparkleRefresh indicator; it is set before the refresh coroutine starts and
    // cleared after reload returns.
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Fetches the first page again and resets paging to it: the list, the offset and the end flag
    // all come from this one page, so pages loaded earlier are dropped. With no session token it
    // only clears loading.
    suspend fun reload() {
        val token = session.token ?: run {
            loading = false
            return
        }
        try {
            val loaded = ApiClient.tasks(token, limit = TASK_PAGE_SIZE, newestFirst = true)
            tasks = loaded
            fetched = loaded.size
            reachedEnd = tasks.size < TASK_PAGE_SIZE
            error = null
        } catch (e: Exception) {
            error = e.message
        }
        // Runs after both success and failure, so the first-load spinner always gives way to a
        // list or an error.
        loading = false
    }

    // Appends the next page, skipping tasks already in the list.
    fun loadMore() {
        val token = session.token ?: return
        if (reachedEnd) return
        scope.launch {
            // The offset counts the tasks fetched so far, so tasks added to the top since the last
            // page shift later entries down and some come back again; those are dropped by id
            // below. A failed page shows its error, as a failed reload does.
            runCatching { ApiClient.tasks(token, limit = TASK_PAGE_SIZE, offset = fetched, newestFirst = true) }
                .onSuccess { page ->
                    val known = tasks.map { it.id }.toSet()
                    // Example with a page size of 20: the list holds tasks A through T, then three
                    // new tasks are created, so the page at offset 20 starts with R, S and T
                    // again; those three are dropped and only the other seventeen are appended.
                    tasks = tasks + page.filterNot { it.id in known }
                    // Advances by the raw page size, not by how many tasks were appended, so the
                    // offset stays aligned with the server's list even when duplicates are
                    // dropped.
                    fetched += page.size
                    reachedEnd = page.size < TASK_PAGE_SIZE
                }
                .onFailure { error = it.message }
        }
    }

    // Unit as the key runs the first load once, when the screen enters composition, and never
    // again on recomposition.
    LaunchedEffect(Unit) { reload() }

    // Recomputed on every recomposition from the full list, so switching chips needs no new
    // request; "working" drops finished and failed tasks, and "done" keeps delivered ones only.
    val visibleTasks = when (filter) {
        "working" -> tasks.filterNot { it.isFinished || it.status == "failed" }
        "done" -> tasks.filter { it.isDelivered }
        else -> tasks
    }

    SparkleRefresh(
        refreshing = refreshing,
        onRefresh = {
            refreshing = true
            scope.launch {
                // reload is awaited before refreshing is cleared, so the indicator stays up for
                // the whole request.
                reload()
                refreshing = false
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .background(MmBackground),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MmBackground)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 20.dp, bottom = 140.dp),
        ) {
            Text("历史任务", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = MmOnSurface)
            Spacer(Modifier.height(6.dp))
            Text("你近期制作的可爱表情都在这里啦~", fontSize = 14.sp, color = MmOnSurfaceVariant)
            Spacer(Modifier.height(16.dp))

            val filters = listOf("all" to "全部", "working" to "制作中", "done" to "已完成")
            // The callback stores whatever ChipFlow reports as the new selection, which re-filters
            // visibleTasks on the next recomposition.
            ChipFlow(filters, selected = filter) { filter = it }

            Spacer(Modifier.height(8.dp))
            // The order matters: loading comes first, then an error, then the empty state once
            // every page is in, then the list.
            when {
                loading -> InlineLoading("正在读取任务")
                // error is a delegated local, which Kotlin cannot smart-cast, hence the non-null
                // assertion right after the check.
                error != null -> Text(error!!, fontSize = 13.sp, color = MmError)
                // This also needs reachedEnd: when the filter hides every loaded task but more
                // pages remain, the else branch runs instead, showing no rows but the spinner that
                // keeps paging.
                visibleTasks.isEmpty() && reachedEnd -> Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .marshmallowCard(RoundedCornerShape(32.dp))
                        .padding(vertical = 40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "还没有作品，去创作一个吧",
                        fontSize = 14.sp,
                        color = MmOnSurfaceVariant,
                    )
                }
                else -> {
                    // Each row reports only its task id through onOpen.
                    visibleTasks.forEach { task ->
                        TaskRow(task) { onOpen(task.id) }
                        Spacer(Modifier.height(12.dp))
                    }
                    if (!reachedEnd) {
                        // Keyed on the fetched count, so each page starts the next request as long
                        // as this spinner is still shown, also while no task matches the filter
                        // yet, and also after a full page of tasks already in the list.
                        LaunchedEffect(fetched) { loadMore() }
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                color = MmPrimary,
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one clickable card holding a 64 dp thumbnail slot, the type label, a status badge and the
 * creation time; the whole card forwards taps to onClick.
 */
@Composable
private fun TaskRow(task: GenerationTask, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .marshmallowCard(RoundedCornerShape(32.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(MmPrimarySoft),
            contentAlignment = Alignment.Center,
        ) {
            // Without a thumbnail URL the box stays empty, and its soft background serves as the
            // placeholder.
            task.thumbnailUrl?.let {
                RemoteImage(url = it, modifier = Modifier.fillMaxSize())
            }
        }
        Spacer(Modifier.size(14.dp))
        // weight(1f) gives the text column all the width left between the thumbnail and the
        // trailing arrow.
        Column(modifier = Modifier.weight(1f)) {
            Text(task.typeLabel, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = MmOnSurface)
            Spacer(Modifier.height(5.dp))
            StatusBadge(task)
            Spacer(Modifier.height(5.dp))
            // Keeps the first 16 characters, which for an ISO-8601 timestamp is the date plus
            // hours and minutes, and swaps the T separator for a space; a shorter string is kept
            // whole.
            Text(task.createdAt.take(16).replace("T", " "), fontSize = 12.sp, color = MmOnSurfaceVariant)
        }
        Text("›", fontSize = 20.sp, color = MmOnSurfaceVariant)
    }
}

@Composable
private fun StatusBadge(task: GenerationTask) {
    // Only "delivered", "failed" and "rejected" get their own colours; any other status, unknown
    // ones included, uses the bright primary.
    val color = when (task.status) {
        "delivered" -> MmTertiaryContainer
        "failed", "rejected" -> MmError
        else -> MmPrimaryBright
    }
    // The label comes from displayStatus while the colour comes from the raw status; the fill is
    // the same colour at 12% alpha, and RoundedCornerShape(50) means 50 percent rounding, which
    // makes a pill.
    Text(
        task.displayStatus,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        color = color,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

@Composable
fun TaskDetailScreen(taskId: String, session: Session) {
    // Held as MutableState objects so the refresh can pass them to loadTaskDetail; the delegated
    // vars below read and write the same state.
    val taskState = remember { mutableStateOf<GenerationTask?>(null) }
    var task by taskState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Index of the output image open in the viewer, or null when none is open.
    var viewing by remember { mutableStateOf<Int?>(null) }
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    val scope = rememberCoroutineScope()

    // Polls the task until it is finished or failed; stops on the first error.
    suspend fun fetch() {
        val token = session.token ?: return
        while (true) {
            try {
                val fetched = ApiClient.task(taskId, token)
                // Each successful poll replaces the shown task, so status, progress and events
                // update while polling runs.
                task = fetched
                if (fetched.isFinished || fetched.status == "failed") return
            } catch (e: Exception) {
                // Stops polling for good; the message appears only while no task has loaded,
                // because the body checks error only when task is null.
                error = e.message
                return
            }
            // delay is a suspension point, so leaving the screen or switching to another taskId
            // cancels the loop here; any result that has not settled waits four seconds and asks
            // again.
            delay(4000)
        }
    }

    // Keyed on taskId: a different id cancels the running poll and starts a new one.
    LaunchedEffect(taskId) { fetch() }

    SparkleRefresh(
        refreshing = refreshing,
        onRefresh = {
            refreshing = true
            scope.launch { loadTaskDetail(session, taskId, taskState, errorState, refreshingState) }
        },
        modifier = Modifier
            .fillMaxSize()
            .background(MmBackground),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MmBackground)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 20.dp, bottom = 140.dp),
        ) {
            // Copied to a local so the null check below smart-casts it; task itself is a delegate
            // and cannot be smart-cast.
            val current = task
            if (current == null) {
                if (error != null) Text(error!!, fontSize = 13.sp, color = MmError)
                else PageLoading("正在读取任务详情")
                // Leaves the column lambda early, so the cards below are composed only once a task
                // exists.
                return@Column
            }

            val deliveredUrls = current.outputUrls
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .marshmallowCard(RoundedCornerShape(32.dp))
                    .padding(20.dp),
            ) {
                SectionLabel(if (current.isDelivered) "作品已交付" else "作品制作中")
                Spacer(Modifier.height(14.dp))
                // With no output yet, a placeholder says either that the task was rejected or that
                // it is still being refined.
                if (deliveredUrls.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(24.dp))
                            .background(MmSurfaceContainerLow)
                            .padding(vertical = 36.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (current.status == "rejected") "本次制作未通过质检，表情豆已退回"
                            else "正在为你精修，通过质检后即可查看",
                            fontSize = 13.sp,
                            color = MmOnSurfaceVariant,
                        )
                    }
                } else {
                    // Tapping an image stores its index in viewing, which opens the viewer below
                    // at that image.
                    deliveredUrls.forEachIndexed { index, url ->
                        RemoteImage(
                            url = url,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(240.dp)
                                .clip(RoundedCornerShape(24.dp))
                                .clickable { viewing = index },
                            contentScale = ContentScale.Fit,
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                }
                // The action bar appears only for delivered tasks, even when output images are
                // already listed.
                if (current.isDelivered) {
                    Spacer(Modifier.height(4.dp))
                    AssetActionBar(task = current, session = session)
                }

                // The viewer gets the same outputUrls; its trailing lambda clears viewing, which
                // removes the viewer from composition.
                viewing?.let { start ->
                    ImageViewer(urls = current.outputUrls, startIndex = start) { viewing = null }
                }
            }

            Spacer(Modifier.height(20.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .marshmallowCard(RoundedCornerShape(32.dp))
                    .padding(20.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    SectionLabel(current.displayStatus)
                    Text("消耗 ${current.cost} 豆", fontSize = 13.sp, color = MmOnSurfaceVariant)
                }
                Spacer(Modifier.height(12.dp))
                // progress is on a 0 to 100 scale and the indicator takes a fraction, so 45
                // becomes 0.45.
                LinearProgressIndicator(
                    progress = { current.progress / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = MmPrimaryContainer,
                )
                // The hint and its spacer are composed only for a non-empty hint.
                if (current.displayHint.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(current.displayHint, fontSize = 13.sp, color = MmOnSurfaceVariant)
                }
            }

            Spacer(Modifier.height(20.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .marshmallowCard(RoundedCornerShape(32.dp))
                    .padding(20.dp),
            ) {
                SectionLabel("制作进度")
                Spacer(Modifier.height(12.dp))
                // One row per event, in displayEvents order: a dot, the title and the time.
                current.displayEvents.forEach { event ->
                    Row(verticalAlignment = Alignment.Top) {
                        Box(
                            modifier = Modifier
                                .padding(top = 6.dp)
                                .size(8.dp)
                                .clip(RoundedCornerShape(50))
                                .background(MmPrimaryContainer),
                        )
                        Spacer(Modifier.size(10.dp))
                        Column {
                            Text(event.displayTitle, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = MmOnSurface)
                            // take(19) also keeps the seconds, unlike the 16 characters shown in
                            // the list.
                            Text(
                                event.at.take(19).replace("T", " "),
                                fontSize = 11.sp,
                                color = MmOnSurfaceVariant,
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}
