/*
 * Shared Compose visuals for loading states and page chrome: a shimmer modifier, a remote image
 * with an icon fallback, a hand-built four-point sparkle shape, and header, message and loading
 * layouts built on them. sparklePath builds one star outline, drawSparkles places the fixed
 * SPARKLE_STARS cluster around a canvas centre, and SparkleMark animates that cluster with one
 * reversing 0..1 value while SparkleIcon draws it still. SparkleRefresh replaces the
 * pull-to-refresh indicator, showing the static icon while the user pulls and the animated mark
 * while refreshing.
 */
package com.nb.hicici

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star as StarIcon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.decode.BitmapFactoryDecoder
import coil.request.ImageRequest
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimaryBright
import com.nb.hicici.ui.theme.MmPrimaryContainer
import com.nb.hicici.ui.theme.MmSurfaceContainer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** 封面图片淡入时长（毫秒）。 */
private const val FADE_IN_MILLIS = 280

/**
 * Each entry holds an offset, which drawSparkles multiplies by the cluster size, and a scale,
 * which it multiplies by half that size to get the star radius; the three stars are drawn in list
 * order.
 */
private val SPARKLE_STARS = listOf(
    Star(0.67f, -0.125f, 0f),
    Star(0.33f, 0.292f, -0.292f),
    Star(0.33f, 0.292f, 0.292f),
)

/** 底色上循环扫过的白色微光。 */
@Composable
fun Modifier.shimmer(): Modifier {
    // Remembering the transition keeps the sweep running across recompositions rather than
    // restarting it.
    val transition = rememberInfiniteTransition(label = "shimmer")
    // The phase runs from -1 to 1 in 1150 ms, then jumps back to -1.
    val phase by transition.animateFloat(
        initialValue = -1f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1150), RepeatMode.Restart),
        label = "phase",
    )
    // The background is painted beneath the content, and the band is drawn after drawContent, so
    // the shine sits on top of whatever the content draws.
    return this
        .background(MmSurfaceContainer)
        .drawWithContent {
            drawContent()
            val bandW = size.width * 0.6f
            // The band's left edge sits at phase × 1.6 × width. For width 100 the edge moves from
            // -160 to 160 with a band 60 wide, so it crosses the box only while phase is between
            // -0.375 and 0.625 and is off-screen for the rest of the cycle.
            val start = phase * size.width * 1.6f
            // With no size given, the rect fills the whole area; outside start..end the clamped
            // gradient keeps its transparent end colours, so only the band is lit.
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.65f),
                        Color.Transparent,
                    ),
                    start = Offset(start, 0f),
                    end = Offset(start + bandW, 0f),
                ),
            )
        }
}

/**
 * 封面图标占位：居中、主色低透明，形状由调用方 [modifier] 决定。
 */
@Composable
private fun IconPlaceholder(
    vector: ImageVector,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier supplies size and shape, and the background is applied after it.
    Box(
        modifier = modifier.background(MmSurfaceContainer),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            vector,
            contentDescription = null,
            tint = MmPrimaryBright.copy(alpha = 0.45f),
        )
    }
}

/**
 * 远程图片：地址为空时显示图标占位，加载成功后淡入图片。
 */
@Composable
fun RemoteImage(
    url: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    useDefaultDecoder: Boolean = true,
    decodeSize: Int? = null,
) {
    // A null or whitespace-only url never builds a request. The placeholder gets the same
    // modifier, so the slot keeps its size.
    if (url.isNullOrBlank()) {
        IconPlaceholder(Icons.Filled.StarIcon, modifier)
        return
    }
    val context = LocalContext.current
    val request = ImageRequest.Builder(context)
        .data(url)
        .crossfade(FADE_IN_MILLIS)
        .apply {
            // Turning off the default decoder forces Coil's BitmapFactory-based decoder for this
            // request.
            if (!useDefaultDecoder) decoderFactory(BitmapFactoryDecoder.Factory())
            // A single Int sets both the target width and height in pixels; null leaves the size
            // to Coil's normal resolution.
            if (decodeSize != null) size(decodeSize)
        }
        .build()
    // The loading and error slots are empty, so only the modifier's area shows until success, and
    // contentPadding applies only to the loaded image.
    SubcomposeAsyncImage(
        model = request,
        contentDescription = null,
        contentScale = contentScale,
        modifier = modifier,
        loading = {},
        error = {},
        success = {
            SubcomposeAsyncImageContent(Modifier.fillMaxSize().padding(contentPadding))
        },
    )
}

/**
 * Places eight points at 45° steps from the rotation angle. Even indices lie on the outer radius
 * and odd ones on 0.3 × radius, and the odd points serve as quadratic control points, so each edge
 * bows toward the centre. For radius 10, rotation 0 and the origin as centre, the path starts at
 * (10,0) and curves through control (2.12,2.12) to (0,10).
 */
fun sparklePath(center: Offset, radius: Float, rotationDegrees: Float): Path {
    val inner = radius * 0.3f
    val rot = Math.toRadians(rotationDegrees.toDouble())
    val path = Path()
    fun pt(i: Int, r: Float) = Offset(
        center.x + (r * cos(rot + i * PI / 4)).toFloat(),
        center.y + (r * sin(rot + i * PI / 4)).toFloat(),
    )
    val first = pt(0, radius)
    path.moveTo(first.x, first.y)
    // p from 1 to 4 uses indices 1 to 8, and index 8 lands on the same angle as index 0, so the
    // fourth curve returns to the start before close().
    for (p in 1..4) {
        val midPt = pt(p * 2 - 1, inner)
        val nextPt = pt(p * 2, radius)
        path.quadraticTo(midPt.x, midPt.y, nextPt.x, nextPt.y)
    }
    path.close()
    return path
}

