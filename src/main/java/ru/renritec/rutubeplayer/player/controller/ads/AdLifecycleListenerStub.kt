/*
 * An open implementation of every ad lifecycle callback that does nothing, so a subclass overrides
 * only the steps it cares about.
 */
package ru.renritec.rutubeplayer.player.controller.ads

import android.content.res.Configuration
import ru.renritec.rutubeapi.network.vast.VastRequester
import ru.renritec.rutubeplayer.model.RtVideo
import ru.renritec.rutubeplayer.model.VideoPlaybackInfo
import ru.renritec.rutubeplayer.model.ads.RtAd
import ru.renritec.rutubeplayer.player.controller.model.AdPlayingInfo
import ru.renritec.rutubeplayer.player.controller.model.AdRowInfo

/**
 * Слушатель этапов рекламы, который ничего не делает (по умолчанию в билдере).
 */
open class AdLifecycleListenerStub : AdLifecycleListener {
    /**
     * Each override ignores its arguments and returns Unit. None of them keeps state, so any call
     * order is harmless.
     */
    override fun onStartVideoInitialization(video: RtVideo, config: Configuration) = Unit
    override fun onVideoStopped(video: RtVideo?, playInfo: VideoPlaybackInfo) = Unit
    override fun stopPlayingAd() = Unit
    override fun startRow(row: AdRowInfo) = Unit
    override fun startAdLoading(ad: RtAd) = Unit
    override fun finishAdLoading(ad: RtAd, stats: VastRequester.VastReqStats) = Unit
    override fun startPlayingAd(info: AdPlayingInfo) = Unit
    override fun finishPlayingAd(info: AdPlayingInfo, error: Exception?) = Unit
    override fun finishRow(row: AdRowInfo) = Unit
    /**
     * Position and duration arrive in milliseconds and are discarded here.
     */
    override fun adProgress(position: Long, duration: Long) = Unit
}
