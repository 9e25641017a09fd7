/*
 * Turns controller and player callbacks into named log events and passes them to the log manager.
 * The video hash taken at video start is attached to every later event, along with the app and OS
 * versions. Events sent before the first video therefore carry a null video id. Each callback
 * builds one event with its own parameters. send optionally mirrors the event to Logcat before
 * forwarding it.
 */
package ru.renritec.rutubeplayer.player.log

import android.util.Log

import ru.renritec.rutubeapi.network.log.events.RtLogEvent
import ru.renritec.rutubeapi.network.log.events.RtLogViewportModeEvent
import ru.renritec.rutubeapi.network.log.manager.RtLogManager
import ru.renritec.rutubeapi.network.request.options.RtOptionsResponse
import ru.renritec.rutubeapi.network.request.streaminfo.RtStreamInfoResponse
import ru.renritec.rutubeapi.network.request.trackinfo.RtPlayTrackinfoResponse
import ru.renritec.rutubeplayer.model.RtProblemDetails
import ru.renritec.rutubeplayer.model.RtVideo
import ru.renritec.rutubeplayer.model.VideoPlaybackInfo
import ru.renritec.rutubeplayer.player.controller.IPlayerEmptyListener
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerControlsError

/**
 * Превращает события контроллера и плеера в события лога и отдаёт их [logManager].
 * К каждому событию добавляются id ролика, версии приложения и ОС.
 *
 * @param logEnabled дублировать события в Logcat
 */
class LogEventDispatcher(
    private val logManager: RtLogManager,
    private val appVersion: String,
    private val osVersion: String,
    private val logEnabled: Boolean
) : IPlayerEmptyListener() {

    /**
     * Overwritten at each video start and never cleared, so events after a stop still carry the
     * last video's id.
     */
    private var videoId: String? = null

    override fun onStartVideoInitialization(video: RtVideo) {
        videoId = video.videoHash
        send(RtLogEvent("video_start"))
    }

    override fun onStartOptionsRequst(videoId: String) = send(RtLogEvent("options_request"))

    /**
     * success is false both when the options response is null and when it reports failure.
     */
    override fun onTrackinfoOptionsFinish(optionsResponse: RtOptionsResponse?, trackinfoResponse: RtPlayTrackinfoResponse?) =
        send(RtLogEvent("options_finish", "success" to (optionsResponse?.isSuccess() == true)))

    override fun onRenderedFirstFrame() = send(RtLogEvent("playback_start"))

    /**
     * pausedByUser true logs a pause and false logs a resume. The position is null when no
     * playback info is given.
     */
    override fun onPlayButtonClick(pausedByUser: Boolean, currentPlayInfo: VideoPlaybackInfo?) =
        send(RtLogEvent(if (pausedByUser) "pause" else "resume", "position" to currentPlayInfo?.positionMs))

    override fun onPlayerStateEnded(currentPosition: Long, videoDurationMillis: Long) =
        send(RtLogEvent("playback_end", "position" to currentPosition, "duration" to videoDurationMillis))

    /**
     * The message falls back to the exception's text and is null when both are missing.
     */
    override fun onSourceError(error: Int, message: String?, exception: Exception?, currentPlayInfo: VideoPlaybackInfo, problemDetails: RtProblemDetails?) =
        send(RtLogEvent("error", "code" to error, "message" to (message ?: exception?.toString()), "position" to currentPlayInfo.positionMs))

    override fun onGrayErrorShown(error: PlayerControlsError, optionsResponse: RtOptionsResponse?, trackinfoResponse: RtPlayTrackinfoResponse?, streamInfoResponse: RtStreamInfoResponse?) =
        send(RtLogEvent("options_error", "http_code" to optionsResponse?.httpCode))

    override fun onViewportChanged(mode: RtLogViewportModeEvent.RtLogViewportMode) = send(RtLogViewportModeEvent(mode))

    private fun send(event: RtLogEvent) {
        event.params["video_id"] = videoId
        event.params["app_version"] = appVersion
        event.params["os_version"] = osVersion
        if (logEnabled) Log.d("LogEventDispatcher", "${event.name} ${event.params}")
        // The three common keys are written into the event's own params after its constructor, so
        // they override any keys with the same names.
        logManager.send(event)
    }
}
