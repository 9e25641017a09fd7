/*
 * Declares the UI surface that the player drives: timeline and progress, the quality picker, sets
 * of UI states, play button, errors, cache spans and next/previous video controls. The ad setters
 * are inherited from RtPlayerAdsView. RtPlayerViewState implements this interface as a caching
 * proxy in front of a real view.
 */
package ru.renritec.rutubeplayer.player.controller

import android.content.Context
import android.graphics.Point
import android.view.View

import ru.renritec.rutubeplayer.model.PlayButtonState
import ru.renritec.rutubeplayer.model.RtCacheSpan
import ru.renritec.rutubeplayer.model.RtQualitiesInfo
import ru.renritec.rutubeplayer.player.controller.ads.RtPlayerAdsView
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerControlsError
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerUiState

interface RtPlayerView : RtPlayerAdsView {
    /**
     * Nullable because an implementation may have no Android view behind it; RtPlayerViewState
     * returns null while detached.
     */
    val context: Context?

    fun cancelQualityDialog()
    fun showQualitiesPicker(qualitiesInfo: RtQualitiesInfo, videoId: String)
    fun setVideoProgress(progress: Float)
    fun setVideoDuration(millis: Long)
    fun setVideoPosition(millis: Long)
    /**
     * Takes the whole set of active states at once; RtPlayerViewState drops the call when the set
     * equals the current one.
     */
    fun switchToState(newStates: Set<PlayerUiState>)
    fun setPlayButtonState(state: PlayButtonState)
    fun setLiveStreamMode(isLive: Boolean, dvrAllowed: Boolean)
    fun setCacheSpans(spans: List<RtCacheSpan>)
    fun setError(error: PlayerControlsError)
    fun setAdView(newAdView: View?)
    fun animateSkip(text: String, right: Boolean)

    fun notifyFullscreenClick()
    /**
     * RtPlayerViewState answers Point(0, 0) while no view is attached, so a zero size can mean no
     * view rather than a real size.
     */
    fun getViewSize(): Point
    fun setNextVideoButtonVisible(visible: Boolean)
    fun setPreviousVideoButtonVisible(visible: Boolean)
    fun startNextVideoAnimation()
    fun stopNextVideoAnimation()
    fun setNextVideoTitleAndAuthor(title: String?, author: String?)
}
