package ru.renritec.rutubeplayer.ui.view.skip

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import ru.renritec.rutubeplayer.R
import ru.renritec.rutubeplayer.ui.view.SystemNavigationShadowFrameLayout

/**
 * Слой касаний поверх видео. Касание по месту, которое не заняли элементы управления, сообщается
 * как [SkipViewListener.onEmptySpaceClick], двойное касание - как перемотка в сторону половины
 * экрана. Признаки полноэкранного режима передаются вложенной
 * [SystemNavigationShadowFrameLayout] (id amSystemShadow).
 */
class SkipView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /** false - касания не обрабатываются (реклама, ошибка, следующее видео). */
    var shouldInterceptClickOrTouch: Boolean = true

    private var listener: SkipViewListener? = null

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            listener?.onEmptySpaceClick()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            listener?.onSkipClick(e.x > width / 2f)
            return true
        }
    })

    private val shadow: SystemNavigationShadowFrameLayout?
        get() = findViewById(R.id.amSystemShadow)

    fun setClickListener(listener: SkipViewListener?) {
        this.listener = listener
    }

    fun setFullscreen(isFullscreen: Boolean) {
        shadow?.isFullscreen = isFullscreen
    }

    fun setMultiWindow(isMultiWindow: Boolean) {
        shadow?.isMultiWindow = isMultiWindow
    }

    fun setPlayerControlsVisible(visible: Boolean) {
        shadow?.isPlayerControlsVisible = visible
    }

    /**
     * Показывает [text] у левого или правого края; надпись гаснет, и после этого вызывается
     * [SkipViewListener.onSkipAnimationFinished]. Новая перемотка во время показа продлевает его.
     */
    fun animateSkip(text: String, right: Boolean) {
        val label = findViewById<TextView>(R.id.skvText) ?: return
        label.animate().cancel()
        label.text = text
        (label.layoutParams as LayoutParams).gravity =
            Gravity.CENTER_VERTICAL or if (right) Gravity.END else Gravity.START
        label.requestLayout()
        label.alpha = 1f
        label.visibility = View.VISIBLE
        label.animate().alpha(0f).setStartDelay(SKIP_SHOW_MILLIS).setDuration(SKIP_FADE_MILLIS)
            .withEndAction {
                label.visibility = View.GONE
                listener?.onSkipAnimationFinished()
            }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!shouldInterceptClickOrTouch) return false
        detector.onTouchEvent(event)
        return true
    }

    private companion object {
        const val SKIP_SHOW_MILLIS = 600L
        const val SKIP_FADE_MILLIS = 300L
    }
}