/**
 * The parameter size shadows DrawScope.size; the cluster is centred on the canvas's center.
 */
private fun DrawScope.drawSparkles(size: Float, color: Color) {
    // Every star is centred at the canvas centre plus its offset × size, with radius size × 0.5 ×
    // scale and no rotation.
    for (s in SPARKLE_STARS) {
        drawPath(
            path = sparklePath(
                center + Offset(s.dx * size, s.dy * size),
                size * 0.5f * s.scale, 0f
            ),
            color = color,
        )
    }
}

/**
 * The canvas is 1.6 × sizeDp, and drawSparkles receives the same 1.6 × size in pixels, so the star
 * offsets stay proportional to the canvas.
 */
@Composable
fun SparkleMark(sizeDp: Int = 34) {
    val infiniteTransition = rememberInfiniteTransition(label = "sparkle")

    // 单一进度值同时驱动缩放、旋转与透明度
    val twinkle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "twinkle"
    )
    Canvas(
        modifier = Modifier
            .size((sizeDp * 1.6f).dp)
            .graphicsLayer {
                // As twinkle goes from 0 to 1, scale goes 0.8→1.2, rotation 0→15° and alpha
                // 0.4→1.0. The Reverse repeat swings them back. Reading twinkle inside the layer
                // block updates the layer without recomposing the Canvas.
                val scale = twinkle * 0.4f + 0.8f
                scaleX = scale
                scaleY = scale
                rotationZ = twinkle * 15f
                alpha = twinkle * 0.6f + 0.4f
            },
    ) {
        drawSparkles(sizeDp.dp.toPx() * 1.6f, MmPrimaryBright)
    }
}

/** 静态闪闪图标。 */
@Composable
fun SparkleIcon(sizeDp: Int = 18, color: Color = MmPrimaryContainer) {
    // Sized like SparkleMark, but with no layer animation.
    Canvas(modifier = Modifier.size((sizeDp * 1.6f).dp)) {
        drawSparkles(sizeDp.dp.toPx() * 1.6f, color)
    }
}

/** 页面级加载占位：居中的闪闪动画加文案。 */
@Composable
fun PageLoading(label: String = "加载中") {
    // Fills all available space and centres the mark and label vertically.
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SparkleMark()
        Spacer(Modifier.height(12.dp))
        Text(
            text = label,
            color = MmOnSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** 内联（非全屏）加载占位：样式同 [PageLoading] 但不占满整屏。 */
@Composable
fun InlineLoading(label: String = "加载中") {
    // Fills only the width, with 32 dp vertical padding, and stacks from the top with a smaller 28
    // dp mark.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SparkleMark(28)
        Spacer(Modifier.height(10.dp))
        Text(
            text = label,
            color = MmOnSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * 页面顶部栏外壳：半透明白底、状态栏留白、固定高度与水平内边距。
 */
@Composable
fun PageHeader(content: @Composable RowScope.() -> Unit) {
    // The background comes before statusBarsPadding, so the tint reaches under the status bar. The
    // 44 dp height applies inside the inset, giving a total of inset + 44 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.4f))
            .statusBarsPadding()
            .height(44.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

/** 标准页面标题（主色加粗）。 */
@Composable
fun PageHeaderTitle(text: String) {
    Text(
        text = text,
        color = MmPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * 通用页面提示：图标 + 标题 + 可选副文案，水平铺满、垂直上方靠齐。
 */
@Composable
fun PageMessage(
    icon: ImageVector,
    title: String,
    subtitle: String = "",
    tint: Color = MmOnSurfaceVariant,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = tint)
        Spacer(Modifier.height(10.dp))
        Text(
            text = title,
            color = MmOnSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // An empty subtitle drops both the spacer and the text, so the title sits last with no
        // trailing gap.
        if (subtitle.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = subtitle,
                color = MmOnSurfaceVariant,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * 闪闪下拉刷新：复用 [PullToRefreshBox]，把默认指示器换成闪闪图标。
 * 下拉时图标随距离下移并缩放，刷新中显示闪闪动画。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SparkleRefresh(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The same state object is read by the indicator to follow the pull distance.
    val state = rememberPullToRefreshState()
    // The indicator moves down by 150 px × distanceFraction and shows once the fraction passes
    // 0.02 or while refreshing, so a barely started pull draws nothing. pullY is not clamped,
    // while the scale, rotation and alpha values are.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        state = state,
        modifier = modifier,
        indicator = {
            val f = state.distanceFraction
            val pullY = 150f * f
            if (f > 0.02f || refreshing) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .graphicsLayer {
                            // 随下拉距离下移
                            translationY = pullY
                            // 刷新中：交由 SparkleMark 自身动画，不再覆写
                            if (!refreshing) {
                                // 拉取中：随下拉距离缩放、旋转与渐显
                                val s = f.coerceIn(0f, 1f)
                                // For a half pull (f = 0.5), scale is 1.0, rotation 7.5° and alpha
                                // 0.7. At a full pull (f ≥ 1) these reach 1.2, 15° and 1.0,
                                // matching SparkleMark's peak.
                                scaleX = 0.8f + 0.4f * s
                                scaleY = 0.8f + 0.4f * s
                                rotationZ = 15f * s
                                alpha = 0.4f + 0.6f * s
                            }
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Both marks use a 32 dp canvas (20 × 1.6), so swapping them when refreshing
                    // starts keeps the indicator's size.
                    if (refreshing) SparkleMark(20) else SparkleIcon(20, MmPrimaryBright)
                }
            }
        },
    ) {
        content()
    }
}
