/*
 * Pins a copy of the current section header over the top of a RecyclerView. On each draw it takes
 * the first visible child and asks the listener for that child's header position. It then inflates
 * or reuses a header view and measures that view by hand, because the view is never attached.
 * Finally it draws the header at the top, or pushed up by the next header.
 */
package com.sollezo.core.ui.decorators

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws, over the list, the header of the section the first visible row belongs to. The next
 * header pushes it up as it scrolls into its place.
 */
class StickyHeaderDecorator(private val listener: StickyHeaderInterface) : RecyclerView.ItemDecoration() {

    /**
     * One inflated header view per layout resource, reused and rebound with data on every draw.
     */
    private val headerViews = mutableMapOf<Int, View>()

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        val topChild = parent.getChildAt(0) ?: return
        val topChildPosition = parent.getChildAdapterPosition(topChild)
        if (topChildPosition == RecyclerView.NO_POSITION) return

        val headerPosition = listener.getHeaderPositionForItem(topChildPosition)
        if (headerPosition == RecyclerView.NO_POSITION) return

        val header = getHeaderView(parent, headerPosition)
        fixLayoutSize(parent, header)

        // The child that crosses the pinned header's bottom edge decides whether the header gets
        // pushed.
        val childInContact = getChildInContact(parent, header.bottom)
        val childInContactPosition = childInContact?.let { parent.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
        if (childInContact != null && childInContactPosition != RecyclerView.NO_POSITION &&
            childInContactPosition != headerPosition && listener.isHeader(childInContactPosition)
        ) {
            // Draws the header so its bottom meets the next header's top. A height of 48 and a
            // next-header top of 30 give -18, sliding it upward.
            drawHeader(c, header, (childInContact.top - header.height).toFloat())
        } else {
            drawHeader(c, header, 0f)
        }
    }

    private fun getHeaderView(parent: RecyclerView, headerPosition: Int): View {
        val layout = listener.getHeaderLayout(headerPosition)
        val header = headerViews.getOrPut(layout) {
            LayoutInflater.from(parent.context).inflate(layout, parent, false)
        }
        listener.bindHeaderData(header, headerPosition)
        return header
    }

    private fun drawHeader(c: Canvas, header: View, top: Float) {
        c.save()
        c.translate(0f, top)
        header.draw(c)
        c.restore()
    }

    private fun getChildInContact(parent: RecyclerView, contactPoint: Int): View? {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // A child touches the point when its top is at or above it and its bottom lies below
            // it.
            if (child.bottom > contactPoint && child.top <= contactPoint) {
                return child
            }
        }
        return null
    }

    /**
     * The detached view gets the parent's width minus horizontal padding, exactly, and its own
     * wrapped height. Laying it out at 0,0 gives it the size that draw needs.
     */
    private fun fixLayoutSize(parent: ViewGroup, view: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)

        val childWidthSpec = ViewGroup.getChildMeasureSpec(
            widthSpec,
            parent.paddingLeft + parent.paddingRight,
            view.layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT
        )
        val childHeightSpec = ViewGroup.getChildMeasureSpec(
            heightSpec,
            parent.paddingTop + parent.paddingBottom,
            view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        )

        view.measure(childWidthSpec, childHeightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
}
