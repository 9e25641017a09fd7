/*
 * Keeps a back stack of played videos and a queue of upcoming ones on top of the ads controller,
 * and drives the previous/next buttons and the end-of-video next-video screen from them. Each
 * change to either list or to showNavigationButtons ends in onHistoryOrPlaylistUpdated, which
 * refreshes button visibility and the next title shown. playVideos starts all playback here: it
 * pushes the outgoing video onto history, plays the first item and queues the rest. Navigation
 * clicks first notify the listeners and let isOpeningVideoIntercepted block playback before
 * calling playVideos.
 */
package ru.renritec.rutubeplayer.player.controller

import android.content.Context
import java.util.LinkedList
import kotlin.collections.ArrayList
import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor
import ru.renritec.rutubeapi.network.utils.Source
import ru.renritec.rutubeplayer.model.RtVideo
import ru.renritec.rutubeplayer.player.controller.ads.AdLifecycleListener
import ru.renritec.rutubeplayer.player.controller.state.other.NextVideoState
import ru.renritec.rutubeplayer.player.controller.state.pause.PausedByVideoEnd
import ru.renritec.rutubeplayer.ui.view.PlayerSelectVideoView
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerUiState

/**
 * Added support for playlists (next/previous buttons and logic for playing next video automatically)
 * */
