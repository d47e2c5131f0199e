/*
 * Returns each card's own key as its lazy item key and ignores the index.
 */
package com.ixtato.player.feature.home

internal object CardItemKey : (Int, HomeCard) -> Any {
  override fun invoke(index: Int, c: HomeCard): Any {
    // Uses the card key as the lazy item key so focus and scroll survive reordering.
    return c.key
  }
}
