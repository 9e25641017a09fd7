/*
 * Holds one snapshot of playback state; only bitrateEstimateKbps can change after construction.
 */
package ru.renritec.rutubeplayer.model

import ru.renritec.rutubeplayer.player.RtBufferingReason
import ru.renritec.rutubeplayer.player.RtVideoMode

data class VideoPlaybackInfo(
    val positionMs: Long,
    val durationMs: Long,
    val liveDateTime: Long?,
    val playWhenReady: Boolean,
    val watchTime: Long = 0L,
    var bitrateEstimateKbps: Long?,
    val isAutoQuality: Boolean,
    val bufferingReason: RtBufferingReason,
    val playerMode: RtVideoMode
) {

    /**
     * For example, 30000 of 120000 ms gives 0.25; a zero duration returns 0 rather than dividing
     * by zero.
     */
    val progress
        get() = if (durationMs != 0L) positionMs.toFloat() / durationMs else 0f
}
