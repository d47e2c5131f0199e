/*
 * Orders stream sources so that primary ones sort ahead of the rest.
 */
package com.ixtato.player.feature.live

import com.ixtato.player.core.net.StreamSource

// primary sources first
class PrimarySourcesFirst : Comparator<StreamSource> {
    /**
     * Comparing b against a gives descending order of isPrimary; ties return zero.
     */
    override fun compare(a: StreamSource, b: StreamSource) = b.isPrimary.compareTo(a.isPrimary)
}
