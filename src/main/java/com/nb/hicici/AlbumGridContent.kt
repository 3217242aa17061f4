/*
 * Shows the albums held in shared state as a two-column lazy grid, or a scrollable placeholder
 * message when none are loaded. The grid starts with a full-width total-count header. It then has
 * one cell per album, keyed by id. It ends with a full-width loading row while fewer albums are
 * loaded than the total reports. Each cell gets the same state holders, so it can read and change
 * the list, count, selection and management mode that this grid also reads.
 */
package com.nb.hicici

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.nb.hicici.net.Album
import com.nb.hicici.net.Session

class AlbumGridContent(
    private val session: Session,
    private val onOpenAlbum: (Album) -> Unit,
    private val albums: MutableState<List<Album>>,
    private val managing: MutableState<Boolean>,
    private val total: MutableState<Int>,
    private val loadingMore: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke() {
        if (albums.value.isEmpty()) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) { PageMessage(Icons.Filled.Star, "还没有专辑", "回到表情页新建一个吧") }
        } else {
            // Bottom padding rises from 32dp to 120dp while managing is true, leaving extra room
            // below the last row.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = 20.dp,
                    end = 16.dp,
                    bottom = if (managing.value) 120.dp else 32.dp
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item(key = "count", span = { GridItemSpan(maxLineSpan) }) { TotalCountHeader(total) }
                // Keyed by album id so cells keep their identity when albums are removed; each
                // cell gets the whole list plus its index rather than the item itself.
                itemsIndexed(items = albums.value, key = { _, it -> it.id }) { index, _ ->
                    AlbumGridItem(albums.value, index, session, onOpenAlbum, albums, loadingMore, total, managing, selected)
                }
                // Example: with 20 loaded and a total of 35, the loading row shows; it disappears
                // once size reaches the total or the total drops to the size.
                if (albums.value.size < total.value) item(
                    key = "loadingMore",
                    span = { GridItemSpan(maxLineSpan) }) { LoadingMoreIndicator() }
            }
        }
    }
}

@Composable
private fun LoadingMoreIndicator() { InlineLoading("正在加载更多") }
