/*
 * Caches the last value passed to each RtPlayerView setter and forwards the call to the attached
 * view, if any. The UI state therefore survives while no view is attached and when one view
 * replaces another. Assigning view replays the stored state into the new view through apply()
 * before it becomes current. Several setters drop repeated equal values. A fullscreen click made
 * while detached is kept as a one-shot flag. animateSkip and the permission request are only
 * forwarded and are lost without a view.
 */
package ru.renritec.rutubeplayer.player.controller

import android.content.Context
import android.graphics.Point
import android.view.View

import ru.renritec.rutubeplayer.model.PlayButtonState
import ru.renritec.rutubeplayer.model.RtCacheSpan
import ru.renritec.rutubeplayer.model.RtQualitiesInfo
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerControlsError
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerUiState

class RtPlayerViewState : RtPlayerView {
    /**
     * A pending quality picker, stored only while no view is attached; it is kept together with
     * videoId.
     */
    private var qualityDialogInfo: RtQualitiesInfo? = null
    /**
     * isLive and dvrAllowed start as true, so a view attached before setLiveStreamMode is first
     * called is put in live mode with DVR allowed.
     */
    private var isLive = true
    private var dvrAllowed = true
    private var progress = 0f
    private var videoDurationMillis = 0L
    private var videoPositionMillis = 0L
    private var adProgress = 0f
    private var cacheProgress = 0f
    private var adSkipSeconds = 0
    private var closeAdButtonVisible = false
    /**
     * Nullable; apply() passes null through to setAdTimeLeft unchanged.
     */
    private var adLeftSeconds: Int? = 0
    private var canOpenLink = false
    private var linkText: String? = null
    private var adPlaybackVisible = true
    private var adTimeLeftVisible = true
    private var nextVideoButtonVisible = false
    private var previousVideoButtonVisible = false
    private var nextVideoTitle: String? = null
    private var nextVideoAuthor: String? = null
    private var videoId: String? = null
    private var adView: View? = null
    private var spans: List<RtCacheSpan>? = null
    private var error: PlayerControlsError? = null
    private var playButtonState: PlayButtonState? = null
    /**
     * Readable from outside, writable only through switchToState; it stays null until the first
     * call, and apply() skips it while null.
     */
    var uiState: Set<PlayerUiState>? = null
        private set
    /**
     * Persistent animation state, replayed as start or stop on every attach.
     */
    private var needStartNextVideoAnimation = false
    /**
     * A one-shot flag, cleared once it is delivered.
     */
    private var needNotifyFullscreenClick = false
    var view: RtPlayerView? = null
        set(value) {
            // The stored state is pushed to the new view before it becomes current
            value?.let { apply(it) }
            field = value
        }

    /**
     * Replays the cached state in a fixed order: ad view, picker or its cancellation, UI states,
     * play button, timeline, cache spans, error, ad controls, fullscreen, next/previous controls,
     * animation. uiState, playButtonState, spans and error are skipped while null, so the view
     * keeps its own values for them.
     */
    private fun apply(view: RtPlayerView) {
        view.setAdView(adView)
        qualityDialogInfo?.let {
            // videoId is set together with qualityDialogInfo in showQualitiesPicker and cleared
            // with it in cancelQualityDialog, so it is non-null whenever qualityDialogInfo is.
            view.showQualitiesPicker(it, videoId!!)
        } ?: view.cancelQualityDialog()
        uiState?.let { view.switchToState(it) }
        playButtonState?.let { view.setPlayButtonState(it) }
        view.setLiveStreamMode(isLive, dvrAllowed)
        view.setVideoProgress(progress)
        view.setVideoDuration(videoDurationMillis)
        view.setVideoPosition(videoPositionMillis)
        spans?.let { view.setCacheSpans(it) }
        error?.let { view.setError(it) }
        view.setAdSkipSeconds(adSkipSeconds)
        view.setAdTimeLeft(adLeftSeconds)
        view.setAdProgress(adProgress, cacheProgress)
        view.setAdSkipButtonVisible(closeAdButtonVisible)
        view.setAdLinkVisible(canOpenLink)
        view.setAdLinkText(linkText)
        view.setAdTimeLeftVisible(adTimeLeftVisible)
        view.setAdPlaybackVisible(adPlaybackVisible)
        // Delivered once and then cleared, so a later reattach does not repeat the click.
        if (needNotifyFullscreenClick) {
            view.notifyFullscreenClick()
            needNotifyFullscreenClick = false
        }
        view.setNextVideoButtonVisible(nextVideoButtonVisible)
        view.setPreviousVideoButtonVisible(previousVideoButtonVisible)
        view.setNextVideoTitleAndAuthor(nextVideoTitle, nextVideoAuthor)
        // Both branches run, so a new view is also told to stop when no animation is pending.
        if (needStartNextVideoAnimation) {
            view.startNextVideoAnimation()
        } else {
            view.stopNextVideoAnimation()
        }
    }

    override val context: Context?
        get() = view?.context

    override fun cancelQualityDialog() {
        qualityDialogInfo = null
        // Clearing both keeps the pair consistent for apply(). A picker shown on the attached
        // view is cancelled there too.
        videoId = null
        view?.cancelQualityDialog()
    }

