// Stands in for TickSeekBar's SeekParams (com.warkiz.tickseekbar, not obtainable here).
package com.warkiz.tickseekbar;

/**
 * The state handed to OnSeekChangeListener.onSeeking.
 */
public class SeekParams {
    public final TickSeekBar seekBar;
    public final int progress;
    public final float progressFloat;
    public final boolean fromUser;

    SeekParams(TickSeekBar seekBar, float progressFloat, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = Math.round(progressFloat);
        this.progressFloat = progressFloat;
        this.fromUser = fromUser;
    }
}
