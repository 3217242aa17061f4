package com.nb.hicici

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.ui.theme.MmBackground
import com.nb.hicici.ui.theme.MmError
import com.nb.hicici.ui.theme.MmErrorContainer
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimaryContainer
import com.nb.hicici.ui.theme.MmPrimarySoft
import com.nb.hicici.ui.theme.MmTertiaryContainer
import kotlin.math.roundToInt

private fun swipeOffset(state: MutableState<Float>): Float = state.value
private fun setSwipeOffset(state: MutableState<Float>, value: Float) { state.value = value }

/** The works screen's tasks page: running, failed and completed tasks in sections; a row swiped left shows delete. */
@Composable
fun TaskPage(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    loading: Boolean,
    running: List<GenerationTask>,
    failed: List<GenerationTask>,
    completed: List<GenerationTask>,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    onDelete: (GenerationTask) -> Unit,
    retryingIds: Set<String>,
    onOpen: (String) -> Unit,
    onRetry: (GenerationTask) -> Unit,
) {
    val count = running.size + failed.size + completed.size
    SparkleRefresh(
        refreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier
            .fillMaxSize()
            .background(MmBackground),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 140.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (count == 0) {
                item {
                    if (loading) InlineLoading("正在读取任务")
                    else Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .marshmallowCard(RoundedCornerShape(32.dp))
                            .padding(vertical = 40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("还没有任务，去创作一个吧", fontSize = 14.sp, color = MmOnSurfaceVariant)
                    }
                }
            }
            section("制作中", running, onDelete) { RunningTaskCard(it) { onOpen(it.id) } }
            section("制作中断", failed, onDelete) { FailedTaskContent(it, retryingIds, onRetry)() }
            section("已完成", completed, onDelete) { CompletedTaskContent(it, onOpen)() }
            if (hasMore && count > 0) {
                item {
                    // Keyed on the count, so each page that adds tasks asks for the next one.
                    LaunchedEffect(count) { loadMoreTasks(onLoadMore) }
                    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = MmPrimary, strokeWidth = 2.dp)
                    }
                }
            }
        }
    }
}

private fun LazyListScope.section(
    title: String,
    tasks: List<GenerationTask>,
    onDelete: (GenerationTask) -> Unit,
    card: @Composable (GenerationTask) -> Unit,
) {
    if (tasks.isEmpty()) return
    item { SectionLabel(title) }
    items(tasks, key = { it.id }) { task ->
        SwipeToDelete(onDelete = { onDelete(task) }) { card(task) }
    }
}

/** A row that slides left under the finger ([detectSwipe]) to show a delete button behind it. */
@Composable
private fun SwipeToDelete(onDelete: () -> Unit, content: @Composable () -> Unit) {
    val offset = remember { mutableStateOf(0f) }
    val maxOffset = with(LocalDensity.current) { 88.dp.toPx() }
    Box(Modifier.fillMaxWidth()) {
        if (swipeOffset(offset) < 0f) {
            Box(Modifier.matchParentSize(), contentAlignment = Alignment.CenterEnd) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(76.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .background(MmErrorContainer)
                        .clickable {
                            setSwipeOffset(offset, 0f)
                            onDelete()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("删除", color = MmError, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Box(
            Modifier
                .offset { IntOffset(swipeOffset(offset).roundToInt(), 0) }
                .pointerInput(maxOffset) { awaitEachGesture { detectSwipe(maxOffset, offset) } },
        ) {
            content()
        }
    }
}

@Composable
private fun TaskThumb(task: GenerationTask) {
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(MmPrimarySoft),
    ) {
        task.thumbnailUrl?.let { RemoteImage(url = it, modifier = Modifier.fillMaxSize()) }
    }
}

/** A task still being made: its stage, progress and hint; a tap opens it. */
@Composable
private fun RunningTaskCard(task: GenerationTask, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .marshmallowCard(RoundedCornerShape(32.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TaskThumb(task)
        Spacer(Modifier.size(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(task.typeLabel, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = MmOnSurface)
            Spacer(Modifier.height(5.dp))
            Text(task.displayStatus, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MmPrimary)
            Spacer(Modifier.height(6.dp))
            LinearProgressIndicator(
                progress = { task.progress / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = MmPrimaryContainer,
            )
            Spacer(Modifier.height(6.dp))
            Text(task.displayHint, fontSize = 12.sp, color = MmOnSurfaceVariant)
        }
    }
}

/** A delivered task: its images and cost; a tap opens it. */
@Composable
fun CompletedTaskCard(task: GenerationTask, onOpenTask: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .marshmallowCard(RoundedCornerShape(32.dp))
            .clickable { onOpenTask(task.id) }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TaskThumb(task)
        Spacer(Modifier.size(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(task.templateTitle.ifEmpty { task.typeLabel }, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = MmOnSurface)
            Spacer(Modifier.height(5.dp))
            Text(task.displayStatus, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MmTertiaryContainer)
            Spacer(Modifier.height(5.dp))
            Text(
                "${task.parameterSummary} · ${task.createdAt.take(16).replace("T", " ")}",
                fontSize = 12.sp,
                color = MmOnSurfaceVariant,
            )
        }
        Text("›", fontSize = 20.sp, color = MmOnSurfaceVariant)
    }
}

/** A task that stopped: why, and a retry button that shows 重试中… while [retrying]. */
@Composable
fun FailedTaskCard(task: GenerationTask, retrying: Boolean, onRetry: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .marshmallowCard(RoundedCornerShape(32.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TaskThumb(task)
        Spacer(Modifier.size(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(task.typeLabel, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = MmOnSurface)
            Spacer(Modifier.height(5.dp))
            Text(task.displayStatus, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MmError)
            Spacer(Modifier.height(5.dp))
            Text(task.errorMessage ?: task.displayHint, fontSize = 12.sp, color = MmOnSurfaceVariant)
        }
        Spacer(Modifier.size(10.dp))
        Text(
            if (retrying) "重试中…" else "重试",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            color = MmPrimary,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(MmPrimarySoft)
                .clickable(enabled = !retrying, onClick = onRetry)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}
