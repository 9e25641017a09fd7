/*
 * Pinch-zoom for the first child, kept within 0.9..1.3. Touches are also fed to the detector from
 * onInterceptTouchEvent. Once scaling starts, inScale becomes true and the gesture is taken from
 * whichever child held it. Each gesture starts from 1. Ending at or below 1 snaps back, while a
 * larger zoom stays as left. Every step is logged.
 */
package ru.renritec.rutubeplayer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout

class ZoomView : FrameLayout {
    internal var scaleFactor: Float = 1f

    /**
     * True from scale begin until scale end. onInterceptTouchEvent returns it.
     */
    internal var inScale: Boolean = false

    private val listener = object : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            scaleFactor = 1f
            firstChild().zoomTo(scaleFactor)
            inScale = true

            return detector?.let {
                log("g:$scaleFactor l:${it.scaleFactor} v:${firstChild().scaleX}")
                true
            } ?: false
        }

        override fun onScaleEnd(detector: ScaleGestureDetector?) {
            if (scaleFactor > 1.0f) {
                firstChild().width
                firstChild().height
            } else {
                // Only a result at or below 1 is reset. Above 1 the zoom stays as it is.
                scaleFactor = 1.0f
                firstChild().zoomTo(scaleFactor)
            }

            inScale = false

            detector?.let {
                log("g:$scaleFactor l:${it.scaleFactor} v:${firstChild().scaleX}")
            }
        }

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            if (detector != null) {
                inScale = true

                scaleFactor *= detector.scaleFactor

                // Example: 1.2 × 1.2 = 1.44, clamped to 1.3.
                scaleFactor = scaleFactor.coerceIn(0.9f, 1.3f)

                firstChild().zoomTo(scaleFactor)

                log("g:$scaleFactor l:${detector.scaleFactor} v:${firstChild().scaleX}")

                return true
            }

            return false
        }

    }

    private val detector = ScaleGestureDetector(context, listener)

    constructor(context: Context) : super(context)
    constructor(context: Context, attributes: AttributeSet) : super(context, attributes)
    constructor(context: Context, attributes: AttributeSet, defStyleAttr: Int) : super(
        context,
        attributes,
        defStyleAttr
    )

    /**
     * Debug log under the tag ZoomView.
     */
    internal fun log(text: String) {
        Log.d("ZoomView", text)
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return detector.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // While a child holds the gesture, this method is the only path by which events reach the
        // detector. Returning true once scaling starts redirects later events to onTouchEvent.
        detector.onTouchEvent(ev)
        log("intercept ${inScale}")
        return inScale
    }

    private fun firstChild(): View {
        return getChildAt(0)
    }

    private fun View.zoomTo(factor: Float) {
        scaleX = factor
        scaleY = factor
    }
}
