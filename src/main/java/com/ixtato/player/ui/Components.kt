/*
 * Builds the shared parts of the title info screens: a parser that splits quality tags out of
 * stream names, a parallax backdrop, the cast and "more like this" rows, and season chips. Each
 * row and chip tracks focus, either in remembered state set from focus events or through an
 * interaction source, and shows it as a larger scale and a white border. CastRow gives each card's
 * focus flag to TrackCastFocus and its animated scale to ScaleCastCard. MoreLikeThisRow passes one
 * list state both to its LazyRow and to wheelScrollsRow.
 */
package com.ixtato.player.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixtato.player.R
import com.ixtato.player.core.net.CastMember
import com.ixtato.player.ui.theme.Canvas
import com.ixtato.player.ui.theme.Dimens
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.SurfaceHi

/** Splits a provider stream title into its plain name and its quality tags ("FHD", "4K", "50FPS" …). */
object StreamName {
    /**
     * The match ignores case, and a tag must not touch a letter or digit on either side. So "HDTV"
     * yields nothing, "UHD" matches as UHD rather than HD, and forms such as "1080p", "H.265", "60
     * fps" and "5.1" match.
     */
    private val tag = Regex(
        """(?i)(?<![\p{L}\d])(4K|8K|UHD|FHD|HD|SD|HEVC|H\.?26[45]|\d{3,4}[pP]|\d{2,3}\s?FPS|[57]\.1)(?![\p{L}\d])""",
    )
    /**
     * Matches a bracket with only whitespace inside, such as "[ ]" or "( )", which is what remains
     * after a tag like "(FHD)" has been cut out.
     */
    private val emptyBrackets = Regex("""[\[(]\s*[\])]""")
    /**
     * Collapses any run of whitespace to a single space.
     */
    private val spaces = Regex("""\s+""")

    /**
     * Example: "News 24 [FHD] | 50 fps" gives the tags FHD and 50FPS. The tags are cut out, the
     * empty bracket and extra spaces are cleaned up, and the trailing "|" is trimmed, which leaves
     * the name "News 24".
     */
    fun parse(title: String): ParsedName {
        // Tags are upper-cased and their spaces removed before distinct, so "hd" and "HD" count
        // once; tags keep the order of their first appearance.
        val tags = tag.findAll(title).map { it.value.uppercase().replace(" ", "") }.distinct().toList()
        // Each tag is replaced by a space, not removed, so the words on either side stay apart. A
        // title made only of tags, such as "4K", falls back to the whole trimmed title, so the
        // name is never blank unless the title is.
        val clean = tag.replace(title, " ")
            .replace(emptyBrackets, " ")
            .replace(spaces, " ")
            .trim()
            .trimEnd('|', '-', ':', ' ')
            .ifBlank { title.trim() }
        return ParsedName(clean, tags)
    }
}

/**
 * The hero picture of an info screen: the backdrop (the cover until the info has [loaded] without
 * one), faded into the canvas at the bottom and left, drifting up as the page scrolls by
 * [scrollOffset] px and gone once scrolled past [height].
 */
@Composable
fun BoxWithConstraintsScope.InfoBackdrop(
    backdrop: String?,
    cover: String?,
    loaded: Boolean,
    title: String,
    height: Dp,
    scrollOffset: () -> Float,
) {
    // The backdrop wins. The cover is used only once loaded is true, and with neither available
    // nothing is drawn at all.
    val url = backdrop ?: cover.takeIf { loaded } ?: return
    // Takes the full width of the surrounding constraints, not the width of the content.
    Box(
        Modifier
            .width(maxWidth)
            .height(height)
            .graphicsLayer {
                // Reading the offset inside the layer block means a scroll redoes only the layer's
                // properties, not the composition.
                val off = scrollOffset()
                // The image moves at half the scroll speed: an offset of 200 px lifts it by 100
                // px.
                translationY = -off / 2f
                // With a height of 600 px, an offset of 300 px gives alpha 0.5, and 600 px or more
                // gives 0. A negative offset is clamped to 1.
                alpha = (1f - off / height.toPx()).coerceIn(0f, 1f)
            },
    ) {
        // The crop keeps the top-right part of the picture when it does not fit the box.
        AsyncImage(url, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alignment = Alignment.TopEnd)
        // The left edge is solid canvas, 60% canvas in the middle, and clear at the right. It is
        // drawn after the image, so it lies on top of it.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Canvas, Canvas.copy(alpha = 0.6f), Color.Transparent))))
        // The top half is untouched and the bottom half fades into solid canvas at the bottom
        // edge.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.5f to Color.Transparent, 1f to Canvas)))
    }
}

