package com.sollezo.core.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.sollezo.core.R

/**
 * This is the custom progress indicator UI component for Sollezo App.
 */
class SollezoProgressView : FrameLayout {

    /**
     * This View draws the filled background circle and the background progress ring.
     */
    private lateinit var mProgressBackground: ProgressBackground

    /**
     * This View draws the rotating progress arc.
     */
    private lateinit var mProgressIndicator: ProgressIndicator

    /**
     * ImageView to display the logo in the UI.
     */
    private lateinit var mImageView: ImageView

    /**
     * Paint for the Progress arc.
     */
    private var mProgressPaint: Paint? = null

    /**
     * Paint for the background progress
     */
    private var mBackgroundProgressPaint: Paint? = null

    /**
     * Paint for the filled background circle
     */
    private var mBackgroundPaint: Paint? = null

    /**
     * Rect where the arc is going to be drawn.
     */
    private var mRectF: RectF = RectF()

    /**
     * Stroke width for the progress arcs in pixels.
     */
    private var mStrokeWidth: Int = 0

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    private fun init() {
        // 5dp converted to pixels and truncated, e.g. 15px at density 3.
        mStrokeWidth =
            TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics)
                .toInt()

        mBackgroundProgressPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = mStrokeWidth.toFloat()
            strokeCap = Paint.Cap.ROUND
            color = ContextCompat.getColor(context, R.color.bm_dividerColor)
        }

        mBackgroundPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = mStrokeWidth.toFloat()
            mBackgroundProgressPaint!!.strokeCap = Paint.Cap.ROUND
            color = Color.rgb(237, 237, 237)
        }

        mProgressPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = mStrokeWidth.toFloat()
            strokeCap = Paint.Cap.ROUND
            color = ContextCompat.getColor(context, R.color.bm_colorAccent)
        }

        // The order of addView sets the drawing order: background first, then the arc over it,
        // then the logo on top.
        mProgressBackground = ProgressBackground(context)
        addView(mProgressBackground)
        mProgressIndicator = ProgressIndicator(context)
        addView(mProgressIndicator)

        mImageView = ImageView(getContext()).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        }
        // A 24dp margin on every side keeps the logo inside the ring.
        val margin = TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics)
            .toInt()
        (mImageView.layoutParams as LayoutParams).setMargins(margin, margin, margin, margin)

        mImageView.setImageResource(R.drawable.ic_bm_logo)
        addView(mImageView)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The rect is inset by the full stroke width on every side, so the stroke, which is
        // centred on the path, stays inside the view. At density 2 the stroke is 10px, so a
        // 200x200 view gives a rect from 10 to 190.
        mRectF = RectF(
            mStrokeWidth.toFloat(),
            mStrokeWidth.toFloat(),
            (w - mStrokeWidth).toFloat(),
            (h - mStrokeWidth).toFloat()
        )

        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * Shows the progress indicator and starts its rotation animation.
     */
    fun startProgress() {
        mImageView.setImageResource(R.drawable.ic_bm_logo)
        mProgressIndicator.visibility = View.VISIBLE
        mProgressIndicator.startRotation()
        // This paint is shared with ProgressBackground, so changing its colour and then
        // invalidating that view redraws the ring.
        mBackgroundProgressPaint!!.color =
            ContextCompat.getColor(context, R.color.bm_dividerColor)
        mProgressBackground.invalidate()
    }

    /**
     * Hides the progress indicator, stops its animation and colors the ring with the accent color.
     */
    fun finishProgress() {
        mProgressIndicator.visibility = View.GONE
        // Clearing the animation stops the rotation started by startRotation.
        mProgressIndicator.animation = null
        mBackgroundProgressPaint!!.color =
            ContextCompat.getColor(context, R.color.bm_colorAccent)
        mProgressBackground.invalidate()
    }

    /**
     * Shows the error state: sets the image resource, colors the ring with the accent color
     * and hides the progress indicator.
     */
    fun setError() {
        mImageView.setImageResource(R.drawable.ic_bm_logo)
        mBackgroundProgressPaint!!.color =
            ContextCompat.getColor(context, R.color.bm_colorAccent)
        mProgressBackground.invalidate()
        mProgressIndicator.visibility = View.GONE
        mProgressIndicator.animation = null
    }

    /**
     * This ProgressBackground view is a helper view that is the OVAL and the progress background,
     * this is done so the arc and the stroke are displayed correctly.
     */
    private inner class ProgressBackground(context: Context) : View(context) {
        /**
         * The children use FrameLayout's default MATCH_PARENT params, so they match the parent's
         * size and can draw with the parent's mRectF coordinates.
         */
        override fun onDraw(canvas: Canvas) {
            canvas.drawCircle(
                mRectF.centerX(),
                mRectF.centerY(),
                mRectF.width() / 2,
                mBackgroundPaint!!
            )
            canvas.drawArc(
                mRectF,
                0f,
                360f,
                false,
                mBackgroundProgressPaint!!
            )
        }
    }

    /**
     * This ProgressIndicator view is the progress arc indicator and is placed in this custom
     * view so it is animated in an easy way.
     */
    private inner class ProgressIndicator(context: Context) : View(context) {
        override fun onDraw(canvas: Canvas) {
            // Starts at the top (-90°) and sweeps 200°. The arc never changes, so spinning comes
            // only from rotating this whole view.
            canvas.drawArc(mRectF, -90f, 200f, false, mProgressPaint!!)
        }

        /**
         * Starts a rotating animation on ProgressIndicator.
         */
        fun startRotation() {
            // Pivots at the view's centre (0.5 of its own size), so the arc turns in place around
            // the ring.
            val rotateAnimation = RotateAnimation(
                0f,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            ).apply {
                // One full turn every 1250 ms. The linear interpolator keeps the speed constant,
                // and it repeats until the animation is cleared.
                duration = 1250
                repeatCount = Animation.INFINITE
                interpolator = LinearInterpolator()
            }
            startAnimation(rotateAnimation)
        }
    }
}
