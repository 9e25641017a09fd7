package ru.renritec.rutubeplayer.player.controller

import ru.renritec.rutubeapi.network.log.events.RtLogViewportModeEvent
import ru.renritec.rutubeapi.network.request.options.RtOptionsResponse
import ru.renritec.rutubeapi.network.request.streaminfo.RtStreamInfoResponse
import ru.renritec.rutubeapi.network.request.trackinfo.RtPlayTrackinfoResponse
import ru.renritec.rutubeapi.network.vast.VastRequester
import ru.renritec.rutubeplayer.model.RtVideo
import ru.renritec.rutubeplayer.model.RtVideoInfo
import ru.renritec.rutubeplayer.model.VideoPlaybackInfo
import ru.renritec.rutubeplayer.model.ads.RtAd
import ru.renritec.rutubeplayer.player.IRtPlayerListener
import ru.renritec.rutubeplayer.player.controller.model.AdPlayingInfo
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerControlsError

/**
 * Implementers must also handle every IRtPlayerListener callback.
 */
interface IPlayerControllerListener : IRtPlayerListener {

    /**
     * Инициализация нового ролика
     * */
    fun onStartVideoInitialization(video: RtVideo)

    /**
     * Остановка воспроизведения ролика
     * */
    fun onStopCurrentVideo(playerPosition: VideoPlaybackInfo, videoInfo: RtVideoInfo?)

    /**
     * Старт получения /api/options
     * */
    fun onStartOptionsRequst(videoId: String)

    /**
     * Receives the options and trackinfo responses together, after both have completed.
     */
    fun onTrackinfoOptionsFinish(
        optionsResponse: RtOptionsResponse?,
        trackinfoResponse: RtPlayTrackinfoResponse?,
    )

    /**
     * Нажатие кнопки "18+"
     * */
    fun onIsAdultButtonClick()

    /**
     * Нажатие кнопки "вперед"/"назад"
     * */
    fun onSkipClick(isForward: Boolean)

    /**
     * Окончание анимации "вперед"/"назад"
     * */
    fun onSkipAnimationFinished()

    /**
     * Нажатие кнопки "паузы"/"плей"
     * */
    fun onPlayButtonClick(pausedByUser: Boolean, currentPlayInfo: VideoPlaybackInfo?)

    /**
     * Нажатие на кнопку "переключение нп предыдущий ролик"/"переключение нп следующий ролик"
     * */
    fun onPreviousVideoClick()
    /**
     * Shares the doc comment above, covering the "next video" button.
     */
    fun onNextVideoClick()

    /**
     * Старт воспроизведения рекламы
     * */
    fun onStartPlayingAd(adPlayingInfo: AdPlayingInfo)

    /**
     * Окончание запроса рекламы
     * */
    fun onAdRequestFinished(playingInfo: AdPlayingInfo, stats: VastRequester.VastReqStats)

    /**
     * После рекламы
     * */
    fun onAfterAd(
        adPlayingInfo: AdPlayingInfo,
        error: Exception?,
        hasNextAdInRow: Boolean
    )

    /**
     * Старт загрузки рекламы
     * */
    fun onAdStartLoading(ad: RtAd)

    /**
     * The default returns false. Only implementations that need to take over opening the playlist
     * override it.
     */
    fun interceptVideoOpen(playlist: List<RtVideo>): Boolean {
        return false
    }

    /**
     * Any of the responses may be null, e.g. options after a network failure.
     */
    fun onGrayErrorShown(
        error: PlayerControlsError,
        optionsResponse: RtOptionsResponse?,
        trackinfoResponse: RtPlayTrackinfoResponse?,
        streamInfoResponse: RtStreamInfoResponse?
    )

    /**
     * Reports the new viewport mode using the logging event's mode type.
     */
    fun onViewportChanged(mode: RtLogViewportModeEvent.RtLogViewportMode)
}
