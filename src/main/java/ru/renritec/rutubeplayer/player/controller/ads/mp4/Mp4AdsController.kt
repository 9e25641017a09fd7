/*
 * Plays a VAST MP4 ad creative through RtPlayer and turns playback callbacks into tracking events,
 * view updates and a finish signal. play() checks the media URL, starts ad playback and registers
 * an IVastAdEvents listener next to the controller listener. That listener reports impression and
 * start once, reports a quartile event as the position crosses each quarter, and updates progress,
 * time left and the skip countdown. Finishing, either at the end of playback or on a load error,
 * goes through stop() and then adControllerListener.onAdFinished, with a load error mapped to a
 * creative exception. Pause, resume and link clicks switch setAdsPlayWhenReady.
 */
package ru.renritec.rutubeplayer.player.controller.ads.mp4

import com.google.android.exoplayer2.upstream.HttpDataSource

import java.net.SocketTimeoutException

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

import ru.renritec.rutubeapi.network.vast.IVastAdEvents
import ru.renritec.rutubeapi.network.vast.VastEventTracker
import ru.renritec.rutubeapi.network.vast.model.VastMediaFile
import ru.renritec.rutubeplayer.player.RtPlayer
import ru.renritec.rutubeplayer.player.controller.ads.AdControllerListener
import ru.renritec.rutubeplayer.player.controller.ads.BaseAdController
import ru.renritec.rutubeplayer.player.controller.ads.RtPlayerAdsView
import ru.renritec.rutubeplayer.player.controller.exception.CreativeInvalidResponseCodeException
import ru.renritec.rutubeplayer.player.controller.exception.CreativeTimeoutException
import ru.renritec.rutubeplayer.player.controller.exception.CreativeUnknownException
import ru.renritec.rutubeplayer.player.controller.model.AdPlayingInfo