/** The "Cast" row: one round photo (or initials), name and role per member; a focused member grows. */
@Composable
fun CastRow(cast: List<CastMember>, modifier: Modifier = Modifier) {
    Column(modifier) {
        // The 44 dp start padding matches the row's content padding, so the heading lines up with
        // the first card.
        Text(
            stringResource(R.string.detail_cast),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(start = 44.dp, bottom = Spacing.sm),
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 44.dp),
            horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
        ) {
            // Items are added by count with no key, so they are identified by position. Their
            // content type comes from NoCastContentType, which yields null for every member.
            items(
                cast.size,
                contentType = CastItemContentType(
                    NoCastContentType, cast,
                ),
            ) { i ->
                val m = cast[i]
                // The flag lives in the item's own composition slot and is reset when the item
                // leaves and re-enters the lazy row.
                val focusedState = remember { mutableStateOf(false) }
                // The scale animates between 1 and 1.1 whenever the focus flag changes.
                val scaleState = animateFloatAsState(if (focusedState.value) 1.1f else 1f)
                // The focus listener is placed before focusable, so it sees this card's own focus.
                // Both lambdas are remembered per state object, so recompositions reuse the same
                // instances.
                Column(
                    Modifier
                        .width(96.dp)
                        .onFocusChanged(remember(focusedState) { TrackCastFocus(focusedState) })
                        .focusable()
                        .graphicsLayer(remember(scaleState) { ScaleCastCard(scaleState) }),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The initials are drawn first and the photo is laid over them, so the
                    // initials show while the photo loads or when there is no photo.
                    Box(
                        Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(SurfaceHi)
                            .then(if (focusedState.value) Modifier.border(2.dp, Color.White, CircleShape) else Modifier),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Takes the first letter of the first two non-empty words: "Mary  Ann
                        // Smith" gives "MA", and an empty name gives "".
                        Text(m.name.split(' ').filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1) }, color = InkDim)
                        if (!m.profile.isNullOrBlank()) AsyncImage(m.profile, m.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    Text(m.name, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                    // The role line appears only when a role is given, so cards without one are a
                    // line shorter.
                    if (m.character.isNotBlank()) {
                        Text(m.character, style = MaterialTheme.typography.labelSmall, color = InkDim, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/** A season pill: [selected] fills it with the brand accent; focus adds a white edge. */
@Composable
fun SeasonChip(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A single source serves both the clickable and the focus reading, so focus gained through the
    // clickable shows up in focused. The null indication means no ripple; focus is shown only by
    // the border and scale.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Surface(
        shape = RoundedCornerShape(Radius.pill),
        color = if (selected) LocalBrand.current.accent else SurfaceHi,
        contentColor = Ink,
        border = if (focused) BorderStroke(2.dp, Color.White) else null,
        modifier = modifier.scale(if (focused) 1.06f else 1f).clickable(source, null, onClick = onClick),
    ) {
        Text(text, Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.sm), style = MaterialTheme.typography.labelLarge)
    }
}

/** The "More like this" row of posters; OK or a click on one calls [onPick] with its id. */
@Composable
fun MoreLikeThisRow(titles: List<LookTitle>, onPick: (Long) -> Unit, modifier: Modifier = Modifier) {
    // The state is created here so the LazyRow and wheelScrollsRow act on the same list state.
    val state = rememberLazyListState()
    Column(modifier) {
        Text(
            stringResource(R.string.detail_more_like_this),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(start = 44.dp, bottom = Spacing.sm),
        )
        LazyRow(
            Modifier.wheelScrollsRow(state),
            state = state,
            contentPadding = PaddingValues(horizontal = 44.dp, vertical = Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // Ids must be unique within titles, because LazyRow rejects duplicate keys.
            items(titles, key = { it.id }) { t ->
                val source = remember { MutableInteractionSource() }
                val focused by source.collectIsFocusedAsState()
                // The width is two thirds of the poster height, giving a 2:3 poster.
                Column(Modifier.width(Dimens.posterHeight * 2 / 3)) {
                    // The scale comes before the clip and border, so the focused poster, its
                    // corners and its white edge all grow together.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(Dimens.posterHeight)
                            .scale(if (focused) 1.05f else 1f)
                            .clip(RoundedCornerShape(Radius.md))
                            .background(SurfaceHi)
                            .then(if (focused) Modifier.border(2.dp, Color.White, RoundedCornerShape(Radius.md)) else Modifier)
                            .clickable(source, null) { onPick(t.id) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The name, up to three lines, stands in for the poster underneath the
                        // image and stays visible when there is no image.
                        Text(t.name, Modifier.padding(Spacing.sm), color = InkDim, textAlign = TextAlign.Center, maxLines = 3)
                        if (!t.image.isNullOrBlank()) AsyncImage(t.image, t.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    // The caption is always shown and ellipsized to one line, even when the poster
                    // already carries the name.
                    Text(t.name, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = Spacing.xs))
                }
            }
        }
    }
}
