/*
 * Builds the header block of the artwork grid as a single grid item. It shows an albums title row
 * that links to the full list, then a sideways-scrolling row that starts with a new-album card
 * followed by one card per album, then the all-artworks title with its total. The caller supplies
 * all data and callbacks, and the section keeps no state of its own. albumScroll is passed in, so
 * the caller owns the row's scroll offset across recompositions. The artwork list is read only to
 * decide whether to show the empty hint.
 */
package com.nb.hicici

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.Album
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.ArtworkItem
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimarySoft
import com.nb.hicici.ui.theme.MmSurfaceContainerLow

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
    /**
     * Draws the whole section inside one lazy grid cell, so the albums row scrolls sideways
     * independently of the grid's vertical scroll.
     */
    @Composable
    operator fun invoke(gridScope: LazyGridItemScope) {
        with(gridScope) {
            Column {
                SectionRow("我的专辑", "查看全部", topPadding = 0.dp, onClick = onOpenAlbumList)

                // Cards are spaced 16dp apart and aligned to the top, so the new-album card, which
                // has no labels under it, lines up with the album images instead of being centred
                // against image plus text.
                Row(
                    Modifier
                        .horizontalScroll(albumScroll)
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The new-album card always comes first, so with zero albums the row still
                    // shows this one card.
                    NewAlbumCard(onNewAlbum)
                    // Each card captures its own album for the tap callback, and cards follow the
                    // order of the albums list as given.
                    albums.forEach { album -> AlbumCard(album) { onOpenAlbum(album) } }
                }

                Spacer(Modifier.height(28.dp))
                // With link false the total is grey and not clickable. artworkTotal is shown as
                // given and is not derived from artworks.size, so 120 total with 40 loaded reads
                // "120 个表情".
                SectionRow("全部表情", "$artworkTotal 个表情", false, 0.dp)
                // Only the hint is drawn here; the artwork cells themselves are not part of this
                // section.
                if (artworks.isEmpty()) {
                    EmptyHint("还没有已完成的表情")
                }
            }
        }
    }
}

/** 区块标题行：左侧标题，右侧 [trailing]；[link] 为真时右侧是主色的可点链接。 */
@Composable
private fun SectionRow(title: String, trailing: String, link: Boolean = true, topPadding: Dp, onClick: () -> Unit = {}) {
    // topPadding lets a row sit flush at 0dp, while the bottom gap is fixed at 10dp.
    Row(
        Modifier.fillMaxWidth().padding(top = topPadding, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = MmOnSurface, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // The weighted spacer takes all remaining width and pushes the trailing text to the right
        // edge.
        Spacer(Modifier.weight(1f))
        // When link is false, onClick is never attached, so the default empty lambda has no
        // effect.
        Text(
            trailing,
            modifier = if (link) Modifier.clickable(onClick = onClick) else Modifier,
            color = if (link) MmPrimary else MmOnSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** 「＋ 新建」卡：与专辑卡同尺寸，点按打开新建专辑对话框。 */
@Composable
private fun NewAlbumCard(onNewAlbum: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    // The fixed 96dp width matches AlbumCard, so spacing in the row stays even.
    Column(Modifier.width(96.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // marshmallowCard comes before clip, so the shape does not cut it. clickable comes after
        // clip, so the press ripple stays inside the rounded corners. Only this 96dp box is
        // tappable.
        Box(
            Modifier.size(96.dp).marshmallowCard(shape).clip(shape).background(MmPrimarySoft).clickable(onClick = onNewAlbum),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("＋", color = MmPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text("新建", color = MmPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** 专辑卡：第一项作封面，下方专辑名与项目数。 */
@Composable
private fun AlbumCard(album: Album, onClick: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    // The cover is the first item's path passed through ApiClient.absolute. An album with no items
    // gives null, which is handed to RemoteImage as is.
    val cover = album.items.firstOrNull()?.let { item -> ApiClient.absolute(item.path) }
    // The whole column, image and labels together, is the tap target.
    Column(Modifier.width(96.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.Start) {
        Box(Modifier.size(96.dp).marshmallowCard(shape).clip(shape).background(Color.White)) {
            // Fit and 6dp padding are passed to RemoteImage, over a box filled with
            // MmSurfaceContainerLow.
            RemoteImage(cover, Modifier.fillMaxSize().background(MmSurfaceContainerLow), ContentScale.Fit, PaddingValues(6.dp))
        }
        Spacer(Modifier.height(8.dp))
        // maxLines 1 keeps a long name from making this card taller than its neighbours.
        Text(album.name, color = MmOnSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        // The count comes from itemCount, not from items.size.
        Text("${album.itemCount} 个项目", color = MmOnSurfaceVariant, fontSize = 10.sp)
    }
}

/** 列表为空时的一行提示。 */
@Composable
private fun EmptyHint(text: String) {
    // Full width with centred text places the hint in the middle of the grid cell.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = MmOnSurfaceVariant,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}
