// Stands in for RoundKornerLinearLayout (com.jcminarro.roundkornerlayout, not obtainable here).
package com.jcminarro.roundkornerlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout whose background and children are clipped to rounded corners of radius
 * app:corner_radius.
 */
public class RoundKornerLinearLayout extends LinearLayout {
    private final float cornerRadius;
    private final Path clip = new Path();

    public RoundKornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerRadius = RoundKorners.radius(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        int save = RoundKorners.clip(canvas, this, cornerRadius, clip);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