class RenritecPlayerPlaylistController(
    applicationContext: Context,
    networkExecutor: RtNetworkExecutor,
    isAdultConfirmedSource: Source<Boolean>?,
    listener: ArrayList<IPlayerControllerListener>,
    lifecycleListener: AdLifecycleListener,
    adsEnabled: Boolean,
    logger: ((message: String) -> Unit)?,
    playerConfigProvider: RtPlayerConfigProvider?,
    appGuid: String,
    sessionGuid: String,
    optionsReferrer: String? = null,
) : RenritecPlayerAdsController(
    applicationContext = applicationContext,
    networkExecutor = networkExecutor,
    isAdultConfirmedSource = isAdultConfirmedSource,
    listener = listener,
    lifecycleListener = lifecycleListener,
    adsEnabled = adsEnabled,
    logger = logger,
    playerConfigProvider = playerConfigProvider,
    appGuid = appGuid,
    sessionGuid = sessionGuid,
    optionsReferrer = optionsReferrer
), PlayerSelectVideoView.IPlayerSelectVideoListener {

    /**
     * Video most recently started through playVideos; it is pushed onto history when another
     * starts, and onPreviousVideoClick clears it so that going back does not push it again.
     */
    private var lastVideo: RtVideo? = null

    /**
     * Back stack with the newest entry at the end, popped by onPreviousVideoClick.
     */
    private val history = LinkedList<RtVideo>()
    /**
     * Upcoming videos in play order; index 0 is the next one and supplies the next title and
     * author.
     */
    private val playlist = ArrayList<RtVideo>()

    /**
     * Shows or hides the previous/next video buttons; when false, the next-video screen
     * is also not shown at the end of a video
     * */
    var showNavigationButtons = true
        set(value) {
            field = value
            // Re-applied so the buttons react at once instead of on the next list change.
            onHistoryOrPlaylistUpdated()
        }

    // Determines whether next video will open after the current video and its postrolls are finished
    private var autoOpen = true

    override fun playVideo(video: RtVideo) {
        // Routed through playVideos so a single video also updates history and clears the queue.
        playVideos(listOf(video))
    }

    fun playVideos(videos: List<RtVideo>) {
        // Copied so that removing the head leaves the caller's list untouched.
        val list = ArrayList(videos)
        if (list.isEmpty()) {
            // Empty input leaves playback, history and queue unchanged.
            return
        }
        val lastVideo = this.lastVideo
        // Skips the push when that video is already on top, e.g. history [A, B] with lastVideo B
        // and playVideos([B]) keeps [A, B].
        if (lastVideo != null && history.lastOrNull() != lastVideo) {
            history.add(lastVideo)
        }
        // The head plays now and the remainder replaces the whole queue, e.g. [B, C, D] plays B
        // and queues [C, D].
        val videoToPlay = list.removeAt(0)
        playlist.clear()
        playlist.addAll(list)
        this.lastVideo = videoToPlay

        super.playVideo(videoToPlay)
        onHistoryOrPlaylistUpdated()
    }

    private fun stopNextVideoAnimation() {
        viewState.stopNextVideoAnimation()
    }

    /**
     * Returns a copy, so callers cannot change the queue through it.
     */
    val currentPlaylist: List<RtVideo>
        get() = ArrayList(playlist)

    fun addVideosToPlaylist(videos: List<RtVideo>) {
        playlist.addAll(videos)
        onHistoryOrPlaylistUpdated()
    }

    private fun hasNextVideo(): Boolean = playlist.size > 0

    private fun hasPreviousVideo(): Boolean = history.isNotEmpty()

    private fun onHistoryOrPlaylistUpdated() {
        viewState.setPreviousVideoButtonVisible(hasPreviousVideo() && showNavigationButtons)
        viewState.setNextVideoButtonVisible(hasNextVideo() && showNavigationButtons)

        // Both values are null when the queue is empty.
        viewState.setNextVideoTitleAndAuthor(
            playlist.firstOrNull()?.title,
            playlist.firstOrNull()?.author
        )
    }

    override fun onPreviousVideoClick() {
        if (!hasPreviousVideo()) {
            return
        }
        // Cleared first so that the playVideos call below neither pushes the current video onto
        // history nor keeps the old queue; going back discards the forward queue.
        lastVideo = null
        playlist.clear()

        listeners.forEach {
            it.onPreviousVideoClick()
        }
        // The entry is popped even if an interceptor then blocks playback.
        val previousVideo = listOf(history.removeLast())
        if (!isOpeningVideoIntercepted(previousVideo)) {
            playVideos(previousVideo)
        }
    }

    override fun onNextVideoClick() {
        if (!hasNextVideo()) {
            return
        }
        listeners.forEach {
            it.onNextVideoClick()
        }

        // The whole queue is offered; playVideos plays its head and keeps the rest, e.g. [C, D]
        // plays C and leaves [D].
        if (!isOpeningVideoIntercepted(playlist)) {
            playVideos(ArrayList(playlist))
        }
    }

    override fun onSelectVideoCloseClick() {
        viewState.stopNextVideoAnimation()
        // Returns to the paused-at-end state without the next-video screen, then rewinds to 0 and
        // shows the controls with the play button.
        changeState(listOf(PausedByVideoEnd()), listOf(NextVideoState::class))
        seekToPtogress(0f)
        setControlsVisibility(PlayerUiState.CONTROLS_AND_PLAY, false)
    }

    override fun onSelectVideoStartClick() {
        viewState.stopNextVideoAnimation()
        // Starting early takes the same path as the Next button, including listener notification
        // and interception.
        onNextVideoClick()
    }

    override fun onVideoFinishedWithPostrolls() {
        // The next-video screen appears only when something is queued and navigation is enabled;
        // otherwise this acts like closing that screen.
        if (hasNextVideo() && showNavigationButtons) {
            setControlsVisibility(PlayerUiState.NEXT_VIDEO, false)

            changeState(listOf(PausedByVideoEnd(), NextVideoState()))

            // With autoOpen off the screen shows without the animation and waits for a click.
            if (autoOpen) {
                viewState.startNextVideoAnimation()
            }
        } else {
            onSelectVideoCloseClick()
        }
    }

    fun setAutoOpenNextVideo(autoOpen: Boolean) {
        this.autoOpen = autoOpen
        // Turning it off stops an animation already running; turning it on does not restart one.
        if (!autoOpen) {
            stopNextVideoAnimation()
        }
    }
}
