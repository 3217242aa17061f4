package com.nb.hicici

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nb.hicici.net.Album
import com.nb.hicici.net.ArtworkItem

/** 顶部专辑区：标题 + 横滑相框（第 0 格是「＋ 新建」卡）+ 全部表情标题。 */
internal class AlbumsSection(
    private val onOpenAlbumList: () -> Unit,
    private val albumScroll: ScrollState,
    private val artworkTotal: Int,
    private val artworks: List<ArtworkItem>,
    private val onNewAlbum: () -> Unit,
    private val albums: List<Album>,
    private val onOpenAlbum: (Album) -> Unit,
) {
    @Composable
    operator fun invoke(gridScope: LazyGridItemScope) {
        with(gridScope) {
            Column {
                SectionRow("我的专辑", "查看全部", topPadding = 0.dp, onClick = onOpenAlbumList)

                // The scroll state comes from the caller, so the row keeps its position across
                // recompositions of this section.
                Row(
                    Modifier
                        .horizontalScroll(albumScroll)
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The new-album card is always first, so it shows even when albums is empty
                    // and album cards start at the second slot.
                    NewAlbumCard(onNewAlbum)
                    albums.forEach { album -> AlbumCard(album) { onOpenAlbum(album) } }
                }

                Spacer(Modifier.height(28.dp))
                // The count uses artworkTotal rather than artworks.size, so it can differ from the
                // number of items loaded so far.
                SectionRow("全部表情", "$artworkTotal 个表情", false, 0.dp)
                // This checks the loaded artworks, not artworkTotal, so the hint follows what is
                // actually in the list.
                if (artworks.isEmpty()) {
                    EmptyHint("还没有已完成的表情")
                }
            }
        }
    }
}
