/*
 * Renders one album card in a lazy grid and, when that card shows the last album loaded so far,
 * asks loadMore for the next page. A tap on the card does one of two things. In managing mode it
 * adds or removes the album's id in the shared selected set. Otherwise it opens the album.
 */
package com.nb.hicici

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.nb.hicici.net.Album
import com.nb.hicici.net.Session

@Composable
fun LazyGridItemScope.AlbumGridItem(
    items: List<Album>,
    index: Int,
    session: Session,
    onOpenAlbum: (Album) -> Unit,
    albums: MutableState<List<Album>>,
    loadingMore: MutableState<Boolean>,
    total: MutableState<Int>,
    managing: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
) {
    val album = items[index]
    // 显示到最后一个专辑时加载下一页
    if (album.id == albums.value.lastOrNull()?.id) {
        // Keyed on the list size, so this card starts a new load whenever the size changes while
        // it is still the last album.
        LaunchedEffect(albums.value.size) {
            loadMore(session, loadingMore, albums, total)
        }
    }
    AlbumGridCard(
        album = album,
        managing = managing.value,
        selected = selected.value.contains(album.id),
        onClick = {
            if (managing.value) {
                // The new set is assigned rather than changed in place, so the state sees a new
                // value and recomposes.
                selected.value = if (selected.value.contains(album.id)) {
                    selected.value - album.id
                } else {
                    selected.value + album.id
                }
            } else {
                onOpenAlbum(album)
            }
        },
    )
}
