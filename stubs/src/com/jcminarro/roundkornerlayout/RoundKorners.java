// Part of the stand-in for RoundKornerLayouts (com.jcminarro.roundkornerlayout, not obtainable here).
package com.jcminarro.roundkornerlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rounded-corner clipping shared by the two layouts. The radius comes from the XML attribute
 * corner_radius, which the app declares (values/stubs_attrs.xml) and which is looked up by name.
 */
final class RoundKorners {
    private RoundKorners() {
    }

    static float radius(Context context, AttributeSet attrs) {
        int attr = context.getResources().getIdentifier("corner_radius", "attr", context.getPackageName());
        if (attrs == null || attr == 0) {
            return 0f;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
        float radius = a.getDimension(0, 0f);
        a.recycle();
        return radius;
    }

    /**
     * Saves the canvas and clips it to the view's bounds with rounded corners; returns the save
     * count to restore.
     */
    static int clip(Canvas canvas, View view, float radius, Path path) {
        int save = canvas.save();
        path.reset();
        path.addRoundRect(0, 0, view.getWidth(), view.getHeight(), radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
        return save;
    }
}
