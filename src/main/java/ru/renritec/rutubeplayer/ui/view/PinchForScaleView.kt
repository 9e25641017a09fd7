/*
 * Lets the user pinch to scale the first child. Every touch goes to a ScaleGestureDetector, whose
 * listener multiplies a running factor and applies it at once to the child's scaleX and scaleY.
 * Each gesture starts again from 1. On release the child snaps either back to 1 or to the factor
 * that makes it fill this layout.
 */
package ru.renritec.rutubeplayer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout

class PinchForScaleView : FrameLayout {
    /**
     * Factor now applied to the first child. It is reset to 1 at each gesture start and kept
     * within 0.9..2 while pinching. After release it is either 1 or the fill ratio from
     * onScaleEnd.
     */
    internal var scale: Float = 1f

    private val listener = object : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            // The factor does not carry over from an earlier pinch.
            scale = 1f
            firstChild().scaleTo(scale)

            // Returning false makes the detector ignore the rest of this gesture.
            return detector != null

        }

        override fun onScaleEnd(detector: ScaleGestureDetector?) {
            // Ending above 1 snaps to fill. Ending at or below 1 returns to unscaled.
            if (scale > 1.0f) {
                val view = firstChild()
                val w = view.width
                val h = view.height
                if (w < width) {
                    // w and h are the child's layout size, which scaleX/scaleY do not change.
                    // width and height belong to this layout. Example: a child 400 wide in a
                    // layout 1000 wide gives 2.5, which is above the 2 limit used while pinching.
                    scale = width / w.toFloat()
                } else {
                    scale = height / h.toFloat()
                }
                view.scaleTo(scale)
            } else {
                scale = 1.0f
                firstChild().scaleTo(scale)
            }
        }

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            if (detector != null) {
                // scaleFactor is the change since the previous event, so multiplying builds up the
                // total. Example: 1 × 1.1 × 1.1 = 1.21.
                scale *= detector.scaleFactor
                scale = scale.coerceIn(0.9f, 2f)

                firstChild().scaleTo(scale)

                return true
            }

            return false
        }

    }

    private val detector = ScaleGestureDetector(context, listener)

    constructor(context: Context) : super(context)
    constructor(context: Context, attributes: AttributeSet) : super(context, attributes)
    constructor(context: Context, attributes: AttributeSet, defStyleAttr: Int) : super(context, attributes, defStyleAttr)

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Whatever the detector returns becomes this view's answer on whether it consumed the
        // event.
        return detector.onTouchEvent(event)
    }

    /**
     * All scaling targets index 0 only. Any other children stay unscaled.
     */
    private fun firstChild(): View {
        return getChildAt(0)
    }

    private fun View.scaleTo(factor: Float) {
        scaleX = factor
        scaleY = factor
    }
}
