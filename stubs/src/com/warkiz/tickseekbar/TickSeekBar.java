// Stands in for TickSeekBar (com.warkiz.tickseekbar, not obtainable here): a platform SeekBar in a frame,
// with the float min/max/progress API the app calls.
package com.warkiz.tickseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * Seek bar over the range min..max in whole steps of 1. Only a drag by the user reaches the listener.
 */
public class TickSeekBar extends FrameLayout {
    private final SeekBar bar;
    private float min = 0f;
    private float max = 100f;
    private OnSeekChangeListener listener;

    public TickSeekBar(Context context) {
        this(context, null);
    }

    public TickSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar = new SeekBar(context);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bar.setMax(Math.round(max - min));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && listener != null) {
                    listener.onSeeking(new SeekParams(TickSeekBar.this, min + progress, true));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTrackingTouch(TickSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(TickSeekBar.this);
            }
        });
    }

    /** Sets the upper end; the progress keeps its value, clamped to the new range. */
    public void setMax(float max) {
        float progress = getProgressFloat();
        this.max = max;
        bar.setMax(Math.max(0, Math.round(max - min)));
        setProgress(progress);
    }

    /** Sets the lower end; the progress keeps its value, clamped to the new range. */
    public void setMin(float min) {
        float progress = getProgressFloat();
        this.min = min;
        bar.setMax(Math.max(0, Math.round(max - min)));
        setProgress(progress);
    }

    public void setProgress(float progress) {
        bar.setProgress(Math.round(Math.min(Math.max(progress, min), max) - min));
    }

    private float getProgressFloat() {
        return min + bar.getProgress();
    }

    public int getProgress() {
        return Math.round(getProgressFloat());
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }
}
