/*
 * Supplies two composable lambdas for lazy-grid items: a large bold white title and a dimmed,
 * padded note for an empty list, both with text from string resources. Each is a var on a
 * singleton, so code in the same module can replace either lambda, and every later composition
 * that reads it uses the replacement.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtato.player.R

/**
 * Neither lambda takes arguments; each reads only a string resource and fixed colour, size and
 * weight values.
 */
internal object MyListTabHeaders {
  // Grid header with the list title.
  internal var listTitle: @Composable LazyGridItemScope.() -> Unit = {
     Text(
        text = stringResource(R.string.look_my_list),
        color = Color.White,
        fontSize = 30.sp,
        fontWeight = FontWeight.ExtraBold,
     )
  }

  // Placeholder shown when the list is empty.
  internal var emptyNote: @Composable LazyGridItemScope.() -> Unit = {
     Text(
        text = stringResource(R.string.mylist_empty),
        modifier = Modifier.padding(vertical = 28.dp),
        color = Color.White.copy(alpha = 0.8f),
        fontSize = 16.sp,
     )
  }
}
