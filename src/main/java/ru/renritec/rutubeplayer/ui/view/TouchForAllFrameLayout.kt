/*
 * Takes every touch event away from normal child dispatch and passes the same event object to each
 * child in index order. All children therefore see the whole gesture, whatever their bounds. It
 * always reports the event as consumed.
 */
package ru.renritec.rutubeplayer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class TouchForAllFrameLayout : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attributes: AttributeSet) : super(context, attributes)
    constructor(context: Context, attributes: AttributeSet, defStyleAttr: Int) : super(
        context,
        attributes,
        defStyleAttr
    )

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        (0 until childCount)
            .map { ci -> getChildAt(ci) }
            .forEach {
                it.dispatchTouchEvent(event)
            }

        return true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Intercepting everything means children get events only through onTouchEvent above.
        return true
    }
}