    /**
     * With a view attached, the picker is shown at once and nothing is stored; otherwise the
     * request is kept for apply() on the next attach.
     */
    override fun showQualitiesPicker(qualitiesInfo: RtQualitiesInfo, videoId: String) {
        view?.let {
            view?.showQualitiesPicker(qualitiesInfo, videoId)
        } ?: run {
            qualityDialogInfo = qualitiesInfo
            this@RtPlayerViewState.videoId = videoId
        }
    }

    override fun switchToState(newStates: Set<PlayerUiState>) {
        // Sets compare by contents, so a set with the same states in any order forwards nothing.
        if (uiState != newStates) {
            uiState = newStates
            view?.switchToState(newStates)
        }
    }

    override fun setPlayButtonState(state: PlayButtonState) {
        if (playButtonState != state) {
            playButtonState = state
            view?.setPlayButtonState(state)
        }
    }

    override fun setLiveStreamMode(isLive: Boolean, dvrAllowed: Boolean) {
        this.isLive = isLive
        this.dvrAllowed = dvrAllowed
        view?.setLiveStreamMode(isLive, dvrAllowed)
    }

    override fun setVideoProgress(progress: Float) {
        // Any change to the float, however small, is forwarded; only an exact repeat is dropped.
        if (this.progress != progress) {
            this.progress = progress
            view?.setVideoProgress(progress)
        }
    }

    override fun setVideoDuration(millis: Long) {
        if (videoDurationMillis != millis) {
            videoDurationMillis = millis
            view?.setVideoDuration(millis)
        }
    }

    override fun setVideoPosition(millis: Long) {
        if (videoPositionMillis != millis) {
            videoPositionMillis = millis
            view?.setVideoPosition(millis)
        }
    }

    override fun setCacheSpans(spans: List<RtCacheSpan>) {
        this.spans = spans
        view?.setCacheSpans(spans)
    }

    override fun setError(error: PlayerControlsError) {
        this.error = error
        view?.setError(error)
    }

    override fun setAdSkipSeconds(seconds: Int) {
        // Repeated equal values are dropped here. setAdTimeLeft and the other ad setters below
        // store and forward every call.
        if (adSkipSeconds != seconds) {
            adSkipSeconds = seconds
            view?.setAdSkipSeconds(seconds)
        }
    }

    override fun setAdTimeLeft(seconds: Int?) {
        adLeftSeconds = seconds
        view?.setAdTimeLeft(seconds)
    }

    override fun setAdProgress(adProgress: Float, cacheProgress: Float) {
        this.adProgress = adProgress
        this.cacheProgress = cacheProgress
        view?.setAdProgress(adProgress, cacheProgress)
    }

    override fun setAdSkipButtonVisible(closeAdButtonVisible: Boolean) {
        this.closeAdButtonVisible = closeAdButtonVisible
        view?.setAdSkipButtonVisible(closeAdButtonVisible)
    }

    override fun setAdLinkVisible(canOpenLink: Boolean) {
        this.canOpenLink = canOpenLink
        view?.setAdLinkVisible(canOpenLink)
    }

    override fun setAdLinkText(text: String?) {
        linkText = text
        view?.setAdLinkText(text)
    }

    /**
     * Delivered at once when a view is attached. Otherwise one flag is set, so several clicks
     * while detached become a single notification on the next attach.
     */
    override fun notifyFullscreenClick() {
        view?.let {
            needNotifyFullscreenClick = false
            view?.notifyFullscreenClick()
        } ?: let {
            needNotifyFullscreenClick = true
        }
    }

    override fun getViewSize(): Point {
        // Falls back to a zero size while detached.
        return view?.getViewSize() ?: Point(0, 0)
    }

    /**
     * Not cached: a skip animation requested with no view attached is dropped.
     */
    override fun animateSkip(text: String, right: Boolean) {
        view?.animateSkip(text, right)
    }

    override fun setAdView(newAdView: View?) {
        adView = newAdView
        view?.setAdView(newAdView)
    }

    override fun setAdPlaybackVisible(visible: Boolean) {
        adPlaybackVisible = visible
        view?.setAdPlaybackVisible(visible)
    }

    override fun setAdTimeLeftVisible(visible: Boolean) {
        adTimeLeftVisible = visible
        view?.setAdTimeLeftVisible(visible)
    }

    /**
     * Forwarded only; a request made with no view attached is lost.
     */
    override fun requestWriteExternalStoragePermission() {
        view?.requestWriteExternalStoragePermission()
    }

    override fun setNextVideoButtonVisible(visible: Boolean) {
        nextVideoButtonVisible = visible
        view?.setNextVideoButtonVisible(visible)
    }

    override fun setPreviousVideoButtonVisible(visible: Boolean) {
        previousVideoButtonVisible = visible
        view?.setPreviousVideoButtonVisible(visible)
    }

    /**
     * Records the animation as running, so a view attached later starts it too;
     * stopNextVideoAnimation clears the record.
     */
    override fun startNextVideoAnimation() {
        needStartNextVideoAnimation = true
        view?.startNextVideoAnimation()
    }

    override fun stopNextVideoAnimation() {
        needStartNextVideoAnimation = false
        view?.stopNextVideoAnimation()
    }

    override fun setNextVideoTitleAndAuthor(title: String?, author: String?) {
        nextVideoTitle = title
        nextVideoAuthor = author
        view?.setNextVideoTitleAndAuthor(title, author)
    }
}
