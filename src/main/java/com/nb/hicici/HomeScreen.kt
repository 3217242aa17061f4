/*
 * Renders the home tab from three pieces of server data: the template list, a daily template and
 * the lucky-draw status. loadHomeScreen fills them on first composition, and refreshHomeScreen
 * fills them again on pull-to-refresh through SparkleRefresh. Both helpers receive the
 * MutableState holders and write into them, so this screen only reads state and reports taps
 * through onTemplate, onKind and onLuckyDraw; the caller handles navigation. Both grids lay items
 * out two per row with equal weights. loading only gates the template section during the first
 * load.
 */
package com.nb.hicici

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Star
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.DailyTemplate
import com.nb.hicici.net.LuckyDrawStatus
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.MmAmber
import com.nb.hicici.ui.theme.MmAmberSoft
import com.nb.hicici.ui.theme.MmBackground
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimaryBright
import com.nb.hicici.ui.theme.MmPrimarySoft
import com.nb.hicici.ui.theme.MmSurfaceContainerLow
import kotlinx.coroutines.launch

/**
 * 首页：今日模板、抽卡入口、五种制作方式和模板列表，下拉刷新。
 */
@Composable
fun HomeScreen(
    session: Session,
    onTemplate: (DailyTemplate) -> Unit,
    onKind: (TaskKind) -> Unit,
    onLuckyDraw: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // These holders are passed to the load and refresh helpers, which assign them.
    val templates = remember { mutableStateOf(listOf<DailyTemplate>()) }
    val template = remember { mutableStateOf<DailyTemplate?>(null) }
    val luckyDraw = remember { mutableStateOf<LuckyDrawStatus?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    // Only the first load sets this. Refreshes use refreshing instead, so the list stays visible
    // while it reloads.
    var loading by remember { mutableStateOf(true) }

    // Runs once. loading turns false only after the helper returns.
    LaunchedEffect(Unit) {
        loadHomeScreen(session, templates, template, luckyDraw)
        loading = false
    }

    SparkleRefresh(
        refreshing = refreshing.value,
        onRefresh = { scope.launch { refreshHomeScreen(refreshing, session, templates, template, luckyDraw) } },
        modifier = Modifier
            .fillMaxSize()
            .background(MmBackground),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 20.dp, bottom = 40.dp),
        ) {
            // The nickname is empty while user is null, which leaves only the greeting.
            Text("嗨，${session.user?.nickname.orEmpty()}", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = MmOnSurface)
            Spacer(Modifier.height(6.dp))
            Text("今天想做什么表情？", fontSize = 14.sp, color = MmOnSurfaceVariant)
            Spacer(Modifier.height(20.dp))

            // The daily card appears only once a daily template has been loaded.
            template.value?.let { daily ->
                DailyTemplateCard(daily) { onTemplate(daily) }
                Spacer(Modifier.height(16.dp))
            }

            // Always shown. A null status still gets a headline from luckyDrawHeadline.
            LuckyDrawEntry(luckyDraw.value, onLuckyDraw)
            Spacer(Modifier.height(24.dp))

            SectionLabel("开始制作")
            Spacer(Modifier.height(12.dp))
            // chunked(2) builds rows of two; five entries, for example, would give rows of 2, 2
            // and 1.
            TaskKind.entries.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { kind ->
                        KindCard(kind, Modifier.weight(1f)) { onKind(kind) }
                    }
                    // An odd last row keeps its card at half width.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.height(12.dp))
            }

            Spacer(Modifier.height(12.dp))
            SectionLabel("模板")
            Spacer(Modifier.height(12.dp))
            // Loading is checked before emptiness, so the empty message does not show before the
            // first load finishes.
            when {
                loading -> InlineLoading("正在读取模板")
                templates.value.isEmpty() -> Text("暂时还没有模板", fontSize = 13.sp, color = MmOnSurfaceVariant)
                else -> templates.value.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { item ->
                            TemplateCard(item, Modifier.weight(1f)) { onTemplate(item) }
                        }
                        // Same half-width filler as in the kind grid.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}

/** 今日模板：大图预览，标题、类型与价格。 */
@Composable
private fun DailyTemplateCard(template: DailyTemplate, onClick: () -> Unit) {
    val shape = RoundedCornerShape(32.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .marshmallowCard(shape)
            .clip(shape)
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Text("今日模板", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MmPrimaryBright)
        Spacer(Modifier.height(10.dp))
        RemoteImage(
            url = template.previewUrl,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(template.coverAspect.takeIf { it > 0 }?.toFloat() ?: 1f)
                .clip(RoundedCornerShape(24.dp))
                .background(MmSurfaceContainerLow),
        )
        Spacer(Modifier.height(12.dp))
        Text(template.title, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = MmOnSurface)
        if (template.subtitle.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(template.subtitle, fontSize = 13.sp, color = MmOnSurfaceVariant)
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TypeTag(template.typeLabel)
            Spacer(Modifier.weight(1f))
            Text("${template.cost} 豆", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = MmPrimary)
        }
    }
}

/** 抽卡入口：今日状态一句话，点进抽卡页。 */
@Composable
private fun LuckyDrawEntry(status: LuckyDrawStatus?, onClick: () -> Unit) {
    val shape = RoundedCornerShape(32.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .marshmallowCard(shape)
            .clip(shape)
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(MmAmberSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(22.dp), tint = MmAmber)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text("免费抽卡", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = MmOnSurface)
            Spacer(Modifier.height(4.dp))
            // Turns the status, null before it loads, into a single line.
            Text(luckyDrawHeadline(status), fontSize = 12.sp, color = MmOnSurfaceVariant)
        }
        Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null, tint = MmOnSurfaceVariant)
    }
}

/** 一种制作方式的入口。 */
@Composable
private fun KindCard(kind: TaskKind, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(28.dp)
    Column(
        modifier = modifier
            .marshmallowCard(shape)
            .clip(shape)
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(50))
                .background(MmPrimarySoft),
            contentAlignment = Alignment.Center,
        ) {
            SparkleIcon(16)
        }
        Spacer(Modifier.height(10.dp))
        // Both texts are limited to one line with an ellipsis, so a long title cannot make the
        // card taller.
        Text(kind.title, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MmOnSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        Text(kind.submitTitle, fontSize = 12.sp, color = MmOnSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 模板列表的一格：列表图按封面比例显示。 */
@Composable
private fun TemplateCard(template: DailyTemplate, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier = modifier
            .marshmallowCard(shape)
            .clip(shape)
            .background(Color.White)
            .clickable(onClick = onClick),
    ) {
        // This image has no clip of its own. The Column's clip rounds its top corners.
        RemoteImage(
            url = template.listImageUrl,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(template.coverAspect.takeIf { it > 0 }?.toFloat() ?: 1f)
                .background(MmSurfaceContainerLow),
        )
        Column(modifier = Modifier.padding(12.dp)) {
            Text(template.title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = MmOnSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long tag shrink and ellipsize before the price,
                // while a short tag is not stretched.
                TypeTag(template.typeLabel, Modifier.weight(1f, fill = false))
                Spacer(Modifier.width(6.dp))
                Text("${template.cost} 豆", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MmPrimary)
            }
        }
    }
}

/**
 * A pill-shaped label. clip comes before background so the fill is rounded, and padding comes
 * after it so the fill covers the padding.
 */
@Composable
private fun TypeTag(label: String, modifier: Modifier = Modifier) {
    Text(
        label,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        color = MmPrimaryBright,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(MmPrimarySoft)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
