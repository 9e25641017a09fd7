package ru.renritec.rutubeplayer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.widget.FrameLayout

/**
 * Контейнер поверхности видео: вписывается в отведённое место с сохранением соотношения сторон
 * видео, заданного через [setAspectRatio].
 */
class AspectRatioSurfaceLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** Поверхность, на которую плеер выводит видео. */
    val surfaceView: SurfaceView = SurfaceView(context)

    /** Ширина, делённая на высоту; 0 - соотношение неизвестно, занимается всё место. */
    private var ratio = 0f

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setAspectRatio(widthHeightRatio: Float) {
        if (ratio != widthHeightRatio) {
            ratio = widthHeightRatio
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        if (ratio > 0f && width > 0 && height > 0) {
            // Например, 1000x1000 при 16:9 даёт 1000x562: урезается сторона, которая не помещается.
            if (width > height * ratio) {
                width = (height * ratio).toInt()
            } else {
                height = (width / ratio).toInt()
            }
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
