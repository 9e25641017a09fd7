/*
 * Declares what a player controls view must do. The caller pushes playback, live, ad, error and
 * next-video data into it through the setters. It picks which PlayerUiState layers are shown with
 * switchToState, and user actions come back through listener.
 */
package ru.renritec.rutubeplayer.ui.view.playercontrols

import ru.renritec.rutubeplayer.model.PlayButtonState
import ru.renritec.rutubeplayer.model.RtCacheSpan

/**
 * Элементы управления плеера: видео, ошибка, реклама и переход к следующему видео.
 */
interface IPlayerControls {
    var listener: IPlayerControlsListener?

    fun switchToState(newStates: Set<PlayerUiState>)
    fun setPlayButtonState(state: PlayButtonState)
    fun setVideoProgress(progress: Float)
    fun setLiveStreamMode(isLive: Boolean, dvrAllowed: Boolean)
    fun setVideoDuration(millis: Long)
    fun setVideoPosition(millis: Long)
    fun setCacheSpans(spans: List<RtCacheSpan>)
    fun setNextVideoButtonVisible(visible: Boolean)
    fun setPreviousVideoButtonVisible(visible: Boolean)
    fun setVideoError(error: PlayerControlsError)
    fun setAdSkipSeconds(seconds: Int)
    fun setAdTimeLeft(seconds: Int?)
    fun setAdProgress(adProgress: Float, cacheProgress: Float)
    fun setAdSkipButtonVisible(closeAdButtonVisible: Boolean)
    fun setAdLinkVisible(canOpenLink: Boolean)
    fun setAdLinkText(text: String?)
    fun setAdPlaybackVisible(visible: Boolean)
    fun setAdTimeLeftVisible(visible: Boolean)
    fun startNextVideoAnimation()
    fun stopNextVideoAnimation()
    fun setTitleAndAuthor(title: String?, author: String?)
}
