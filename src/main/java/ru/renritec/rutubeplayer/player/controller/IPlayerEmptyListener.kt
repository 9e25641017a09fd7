/*
 * A no-op IPlayerControllerListener: every callback returns Unit and ignores its arguments, and
 * interceptVideoOpen answers false. Because the class is open, a subclass can override only the
 * events it needs and inherit silent handling for all the others. No callback here reads or keeps
 * state, so calls can arrive in any order.
 */
package ru.renritec.rutubeplayer.player.controller

import java.io.IOException

import ru.renritec.rutubeapi.network.log.events.RtLogViewportModeEvent
import ru.renritec.rutubeapi.network.request.options.RtOptionsResponse
import ru.renritec.rutubeapi.network.request.streaminfo.RtStreamInfoResponse
import ru.renritec.rutubeapi.network.request.trackinfo.RtPlayTrackinfoResponse
import ru.renritec.rutubeapi.network.vast.VastRequester
import ru.renritec.rutubeplayer.model.RtCacheSpan
import ru.renritec.rutubeplayer.model.RtProblemDetails
import ru.renritec.rutubeplayer.model.RtVideo
import ru.renritec.rutubeplayer.model.RtVideoInfo
import ru.renritec.rutubeplayer.model.VideoPlaybackInfo
import ru.renritec.rutubeplayer.model.ads.RtAd
import ru.renritec.rutubeplayer.player.RtBufferingReason
import ru.renritec.rutubeplayer.player.controller.model.AdPlayingInfo
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerControlsError

/**
 * Дефолтный [IPlayerControllerListener]. Методы не делают ничего
 */
open class IPlayerEmptyListener : IPlayerControllerListener {
    override fun onPlayerCreated(time: Long) = Unit

    /**
     * bitrates is nullable, so an override must handle a timeline reported without a bitrate list.
     */
    override fun onTimelineChaged(duration: Long, bitrate: Int, bitrates: List<Int>?, edge: String) = Unit

    override fun onProgressChanged(playbackInfo: VideoPlaybackInfo) = Unit

    override fun onTrackSelected(bitrate: Int, isAuto: Boolean, isLowestQuality: Boolean) = Unit

    override fun onDroppedFrames(droppedCount: Int) = Unit

    override fun onStartBufferingChunk(url: String) = Unit

    override fun onFinishBufferingChunk(bytesLoaded: Long, url: String) = Unit

    override fun onStartDownloadingHlsManifest() = Unit

    /**
     * currentPlayInfo is the only nullable VideoPlaybackInfo parameter in this listener; the other
     * playback-info callbacks always receive one.
     */
    override fun onPlayButtonClick(pausedByUser: Boolean, currentPlayInfo: VideoPlaybackInfo?) = Unit

    override fun onSkipClick(isForward: Boolean) = Unit

    override fun onPreviousVideoClick() = Unit

    override fun onNextVideoClick() = Unit

    override fun onSeekTo(millis: Long) = Unit

    override fun onSkipAnimationFinished() = Unit

    override fun onRenderedFirstFrame() = Unit

    /**
     * Either response can be null, so an override must check both before reading options or
     * trackinfo data.
     */
    override fun onTrackinfoOptionsFinish(optionsResponse: RtOptionsResponse?, trackinfoResponse: RtPlayTrackinfoResponse?) = Unit

    override fun onViewportChanged(mode: RtLogViewportModeEvent.RtLogViewportMode) = Unit

    override fun onPlayerStateEnded(currentPosition: Long, videoDurationMillis: Long) = Unit

    override fun onStartVideoInitialization(video: RtVideo) = Unit

    /**
     * error is nullable, so an override must cope with a failed attempt reported without an
     * IOException.
     */
    override fun onResourceLoadTryFailed(url: String, bitrate: Int, loadDurationMs: Long, bytesLoaded: Long, error: IOException?) = Unit

    override fun onPlayerStateReadyForPlay(playbackInfo: VideoPlaybackInfo, bufferingReason: RtBufferingReason, qualityChangeCountDuringBuffering: Int, seekCountDuringDuffering: Int) = Unit

    /**
     * Only error is non-null here; the options, trackinfo and stream info responses may each be
     * missing.
     */
    override fun onGrayErrorShown(error: PlayerControlsError, optionsResponse: RtOptionsResponse?, trackinfoResponse: RtPlayTrackinfoResponse?, streamInfoResponse: RtStreamInfoResponse?) = Unit

    /**
     * message, exception and problemDetails may all be null; only the integer error and
     * currentPlayInfo are guaranteed by the signature.
     */
    override fun onSourceError(error: Int, message: String?, exception: Exception?, currentPlayInfo: VideoPlaybackInfo, problemDetails: RtProblemDetails?) = Unit

    override fun onIsAdultButtonClick() = Unit

    override fun onPlayerStateBuffering(playbackInfo: VideoPlaybackInfo, bufferingReason: RtBufferingReason) = Unit

    override fun onStopCurrentVideo(playerPosition: VideoPlaybackInfo, videoInfo: RtVideoInfo?) = Unit

    override fun onStartOptionsRequst(videoId: String) = Unit

    override fun onCacheChanged(spans: List<RtCacheSpan>) = Unit

    override fun onAdStartLoading(ad: RtAd) = Unit

    override fun onAdRequestFinished(playingInfo: AdPlayingInfo, stats: VastRequester.VastReqStats) = Unit

    override fun onStartPlayingAd(adPlayingInfo: AdPlayingInfo) = Unit

    /**
     * error is nullable, so an override must treat a missing exception as its own case.
     */
    override fun onAfterAd(adPlayingInfo: AdPlayingInfo, error: Exception?, hasNextAdInRow: Boolean) = Unit

    /**
     * The only callback with a non-Unit result; this default answers false for every playlist, an
     * empty one included.
     */
    override fun interceptVideoOpen(playlist: List<RtVideo>): Boolean = false
}
