/*
 * Fits a fixed 320×142 dp design box into the space the parent offers. The first child is always
 * measured at least at the box size. When the space is smaller than the box on either axis, the
 * child is scaled down uniformly and translated so it sits centred. Scaling and translation are
 * draw-time transforms, so the child's own layout still works in box-sized pixels.
 */
package ru.renritec.rutubeplayer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Масштабирует дочерний лэйут целиком, чтобы он вмещался в родительский.
 */
class ScaleRelativeLayout : FrameLayout {

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)

    /**
     * The box size is converted to pixels once, at construction, using the display density.
     */
    private val maxWidth: Int = dpToPx(320)

    private val maxHeight: Int = dpToPx(142)


    private fun dpToPx(dp: Int): Int {
        return dpToPx(dp.toFloat())
    }

    /**
     * Example: 320 dp at density 2.75 gives 880 px.
     */
    private fun dpToPx(dp: Float): Int {
        return Math.round(
            dp * context.resources.displayMetrics.density
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)

        val child = getChildAt(0)

        // A zero height skips scaling, which also avoids dividing by zero in parentRatio. Space at
        // least as large as the box in both directions also takes the unscaled branch.
        if (parentHeight != 0 && (parentWidth < maxWidth || parentHeight < maxHeight)) {
            val boxRatio = maxWidth.toFloat() / maxHeight.toFloat()
            val parentRatio = parentWidth.toFloat() / parentHeight.toFloat()
            val scale: Float
            // Scaling follows the tighter axis. Example: the box ratio is about 2.25 and a 160×142
            // px parent has a ratio of about 1.13. That is less than 2.25, so scale = 160/320 =
            // 0.5 and the drawn height becomes 71.
            if (parentRatio < boxRatio) {
                scale = (parentWidth / maxWidth.toFloat())
            } else {
                scale = (parentHeight / maxHeight.toFloat())
            }

            // Устанавливаем масштабирование всех элементов по виджету
            child.setScaleX(scale)
            child.setScaleY(scale)
            // Масштабируем относительно центра
            child.setPivotX(maxWidth / 2f)
            child.setPivotY(maxHeight / 2f)

            val childWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY)
            val childHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)

            // Children are measured at the exact box size, as if there were room for it. Then this
            // view's own size is reset to the parent's size.
            super.onMeasure(childWidthSpec, childHeightSpec)

            setMeasuredDimension(parentWidth, parentHeight)
        } else {
            child.setScaleX(1f)
            child.setScaleY(1f)

            val childWidthSpec = MeasureSpec.makeMeasureSpec(
                Math.max(maxWidth, parentWidth),
                MeasureSpec.EXACTLY
            )
            val childHeightSpec = MeasureSpec.makeMeasureSpec(
                Math.max(maxHeight, parentHeight),
                MeasureSpec.EXACTLY
            )

            super.onMeasure(childWidthSpec, childHeightSpec)
        }
        // Центрируем дочерний элемент
        child.setTranslationX((parentWidth - this.maxWidth) / 2f)
        child.setTranslationY((parentHeight - this.maxHeight) / 2f)
    }
}
