/*
 * Shows a pull-to-refresh screen where the user picks a bean package and sees recent ledger
 * entries. TopUpScreen keeps loading, error, catalog, ledger and selection in remembered state.
 * reload refreshes the session, fetches the catalog and ledger with its token, and writes the
 * results back into that state, which decides which LazyColumn items appear. The first load runs
 * once through LaunchedEffect, and later loads run through onRefresh on the composition's
 * coroutine scope. PackageCard and LedgerRow draw single tiles and rows, and tintAt picks an icon
 * color from a package's position.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.CreditEntry
import com.nb.hicici.net.CreditPackage
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.*
import kotlinx.coroutines.launch

@Composable
fun TopUpScreen(session: Session) {
    // Starts true so the spinner shows before the first reload finishes; reload sets it false on
    // success, on failure and when there is no token, and nothing sets it true again.
    var loading by remember { mutableStateOf(true) }
    // Holds the message of the last failed reload; a successful reload clears it.
    var error by remember { mutableStateOf<String?>(null) }
    var packages by remember { mutableStateOf(listOf<CreditPackage>()) }
    var rate by remember { mutableStateOf("") }
    var ledger by remember { mutableStateOf(listOf<CreditEntry>()) }
    // Survives reloads, so the user's choice is kept while that package id still exists in the
    // catalog.
    var selectedId by remember { mutableStateOf<String?>(null) }
    var showNotice by remember { mutableStateOf(false) }
    // True only during a user-started refresh; the first load leaves it false.
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The session is refreshed before its token is read. Packages and rate are assigned before the
    // ledger call, so if the ledger call throws, the new catalog stays on screen next to the error
    // and the old ledger.
    suspend fun reload() {
        session.refresh()
        // With no token, reload returns early with loading cleared, leaving packages, ledger and
        // error as they were.
        val tk = session.token ?: run { loading = false; return }
        try {
            val catalog = ApiClient.creditPackages(tk)
            packages = catalog.packages
            rate = catalog.rate
            ledger = ApiClient.ledger(tk)
            // 默认选中第二档(index 1), 否则第一档
            if (selectedId == null || packages.none { it.id == selectedId }) {
                // For example, packages [a, b, c] with no selection gives b, a single package [a]
                // gives a because getOrNull(1) is null, and an empty list sets selectedId back to
                // null.
                selectedId = packages.getOrNull(1)?.id ?: packages.firstOrNull()?.id
            }
            error = null
        } catch (e: Throwable) {
            // A Throwable without a message falls back to the generic read-failed text.
            error = e.message ?: "读取失败"
        }
        loading = false
    }
    // The Unit key runs the first load once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // The flag is set before launching so the indicator appears at once, and it is cleared after
    // reload returns.
    fun onRefresh() { refreshing = true; scope.launch { reload(); refreshing = false } }

    // The whole list is the content of SparkleRefresh, which receives the refreshing flag and
    // onRefresh.
    SparkleRefresh(refreshing = refreshing, onRefresh = ::onRefresh,
        modifier = Modifier.fillMaxSize()) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item {
            MmCard {
                Column(Modifier.padding(22.dp)) {
                    Text("积分兑换咖啡豆", color = MmOnSurfaceVariant, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold)
                    Text("选择您想要的咖啡豆档位",
                        fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = MmOnSurface)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "咖啡豆用于购买午饭盒子加入拼饭；兑换后自动加入您的账户",
                        color = MmOnSurfaceVariant, fontSize = 13.sp
                    )
                }
            }
        }
        // Only the first load shows this spinner, because a pull refresh leaves loading false.
        if (loading) item {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MmPrimary, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
            }
        }
        // The error line appears above any packages and ledger that are already loaded, so stale
        // data stays visible.
        error?.let { e -> item {
            Text(e, color = MmError, fontSize = 13.sp, modifier = Modifier.fillMaxWidth())
        } }

        if (packages.isNotEmpty()) {
            item {
                // Every package sits in one Row, and weight(1f) splits the width equally among
                // them.
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.fillMaxWidth()) {
                    packages.forEachIndexed { i, cp ->
                        Box(Modifier.weight(1f)) {
                            // Clicking sets selectedId, which recomposes every card so only the
                            // matching one draws as selected.
                            PackageCard(cp, tintAt(i), cp.id == selectedId, { selectedId = cp.id })
                        }
                    }
                }
            }
        }

        if (rate.isNotBlank()) item {
            Text(rate, color = MmOutline, fontSize = 12.sp, modifier = Modifier.fillMaxWidth())
        }

        item {
            // The button only opens the notice dialog.
            MmGradientButton("现在兑换", onClick = { showNotice = true })
        }

        item {
            MmCard(soft = true) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("如何使用", fontWeight = FontWeight.Bold, color = MmOnSurface)
                    Text("1. 选择并兑换咖啡豆档位", color = MmOnSurfaceVariant, fontSize = 12.sp)
                    Text("2. 购买午饭盒子投入一份商家得 1 豆，并加入拼饭", color = MmOnSurfaceVariant, fontSize = 12.sp)
                    Text("3. 拼满/截止后商家自动制作发货，附收货码领取", color = MmOnSurfaceVariant, fontSize = 12.sp)
                    Text("4. 豆 ≤ 0 时在「下单」页用金额购买盒子", color = MmOnSurfaceVariant, fontSize = 12.sp)
                }
            }
        }

        // The heading and the rows are added only when the ledger has entries; the row index is
        // ignored.
        if (ledger.isNotEmpty()) {
            item { Text("近期记录", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                color = MmOnSurface, modifier = Modifier.padding(top = 4.dp)) }
            itemsIndexed(ledger) { _, entry -> LedgerRow(entry) }
        }
    }
    }

    // The dialog is declared outside SparkleRefresh, so it overlays the list; both dismissing it
    // and confirming it clear showNotice.
    if (showNotice) {
        AlertDialog(
            onDismissRequest = { showNotice = false },
            title = { Text("兑换即将开放") },
            text = { Text("咖啡豆兑换服务将在后续版本上线，敬请期待。") },
            confirmButton = { TextButton(onClick = { showNotice = false }) { Text("知道了") } },
        )
    }
}

// ---------- 子组件 ----------

@Composable
private fun PackageCard(
    cp: CreditPackage,
    iconTint: Color,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(22.dp)
    val bg = if (selected) MmPrimaryContainer else MmSurfaceContainer
    val border = if (selected) Modifier.border(2.dp, MmPrimary, shape) else Modifier
    // The clip comes before the background so the fill follows the rounded shape. The border is
    // drawn over the fill, the click ripple is bounded by the clip, and the final padding sits
    // inside the clickable area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .marshmallowCard(shape)
            .clip(shape)
            .background(bg)
            .then(border)
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When selected, the icon uses the container's on-color instead of its positional tint.
        Icon(Icons.Filled.Star, null,
            tint = if (selected) MmOnPrimaryContainer else iconTint,
            modifier = Modifier.size(28.dp))
        Spacer(Modifier.height(8.dp))
        Text("${cp.beans}豆",
            color = if (selected) MmOnPrimaryContainer else MmOnSurface,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            fontSize = 16.sp)
        Spacer(Modifier.height(8.dp))
        Text("¥${cp.price}",
            color = if (selected) MmOnPrimaryContainer else MmOnSurfaceVariant,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(CircleShape).background(
                    if (selected) MmPrimaryFixedDim else MmSurfaceVariant
                ).padding(horizontal = 10.dp, vertical = 4.dp))
    }
}

@Composable
private fun LedgerRow(entry: CreditEntry) {
    // A delta of zero counts as outgoing, so it gets the cart icon, error color and no plus sign.
    val income = entry.delta > 0
    val shape = RoundedCornerShape(20.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .marshmallowCard(shape)
            .clip(shape)
            .background(Color.White)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (income) MmPrimarySoft else MmRoseSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (income) Icons.Filled.Add else Icons.Filled.ShoppingCart, null,
                tint = if (income) MmPrimary else MmRose,
                modifier = Modifier.size(16.dp)
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.reason, fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                color = MmOnSurface, maxLines = 1)
            // Keeps the first 16 characters, which is the date plus hours and minutes for an
            // ISO-8601 style value, and turns the T separator into a space; shorter strings are
            // kept whole.
            Text(entry.at.take(16).replace('T', ' '),
                color = MmOnSurfaceVariant, fontSize = 11.sp)
        }
        // A negative delta already carries its minus sign from toString, so only a positive one
        // needs the added plus.
        Text(
            text = if (income) "+${entry.delta}" else "${entry.delta}",
            color = if (income) MmTertiaryContainer else MmError,
            fontWeight = FontWeight.Bold, fontSize = 15.sp,
        )
    }
}

/**
 * Reverses the digits, cuts them into groups of three, joins with commas and reverses back:
 * 1234567 becomes "7654321", then "765,432,1", then "1,234,567".
 */
private fun formatBeans(n: Int): String =
    n.toString().reversed().chunked(3).joinToString(",").reversed()

/**
 * Colors cycle by index modulo 3: index 0 gets secondary, 1 gets primary, 2 gets tertiary, and 3
 * wraps back to secondary.
 */
private fun tintAt(index: Int): Color =
    listOf(MmSecondaryContainer, MmPrimaryContainer, MmTertiaryContainer)[index % 3]
