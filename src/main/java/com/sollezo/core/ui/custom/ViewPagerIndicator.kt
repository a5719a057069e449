/*
 * Draws a horizontal row of dots, one per page of a ViewPager or ViewPager2, and highlights the
 * dot of the page being shown. Size, colours and optional drawables come from XML attributes read
 * once at construction. A setUp call stores the pager, subscribes to page changes and builds the
 * row from the pager's adapter, so the adapter must already be set. Each page selection then
 * redraws only the previous and new dots, tracked by mCurrentIndicator, unless the page count no
 * longer matches the row, in which case the whole row is rebuilt.
 */
package com.sollezo.core.ui.custom

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2

import com.sollezo.core.R
import com.sollezo.core.extensions.dpToPx

class ViewPagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr), ViewPager.OnPageChangeListener {
    /**
     * Set by setUpWithViewPager; when both pagers are set, setIndicators builds the row from this
     * one.
     */
    private var mViewPager: ViewPager? = null

    private var mViewPager2: ViewPager2? = null

    /**
     * Dot views in page order, mirroring the child views added to this layout; index i belongs to
     * page i.
     */
    private var mIndicators: ArrayList<View> = arrayListOf()

    /**
     * Index of the highlighted dot, used on the next page change to turn that dot back to its
     * normal state.
     */
    private var mCurrentIndicator = 0

    private var mIndicatorDrawable: Drawable? = null
    private var mSelectedIndicatorDrawable: Drawable? = null
    private val mIndicatorSize: Int
    private val mIndicatorColor: Int
    private val mSelectedIndicatorColor: Int

    init {
        // Retrieve styleable attributes
        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ViewPagerIndicator,
            0,
            0,
        )

        try {
            val normalIndicatorDrawable = a.getResourceId(R.styleable.ViewPagerIndicator_indicatorDrawable, 0)
            // A resource id of 0 means the attribute was not given, which leaves the drawable null
            // and falls back to coloured ovals.
            mIndicatorDrawable = normalIndicatorDrawable.takeIf { it != 0 }?.let { ContextCompat.getDrawable(context, it) }

            val selectedIndicatorDrawable = a.getResourceId(R.styleable.ViewPagerIndicator_selectedIndicatorDrawable, 0)
            mSelectedIndicatorDrawable =
                selectedIndicatorDrawable.takeIf { it != 0 }?.let { ContextCompat.getDrawable(context, it) }

            mIndicatorSize = a.getDimensionPixelSize(R.styleable.ViewPagerIndicator_indicatorSize, dpToPx(10F))

            mIndicatorColor = a.getColor(R.styleable.ViewPagerIndicator_indicatorColor, ContextCompat.getColor(context, R.color.bm_disabled))

            mSelectedIndicatorColor =
                a.getColor(R.styleable.ViewPagerIndicator_selectedIndicatorColor, ContextCompat.getColor(context, R.color.bm_colorAccent))
        } finally {
            // The TypedArray has to be recycled even when a read throws, hence the finally block.
            a.recycle()
        }

        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Set the view pager associated to the indicator. The view pager must have an adapter
     * at the time of calling the method.
     *
     * @param viewPager - the View Pager
     */
    fun setUpWithViewPager(viewPager: ViewPager) {
        mViewPager = viewPager
        mViewPager!!.addOnPageChangeListener(this)
        setIndicators()
    }

    /**
     * Set the view pager2 associated to the indicator. The view pager2 must have an adapter
     * at the time of calling the method.
     *
     * @param viewPager2 - the View Pager
     */
    fun setUpWithViewPager2(viewPager2: ViewPager2) {
        // The callback field is set up during construction, so it already exists when this runs.
        viewPager2.registerOnPageChangeCallback(onPageChangeCallback)
        mViewPager2 = viewPager2
        setIndicators()
    }

    private val onPageChangeCallback =
        object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Pages added or removed since the row was built: rebuild it, which marks the page
                // shown, so both indices below lie within mIndicators.
                if (mIndicators.size != mViewPager2?.adapter?.itemCount) return setIndicators()
                setIndicatorState(mIndicators[mCurrentIndicator], false)
                setIndicatorState(mIndicators[position], true)
                mCurrentIndicator = position
            }
        }

    /**
     * Discards all existing dots and creates one per adapter item, with the pager's current item
     * drawn as selected; with no pager or adapter the row is left empty.
     */
    private fun setIndicators() {
        removeAllViews()
        mIndicators.clear()

        val indicators = if (mViewPager != null && mViewPager!!.adapter != null) {
            mViewPager!!.adapter!!.let { adapter ->
                val count = adapter.count
                // A rebuilt row highlights the pager's current item.
                mCurrentIndicator = mViewPager!!.currentItem

                ArrayList<View>(count).apply {
                    for (i in 0 until count) {
                        val iv = getIndicatorView(i == mCurrentIndicator)

                        addView(iv)

                        add(iv)
                    }
                }
            }
        } else if (mViewPager2 != null && mViewPager2!!.adapter != null) {
            mViewPager2!!.adapter!!.let { adapter ->
                val count = adapter.itemCount
                mCurrentIndicator = mViewPager2!!.currentItem

                ArrayList<View>(count).apply {
                    for (i in 0 until count) {
                        val iv = getIndicatorView(i == mCurrentIndicator)

                        addView(iv)

                        add(iv)
                    }
                }
            }
        } else {
            null
        }

        // The branches yield null when no usable pager is set, which leaves mIndicators empty.
        mIndicators.addAll(indicators ?: listOf())
    }

    private fun getIndicatorView(selected: Boolean): View {
        val iv = View(context)
        setIndicatorState(iv, selected)
        return iv
    }

    /**
     * Sizes, styles and, when selected, animates one dot. With the default 10dp size a selected
     * dot is 10dp with 2dp margins on each side and an unselected one is 8dp with 4dp margins.
     */
    private fun setIndicatorState(indicator: View, selected: Boolean) {
        val size = mIndicatorSize - (if (selected) 0 else dpToPx(2F))
        val margin = dpToPx(if (selected) 2F else 4F)

        val params = LayoutParams(size, size)
        params.setMargins(margin, margin, margin, margin)
        indicator.layoutParams = params

        val shape = mSelectedIndicatorDrawable
        val defaultShape = mIndicatorDrawable

        // Custom drawables are only used when both of them are set
        indicator.background = if (shape != null && defaultShape != null) {
            if (selected) shape else defaultShape
        } else {
            ShapeDrawable(OvalShape()).apply {
                paint.color = if (selected) mSelectedIndicatorColor else mIndicatorColor
            }
        }

        if (selected) {
            // Grows the dot from 80% to full size around its centre over 250 ms; fillAfter keeps
            // it at the final scale once the animation ends.
            ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
                duration = 250
                interpolator = LinearInterpolator()
                fillAfter = true
                indicator.startAnimation(this)
            }
        }
    }

    override fun onPageSelected(position: Int) {
        // Same rule as the ViewPager2 callback: a row whose page count is stale is rebuilt.
        if (mIndicators.size != mViewPager?.adapter?.count) return setIndicators()
        setIndicatorState(mIndicators[mCurrentIndicator], false)
        setIndicatorState(mIndicators[position], true)
        mCurrentIndicator = position
    }

    /**
     * Scroll progress is ignored; dots change only when a page is selected.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
