/*
 * Draws a progress bar with cache spans, the played part and a thumb, and turns touches into seek
 * progress. Positions are fractions from 0 to 1, mapped onto the width between the padding and a
 * fixed inset on each side. Drawing and touch handling use the same mapping. While a drag is
 * active, progress from the player is ignored, so the thumb follows the finger.
 */
package ru.renritec.rutubeplayer.ui.view.playback

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import ru.renritec.rutubeplayer.model.RtCacheSpan

/**
 * Полоса прогресса: дорожка, загруженные отрезки, пройденная часть и ползунок.
 * Перетаскивание ползунка сообщается через [ProgressListener]; без слушателя полоса только
 * показывает прогресс.
 */
class PlaybackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /** Слушатель перетаскивания; прогресс в долях от 0 до 1. */
    interface ProgressListener {
        /** Ползунок отпущен. */
        fun onProgressChange(progress: Float)

        /** Ползунок перетаскивается. */
        fun onIndicatorIsDragging(progress: Float)
    }

    private val density = resources.displayMetrics.density
    /** Отступ дорожки от краёв, чтобы ползунок помещался целиком. */
    private val inset = 8 * density
    /**
     * Colors are ARGB. The cache paint is more opaque than the track, so loaded spans stand out
     * over it.
     */
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66FFFFFF }
    private val cachePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xAAFFFFFF.toInt() }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE53935.toInt() }

    private var listener: ProgressListener? = null
    private var progress = 0f
    private var spans: List<RtCacheSpan> = emptyList()
    private var hidden = false
    private var dragging = false

    fun setProgressListener(listener: ProgressListener) {
        this.listener = listener
    }

    /** Пока пользователь тянет ползунок, прогресс от плеера не применяется. */
    fun setProgress(progress: Float) {
        if (!dragging) {
            // Out-of-range values are clamped, so 1.2 draws as a full bar.
            this.progress = progress.coerceIn(0f, 1f)
            invalidate()
        }
    }

    fun setCacheSpans(spans: List<RtCacheSpan>) {
        this.spans = spans
        invalidate()
    }

    /** Скрытая полоса ничего не рисует и не принимает касания (трансляция без перемотки). */
    fun setHidden(hidden: Boolean) {
        this.hidden = hidden
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (hidden) return
        val left = paddingLeft + inset
        val right = width - paddingRight - inset
        val cy = height / 2f
        val half = 1.5f * density
        canvas.drawRect(left, cy - half, right, cy + half, trackPaint)
        // Span start and end are fractions of the duration, just like progress.
        spans.forEach {
            canvas.drawRect(left + (right - left) * it.start, cy - half, left + (right - left) * it.end, cy + half, cachePaint)
        }
        val x = left + (right - left) * progress
        canvas.drawRect(left, cy - half, x, cy + half, progressPaint)
        // The thumb grows from 6 to 8 dp while dragging.
        canvas.drawCircle(x, cy, (if (dragging) 8 else 6) * density, progressPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = listener
        // Returning false when the bar is hidden, disabled or has no listener lets the parent
        // handle the touch.
        if (hidden || listener == null || !isEnabled) return false
        // Example: width 300 px, no padding and density 1 give usable 284. A touch at x 150 sets
        // progress to (150-8)/284 = 0.5.
        val usable = width - paddingLeft - paddingRight - 2 * inset
        if (usable > 0) {
            progress = ((event.x - paddingLeft - inset) / usable).coerceIn(0f, 1f)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                dragging = true
                // Stops scrolling parents from taking over the gesture in the middle of a drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                listener.onIndicatorIsDragging(progress)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                // Only release or cancel reports the final seek. A cancel also seeks to the last
                // touched point.
                listener.onProgressChange(progress)
            }
        }
        invalidate()
        return true
    }
}
