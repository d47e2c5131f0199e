/*
 * Draws a sports event card. The size and frame modifiers give the card the grid cell's width, a
 * fixed height and a rounded face whose edge turns white and thicker on focus. SportsText picks
 * the message for an empty tab. SportsCardContent lays out the header, then either the teams or
 * the title, then the channel. Start times arrive in epoch seconds and are multiplied by 1000
 * before they reach Clock, and SportsFilter decides both whether a start is today and what key a
 * followed team has.
 */
package com.ixtato.player.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixtato.player.R
import com.ixtato.player.core.net.SportEvent
import com.ixtato.player.core.net.SportKind
import com.ixtato.player.core.net.SportLeague
import com.ixtato.player.core.net.SportStatus
import com.ixtato.player.core.net.SportTeam
import com.ixtato.player.data.SportsFilter
import com.ixtato.player.data.SportsTab
import com.ixtato.player.ui.theme.Dimens
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import java.time.ZoneId

/** A sports card: the grid cell's width at [height]. */
fun Modifier.sportsCardSize(height: Dp): Modifier = fillMaxWidth().height(height)

/** The card's rounded face on [surface], edged with [line], or white while [focused]. */
fun Modifier.sportsCardFrame(focused: Boolean, surface: Color, line: Color): Modifier {
    // One shape serves both the clip and the border, so the edge follows the rounded corners.
    val shape = RoundedCornerShape(Radius.md)
    // The clip comes before the background, so the fill is rounded too. Focus gives a 2 dp white
    // edge; otherwise the edge is 1 dp in line.
    return clip(shape).background(surface).border(if (focused) 2.dp else 1.dp, if (focused) Color.White else line, shape)
}

/** Texts of the Sports tab. */
object SportsText {
    /** What an empty [tab] says; [fallback] when that text is blank. */
    fun empty(ctx: Context, tab: SportsTab, fallback: String): String = ctx.getString(
        when (tab) {
            // The when is an argument expression over SportsTab, so every tab must map to a
            // message. A blank resource text falls back to the fallback string.
            SportsTab.LIVE -> R.string.sports_empty_live
            SportsTab.TODAY -> R.string.sports_empty_today
            SportsTab.TOMORROW -> R.string.sports_empty_tomorrow
            SportsTab.MY_TEAMS -> R.string.sports_empty_teams
        },
    ).ifBlank { fallback }
}

/**
 * One event: league (or [sportLabel]) and status on top, the two teams with their scores for a
 * match (followed teams starred) or the title, and the channel when [showChannel]. [now] is in
 * epoch seconds; the start shows its day when [withDay] or when it is not today.
 */
@Composable
fun SportsCardContent(
    e: SportEvent,
    league: SportLeague?,
    sportLabel: String,
    now: Long,
    accent: Color,
    myTeams: Set<String>,
    showChannel: Boolean,
    modifier: Modifier = Modifier,
    withDay: Boolean = false,
) {
    // SpaceBetween keeps the header at the top and the channel line at the bottom, with the body
    // between them, when the card is taller than its content.
    Column(modifier.padding(Spacing.md), verticalArrangement = Arrangement.SpaceBetween) {
        // The label gets weight 1, so it takes the space left over and ellipsizes, while the
        // status keeps its full width.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The logo is shown only when both the league and its logo are non-null.
            league?.logo?.let { AsyncImage(it, null, Modifier.size(Dimens.iconSm).padding(end = Spacing.xs)) }
            Text(
                league?.label ?: sportLabel, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium,
                color = InkDim, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // LIVE shows the badge plus the clock when one is given, POST shows the final text,
            // and PRE shows the start time.
            when (e.status) {
                SportStatus.LIVE -> {
                    Text(
                        stringResource(R.string.sports_live_badge),
                        Modifier.clip(RoundedCornerShape(Radius.sm)).background(accent).padding(horizontal = Spacing.xs),
                        style = MaterialTheme.typography.labelSmall, color = Ink, fontWeight = FontWeight.Bold,
                    )
                    if (e.clock.isNotBlank()) {
                        Text(e.clock, Modifier.padding(start = Spacing.xs), style = MaterialTheme.typography.labelMedium, color = Ink)
                    }
                }
                SportStatus.POST -> Text(stringResource(R.string.sports_final), style = MaterialTheme.typography.labelMedium, color = InkDim)
                // A start of zero or less shows no time at all.
                SportStatus.PRE -> if (e.start > 0) {
                    val zone = ZoneId.systemDefault()
                    // Days are compared in the device's zone. For example, at 22:00 on a Monday, a
                    // start at 00:30 on Tuesday falls on another day, so it is shown with its day.
                    val day = withDay || SportsFilter.day(e.start, zone) != SportsFilter.day(now, zone)
                    // Seconds are turned into milliseconds for Clock.
                    val at = Clock.hm(e.start * 1000)
                    Text(if (day) Clock.day(e.start * 1000) + " " + at else at, style = MaterialTheme.typography.labelMedium, color = Ink)
                }
            }
        }
        // A match lists its teams; any other kind shows its title and an optional subtitle.
        if (e.kind == SportKind.MATCH) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.xxs)) {
                // One line per team, in the order the event lists them.
                for (t in e.teams) TeamLine(e, t, myTeams)
            }
        } else {
            Column {
                Text(e.title, style = MaterialTheme.typography.titleSmall, color = Ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The subtitle is shown only when it is not blank, on a single line.
                if (e.sub.isNotBlank()) Text(e.sub, style = MaterialTheme.typography.bodySmall, color = InkDim, maxLines = 1)
            }
        }
        // The channel appears only when asked for and not blank.
        if (showChannel && e.channel.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(painterResource(R.drawable.ic_sports_tv), null, Modifier.size(Dimens.iconSm), tint = InkDim)
                Text(
                    e.channel, Modifier.padding(start = Spacing.xs), style = MaterialTheme.typography.labelSmall,
                    color = InkDim, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * One team's line: crest, name, and score. The name is starred and bold when the team is followed.
 */
@Composable
private fun TeamLine(e: SportEvent, t: SportTeam, myTeams: Set<String>) {
    // The key is built by SportsFilter from the event's sport and the team, so the same team
    // counts as followed only under its sport's key.
    val mine = SportsFilter.teamKey(e.sport, t) in myTeams
    Row(verticalAlignment = Alignment.CenterVertically) {
        t.crest?.let { AsyncImage(it, null, Modifier.size(Dimens.iconMd).padding(end = Spacing.xs)) }
        Text(
            if (mine) "★ " + t.name else t.name, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall,
            color = Ink, fontWeight = if (mine) FontWeight.Bold else null, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Scores appear only when the event has them, and the score text is shown as given.
        if (e.hasScore) Text(t.score, style = MaterialTheme.typography.titleSmall, color = Ink, fontWeight = FontWeight.Bold)
    }
}
