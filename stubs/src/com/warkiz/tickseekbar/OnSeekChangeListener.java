// Stands in for TickSeekBar's OnSeekChangeListener (com.warkiz.tickseekbar, not obtainable here).
package com.warkiz.tickseekbar;

/**
 * Listener of a TickSeekBar: the user moving the thumb, and the start and end of a drag.
 */
public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(TickSeekBar seekBar);

    void onStopTrackingTouch(TickSeekBar seekBar);
}