class Mp4AdsController(private val selectedMediaFile: VastMediaFile?, private val player: RtPlayer, adControllerListener: AdControllerListener,
                       vastEventTracker: VastEventTracker,
                       adPlayingInfo: AdPlayingInfo,
                       private val view: RtPlayerAdsView) : BaseAdController(adControllerListener, vastEventTracker, adPlayingInfo) {

    /**
     * Position in ms from the previous progress tick; the quartile checks compare it with the
     * current position to detect a crossing.
     */
    private var lastAdPlayProgress = 0L

    override fun play() {
        val mediaUrl = selectedMediaFile?.url?.trim()
        // A null, empty or whitespace-only URL ends the ad at once with no error, before the
        // player is started.
        if (mediaUrl.isNullOrBlank()) {
            stop()
            adControllerListener.onAdFinished(null)
            return
        }

        player.setAdsPlayWhenReady(true)

        val playerListener = object : IVastAdEvents {

            // флаг для первого кадра
            var isFirstFrame = true

            override fun onAdReadyForPlay() {
                adControllerListener.onAdReadyForPlay()
            }

            override fun onAdProgress(position: Long, duration: Long) {
                // первый кадр
                if (isFirstFrame && position > 0) {
                    // Cleared so that impression and start are reported once, on the first tick
                    // past position zero.
                    isFirstFrame = false
                    vastEventTracker.onAdImpression()
                    vastEventTracker.onAdStarted()
                    adControllerListener.onAdStarted()
                }

                // Stays 1 when the duration is unknown (zero or less) or the position has run past
                // it.
                var progress = 1f

                if (duration > 0 && position <= duration) {
                    progress = position / duration.toFloat()
                }

                // The else-if chain reports at most one point per tick. For example, with duration
                // 20000, previous 4000 and now 5200, the tick crosses 5000 and fires first
                // quartile; a jump past two points fires only the earlier one.
                if (lastAdPlayProgress.isProgressReached(point = duration / 4, curVal = position)) {
                    vastEventTracker.onAdFirstQuartile()
                } else if (lastAdPlayProgress.isProgressReached(point = duration / 2, curVal = position)) {
                    vastEventTracker.onAdMidpoint()
                } else if (lastAdPlayProgress.isProgressReached(point = 3 * duration / 4, curVal = position)) {
                    vastEventTracker.onAdThirdQuartile()
                } else if (lastAdPlayProgress.isProgressReached(point = duration, curVal = position)) {
                    vastEventTracker.onAdComplete()
                }

                lastAdPlayProgress = position

                view.setAdProgress(progress, 0f)

                // Rounded up: duration 15000 and position 12300 give 2.7, shown as 3.
                val timeLeftSec = ceil((duration - position) / 1000.0).toInt()
                view.setAdTimeLeft(timeLeftSec)

                // обновление сколько секунд осталось до возможности пропустить
                val skipTimeSec = adPlayingInfo.uiInfo?.realSkipTime ?: 0
                // Elapsed seconds are rounded down, so realSkipTime 5 at position 2300 gives 5 - 2
                // = 3; the result stays at 0 once the skip time has passed.
                val secondsToSkip = max(0, skipTimeSec - floor(position / 1000.0).toInt())
                view.setAdSkipSeconds(secondsToSkip)
                // завершение рекламы
                if (position >= duration) {
                    stop()
                    adControllerListener.onAdFinished(null)
                }
            }

            override fun onErrorLoading(error: Exception?) {
                if (error == null) return

                // The class checks are exact, so subclasses of these types fall through to the
                // unknown case.
                val exception: Exception = when {
                    error.cause?.javaClass == SocketTimeoutException::class.java -> {
                        CreativeTimeoutException()
                    }

                    error::class == HttpDataSource.InvalidResponseCodeException::class -> {
                        val code = (error as HttpDataSource.InvalidResponseCodeException).responseCode
                        CreativeInvalidResponseCodeException(code)
                    }

                    else -> {
                        CreativeUnknownException()
                    }
                }

                vastEventTracker.onErrorLoading()
                stop()
                adControllerListener.onAdFinished(exception)
            }

            override fun onBufferingProgress(progress: Float) {}
        }

        // Throws if adToShow is null; both listeners get player events.
        player.playAd(mediaUrl, adPlayingInfo.adToShow!!.adtimeout, listOf(adControllerListener, playerListener))

        view.setAdSkipButtonVisible(adPlayingInfo.uiInfo?.closeAdButtonVisible ?: false)
        view.setAdLinkVisible(adPlayingInfo.uiInfo?.canOpenLink ?: false)
        view.setAdLinkText(adPlayingInfo.uiInfo?.linkText)
        // A missing uiInfo hides the playback controls.
        view.setAdPlaybackVisible(adPlayingInfo.uiInfo != null && !adPlayingInfo.uiInfo!!.controlsHidden)
        // Overrides the link visibility set above; the !! runs only when canOpenLink is true, so
        // uiInfo is non-null there.
        view.setAdLinkVisible((adPlayingInfo.uiInfo?.canOpenLink ?: false) && !adPlayingInfo.uiInfo!!.controlsHidden)
        // скрыть таймер
        view.setAdTimeLeft(null)
    }

    override fun stop() {
        player.stopPlayingAd()
    }

    override fun onLinkClick(): Boolean {
        // Ad playback pauses only when the base handler returns false; the click counts as handled
        // either way.
        if (!super.onLinkClick()) {
            player.setAdsPlayWhenReady(false)
        }
        return true
    }

    override fun pause() {
        super.pause()
        player.setAdsPlayWhenReady(false)
    }

    override fun resume() {
        super.resume()
        player.setAdsPlayWhenReady(true)
    }

    companion object {

        /**
         * The receiver is the earlier value, so this is true only when point lies in (receiver,
         * curVal] and fires on the tick that crosses it.
         */
        private fun <T : Comparable<T>> T.isProgressReached(point: T, curVal: T): Boolean {
            return this < point && curVal >= point
        }
    }
}
