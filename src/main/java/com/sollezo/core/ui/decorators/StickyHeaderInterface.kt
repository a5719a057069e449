package com.sollezo.core.ui.decorators

import android.view.View
import androidx.annotation.LayoutRes

/**
 * Implemented by an adapter whose section headers stay pinned at the top of its RecyclerView
 * through [StickyHeaderDecorator].
 */
interface StickyHeaderInterface {

    /**
     * Position of the header that the item at [itemPosition] belongs to (the item itself when it is
     * a header), or RecyclerView.NO_POSITION when none precedes it.
     */
    fun getHeaderPositionForItem(itemPosition: Int): Int

    /**
     * Layout inflated for the pinned header of the header at [headerPosition].
     */
    @LayoutRes
    fun getHeaderLayout(headerPosition: Int): Int

    /**
     * Fills the pinned [header] view with the data of the header at [headerPosition].
     */
    fun bindHeaderData(header: View, headerPosition: Int)

    fun isHeader(itemPosition: Int): Boolean
}
