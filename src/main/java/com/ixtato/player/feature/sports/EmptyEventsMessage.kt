/*
 * Draws the single full-width grid item SportsTab adds when no section is shown. d0 and ctx are
 * fixed when SportsTab builds this item, which happens once per composition. The failed flag and
 * the tab are read from their states inside the composable, so a change to either one redraws the
 * text.
 */
package com.ixtato.player.feature.sports

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtato.player.core.net.SportsData
import com.ixtato.player.data.SportsTab

/**
 * Placeholder grid item for when no event cards are shown.
 */
internal class EmptyEventsMessage(
    private val d0: SportsData?,
    private val ctx: android.content.Context,
    private val failedState: MutableState<Boolean>,
    private val tabState: MutableState<SportsTab>,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope) {
        // The failure check applies only while there is no data. Once d0 is set, a stale failed
        // flag never hides the empty-tab text.
        val msg =
            when {
                // With no data, the unavailable message wins over loading, so a failed fetch does
                // not show loading forever.
                d0 == null && readFailed(failedState) ->
                    stringResource(com.ixtato.player.R.string.sports_load_failed)
                // d0 is null before the first successful load. failed starts true when there is no
                // client, because no load ever runs then, so that case shows the failure text.
                d0 == null -> stringResource(com.ixtato.player.R.string.msg_loading)
                else ->
                    com.ixtato.player.ui.SportsText.empty(
                        ctx,
                        readTab(tabState),
                        stringResource(com.ixtato.player.R.string.sports_empty),
                    )
            }
        Text(
            msg,
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 16.sp,
            modifier = Modifier.padding(vertical = 28.dp),
        )
    }
}
