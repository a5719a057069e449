/*
 * Lets one finger drag a view through its translation, and two fingers scale and rotate it
 * relative to where the second finger came down. Every point is mapped into parent coordinates, so
 * the view's own scale and rotation don't skew the motion. A new touch or a lifted finger resets
 * the start values, so switching between gestures doesn't make the view jump.
 */
package com.sollezo.teams.ui.stickers

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Moves a sticker with one finger, and scales and rotates it with two.
 */
class MultiTouchListener : View.OnTouchListener {

    private var lastX = 0f
    private var lastY = 0f
    /**
     * When true, the next one-finger move only records its position, which avoids a jump after a
     * down or after a lifted finger.
     */
    private var restartDrag = true

    /**
     * Zero means no two-finger gesture is active, which also keeps the scale division below off
     * zero.
     */
    private var startDistance = 0f
    private var startAngle = 0f
    private var startScale = 1f
    private var startRotation = 0f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                view.bringToFront()
                restartDrag = true
                startDistance = 0f
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                val first = pointInParent(view, event, 0)
                val second = pointInParent(view, event, 1)
                startDistance = distance(first, second)
                startAngle = angle(first, second)
                // Start values make later moves relative; e.g. from scale 1 with fingers moving
                // from 100 to 200 px apart, the scale becomes 2.
                startScale = view.scaleX
                startRotation = view.rotation
            }
            MotionEvent.ACTION_POINTER_UP -> {
                startDistance = 0f
                restartDrag = true
            }
            MotionEvent.ACTION_MOVE -> if (event.pointerCount >= 2 && startDistance > 0f) {
                val first = pointInParent(view, event, 0)
                val second = pointInParent(view, event, 1)
                // Clamped to MIN_SCALE..MAX_SCALE; spreading the fingers to ten times their start
                // distance from scale 1 stops at 5.
                val scale = (startScale * distance(first, second) / startDistance).coerceIn(MIN_SCALE, MAX_SCALE)
                view.scaleX = scale
                view.scaleY = scale
                view.rotation = startRotation + angle(first, second) - startAngle
            } else if (event.pointerCount == 1) {
                val point = pointInParent(view, event, 0)
                if (!restartDrag) {
                    view.translationX += point[0] - lastX
                    view.translationY += point[1] - lastY
                }
                lastX = point[0]
                lastY = point[1]
                restartDrag = false
            }
        }
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true
    }

    /**
     * The pointer's position in the parent's coordinates, through the view's current
     * translation, scale and rotation.
     */
    private fun pointInParent(view: View, event: MotionEvent, index: Int): FloatArray {
        val point = floatArrayOf(event.getX(index), event.getY(index))
        // The matrix applies translation, scale and rotation about the pivot; adding left and top
        // then gives the parent position.
        view.matrix.mapPoints(point)
        point[0] = point[0] + view.left
        point[1] = point[1] + view.top
        return point
    }

    private fun distance(first: FloatArray, second: FloatArray): Float =
            Math.hypot((second[0] - first[0]).toDouble(), (second[1] - first[1]).toDouble()).toFloat()

    private fun angle(first: FloatArray, second: FloatArray): Float =
            Math.toDegrees(Math.atan2((second[1] - first[1]).toDouble(), (second[0] - first[0]).toDouble())).toFloat()

    companion object {
        private const val MIN_SCALE = 0.3f
        private const val MAX_SCALE = 5f
    }
}
