/*
 * Declares the callbacks an app gets at each step of video advertising. These cover video start
 * and stop, each ad row, VAST loading per ad with request stats, and creative playback with its
 * error and progress.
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
 * Этапы показа рекламы для приложения: ряды, загрузка VAST, показ креативов.
 */
interface AdLifecycleListener {
    /**
     * Receives the device configuration together with the video being initialized.
     */
    fun onStartVideoInitialization(video: RtVideo, config: Configuration)
    fun onVideoStopped(video: RtVideo?, playInfo: VideoPlaybackInfo)
    fun stopPlayingAd()
    fun startRow(row: AdRowInfo)
    fun startAdLoading(ad: RtAd)
    fun finishAdLoading(ad: RtAd, stats: VastRequester.VastReqStats)
    fun startPlayingAd(info: AdPlayingInfo)
    fun finishPlayingAd(info: AdPlayingInfo, error: Exception?)
    fun finishRow(row: AdRowInfo)

    /** Позиция и длительность креатива, мс */
    fun adProgress(position: Long, duration: Long)
}
