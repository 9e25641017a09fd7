/*
 * Drives the system bars for a player screen. Three public flags (player controls visible,
 * fullscreen, multi-window) each call updatePaddings. It hides or shows system UI through the host
 * activity, switches padding between the last window insets and zero, and after a timer marks
 * system UI visible or not. Insets arrive through onApplyWindowInsets, where fitsSystemWindows
 * makes the base class apply them as padding; they are then read back. While padding is applied
 * and system UI is marked visible, onDraw shades the padded strip around the player controls
 * child.
 */
package ru.renritec.rutubeplayer.ui.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import ru.renritec.rutubeplayer.R
import ru.renritec.rutubeplayer.helper.setSystemUiHidden

open class SystemNavigationShadowFrameLayout : FrameLayout {

    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        // Kotlin runs the property initializers, paint included, before this constructor body.
        // setWillNotDraw(false) is what lets onDraw run for a FrameLayout.
        paint.color = 0x88000000.toInt()
        setFitsSystemWindows(true)
        setWillNotDraw(false)
    }

    /**
     * Pending timer that updates isSystemUiVisible. It is disposed on every updatePaddings, so
     * only the latest one fires.
     */
    private var disposable: Disposable? = null
    var isPlayerControlsVisible: Boolean = false
        set(value) {
            field = value
            updatePaddings()
        }
    var isFullscreen: Boolean = false
        set(value) {
            field = value
            updatePaddings()
        }

    var isMultiWindow: Boolean = false
        set(value) {
            field = value
            updatePaddings()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var isSystemUiVisible: Boolean = false
    /**
     * The setter applies the saved insets as padding when true and zero padding when false.
     */
    private var showPaddings: Boolean = false
        set(value) {
            field = value
            if (field) {
                setPadding(
                    lastWindowInsetsPadding.left,
                    lastWindowInsetsPadding.top,
                    lastWindowInsetsPadding.right,
                    lastWindowInsetsPadding.bottom
                )
            } else {
                setPadding(0, 0, 0, 0)
            }
        }
    private var child: View? = null

    private val zeroPaddings = Rect(0, 0, 0, 0)
    /**
     * Stays zero until the first insets dispatch.
     */
    private var lastWindowInsetsPadding = zeroPaddings

    private fun setSystemUiVisible(isVisible: Boolean) {
        // Redraws only when the value actually changes.
        if (isSystemUiVisible != isVisible) invalidate()
        isSystemUiVisible = isVisible
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (showPaddings && isSystemUiVisible) {
            if (child == null) {
                // The controls child is looked up once and cached.
                child = findViewById(R.id.amPlayerConstols)
            }
            val child = this.child
            if (child != null) {
                // Draws a band above the child if there is space there. It then draws at most one
                // more band, trying left first, then right, then bottom. The -1 lets a one-pixel
                // gap count as no gap.
                if (child.top > 0) canvas?.drawRect(
                    0F,
                    0F,
                    width.toFloat(),
                    child.top.toFloat(),
                    paint
                )

                if (child.left > 0) {
                    canvas?.drawRect(
                        0f,
                        child.top.toFloat(),
                        child.left.toFloat(),
                        height.toFloat(),
                        paint
                    )
                } else if (child.right < width - 1) {
                    canvas?.drawRect(
                        child.right.toFloat(),
                        child.top.toFloat(),
                        width.toFloat(),
                        height.toFloat(),
                        paint
                    )
                } else if (child.bottom < height - 1) {
                    canvas?.drawRect(
                        0f,
                        child.bottom.toFloat(),
                        width.toFloat(),
                        height.toFloat(),
                        paint
                    )
                }
            }
        }
    }

    override fun onApplyWindowInsets(insets: WindowInsets?): WindowInsets {
        val result = super.onApplyWindowInsets(insets)
        // With fitsSystemWindows the base call has just set the insets as padding, so the padding
        // is read back as the inset rectangle.
        lastWindowInsetsPadding = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
        // Reassigning runs the setter again. It restores zero padding when not fullscreen, or
        // reapplies the new insets when fullscreen.
        showPaddings = showPaddings
        return result
    }

    private fun updatePaddings() {
        // Fullscreen only counts outside multi-window. System UI is hidden only while the controls
        // are hidden too.
        val isFullscreenMode = isFullscreen && !isMultiWindow
        val hideSystemUi = isFullscreenMode && !isPlayerControlsVisible
        // With no activity in the context chain, nothing is changed, padding included.
        val activity = activity ?: return
        setSystemUiHidden(hideSystemUi, activity)
        val needShowSystemUiInFullscreen = isFullscreenMode && isPlayerControlsVisible
        this.showPaddings = isFullscreenMode
        disposable?.dispose()
        if (this.isSystemUiVisible != needShowSystemUiInFullscreen) {
            // Becoming visible waits 100 ms. Becoming hidden has no delay but is still posted to
            // the main thread. Example: fullscreen with controls shown sets padding now, then
            // about 100 ms later the shade starts drawing.
            val delay = if (needShowSystemUiInFullscreen) 100L else 0L
            disposable = Single
                .timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    setSystemUiVisible(needShowSystemUiInFullscreen)
                })
        }
    }

    private val activity: Activity?
        get() {
            var ctx: Context? = context
            // Unwraps ContextWrapper layers until an Activity is found.
            while (ctx is ContextWrapper) {
                if (ctx is Activity) return ctx
                ctx = ctx.baseContext
            }
            return null
        }
}
