/*
 * Hosts the player screen and connects its on-screen views to a playlist controller presenter,
 * implementing RtPlayerView so the presenter can push state back into the controls, skip area and
 * ad slot. Public commands such as loading, seeking or switching fullscreen go through
 * execAfterOnStart: once onStart has set isStarted they run at once, otherwise they wait in
 * execAfterStart. onStart wires the surface layout, the system UI listener and the click listeners
 * to the presenter before draining that queue, so queued commands find the views and presenter
 * ready. onStop clears the flag, so later commands queue again until the next onStart. Fullscreen
 * state is stored in the instance bundle and reapplied through the same queue on restore.
 */
package ru.renritec.rutubeplayer.ui.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Point
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat

import ru.renritec.rutubeplayer.R
import ru.renritec.rutubeplayer.helper.getScreenDiagonalInches
import ru.renritec.rutubeplayer.model.PlayButtonState
import ru.renritec.rutubeplayer.model.RtCacheSpan
import ru.renritec.rutubeplayer.model.RtQualitiesInfo
import ru.renritec.rutubeplayer.model.RtVideo
import ru.renritec.rutubeplayer.model.VideoPlaybackInfo
import ru.renritec.rutubeplayer.player.controller.RtPlayerView
import ru.renritec.rutubeplayer.player.controller.RenritecPlayerControllerBuilder
import ru.renritec.rutubeplayer.player.controller.RenritecPlayerPlaylistController
import ru.renritec.rutubeplayer.ui.view.AspectRatioSurfaceLayout
import ru.renritec.rutubeplayer.ui.view.PinchForScaleView
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerControlsError
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerUiState
import ru.renritec.rutubeplayer.ui.view.playercontrols.SimplePlayerControlsView
import ru.renritec.rutubeplayer.ui.view.skip.SkipView

/**
 * Фрагмент плеера.
 *
 * Команды плееру, вызванные до onStart, откладываются и выполняются в onStart.
 * Дополнительный слой поверх элементов управления задаётся переопределением [onCreateControlsOverlay].
 */
open class RtPlayerFragment : RtMvpPlayerFragment(), RtPlayerView {

    /**
     * Commands received while not started; onStart runs them in the order they were added, then
     * empties the list.
     */
    private val execAfterStart: MutableList<Runnable> = mutableListOf()
    /**
     * True from the end of a completed onStart until the start of onStop; execAfterOnStart reads
     * it to choose between running and queuing.
     */
    private var isStarted = false

    /**
     * Receives notifyFullscreenClick calls from the presenter; while null, those clicks have no
     * effect.
     */
    var fullscreenClickListener: IFullscreenClickListener? = null

    /**
     * Passes the application context rather than the activity, so the builder gets a context that
     * outlives this fragment's activity.
     */
    override fun onCreatePresenter(context: Context): RenritecPlayerPlaylistController {
        return RenritecPlayerControllerBuilder(
            context.applicationContext,
            "00000000-0000-0000-0000-000000000000"
        ).build()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .apply {
                // The overlay and the multi-window flag are applied only while the fragment is
                // attached to an activity; otherwise the controls keep their current overlay.
                activity?.let {
                    controlsOverlay = onCreateControlsOverlay(it)
                    requireView()
                        .findViewById<SkipView>(R.id.amPlayerConstolsSkipContainer)
                        .setMultiWindow(isInMultiWindowModeCompat())
                }
            }
    }

    override fun onStart() {
        super.onStart()
        presenter?.apply {
            // apply is inline, so these returns leave onStart itself: with no activity or window
            // manager, none of the later wiring runs and isStarted stays false, so queued commands
            // keep waiting.
            val activity = activity ?: return
            val windowManager = activity.windowManager ?: return
            // Gives the presenter the physical screen diagonal computed from the window manager.
            diagonalInches = windowManager.getScreenDiagonalInches()
        }
        presenter?.onTextureViewCreated(requireView().findViewById<AspectRatioSurfaceLayout>(R.id.amSurfaceLayout))
        // Once SYSTEM_UI_FLAG_FULLSCREEN is cleared from the visibility bits the system bars are
        // showing again, so the presenter is told; for example, a visibility of 0 triggers the
        // call, while a value with that flag set does nothing.
        activity!!.window.decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                presenter?.onFullscreenSystemUiAppeared()
            }
        }
        // The presenter handles control and skip events, so these listeners are set each time the
        // fragment starts and are in place before queued commands run.
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .listener = presenter
        requireView()
            .findViewById<SkipView>(R.id.amPlayerConstolsSkipContainer)
            .setClickListener(presenter)

        // Set before draining, so a queued command that calls execAfterOnStart runs directly
        // instead of adding to the list while it is being iterated.
        isStarted = true
        execAfterStart.forEach {
            it.run()
        }
        execAfterStart.clear()
    }

    override fun onResume() {
        super.onResume()
        presenter?.onPlayerVisibilityChanged(true)
        // While this fragment is resumed, the hardware volume keys change the music stream.
        activity?.volumeControlStream = AudioManager.STREAM_MUSIC
    }

    /**
     * передаёт признак multiwindow в SkipView
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        requireView()
            .findViewById<SkipView>(R.id.amPlayerConstolsSkipContainer)
            .setMultiWindow(isInMultiWindowModeCompat())
    }

    override fun onPause() {
        super.onPause()
        // In multi-window mode a paused fragment can still be on screen, so in that case hiding is
        // reported from onStop instead.
        if (!isInMultiWindowModeCompat()) {
            presenter?.onPlayerVisibilityChanged(false)
        }
    }

    override fun onStop() {
        // Cleared before anything else, so commands issued from here on are queued for the next
        // onStart.
        isStarted = false
        super.onStop()
        // отсоединяемся от декорВью
        activity?.window?.decorView?.setOnSystemUiVisibilityChangeListener(null)
        // Counterpart of the check in onPause: in multi-window mode visibility is reported as lost
        // only when the fragment stops.
        if (isInMultiWindowModeCompat()) {
            presenter?.onPlayerVisibilityChanged(false)
        }
    }

    override fun onDestroyView() {
        // The presenter is detached from the surface before the fragment's view is torn down.
        presenter?.onTextureViewDestroyed()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key must match the one read in onViewStateRestored. Without a view (on the back
        // stack) there are no controls to read, and nothing is stored.
        view?.let {
            outState.putBoolean(
                "isFullscreen",
                it.findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
                    .fullscreenMode
            )
        }
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        (savedInstanceState?.getBoolean("isFullscreen")).also {
            if (it != null) {
                // Goes through the queue, so on restore the layout change waits until onStart has
                // wired the presenter.
                setFullscreenMode(it)
            }
        }
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * isInMultiWindowMode exists only from API 24 (N); older devices and a detached fragment
     * always count as not in multi-window mode.
     */
    private fun isInMultiWindowModeCompat(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            activity?.isInMultiWindowMode ?: false
        } else {
            false
        }
    }

    open fun setFullscreenMode(isFullscreen: Boolean) {
        execAfterOnStart {
            setFullscreenModeInternal(isFullscreen)
        }
    }

    /**
     * startProgress is passed into RtVideo unchanged; the presenter decides how playback uses it.
     */
    open fun loadVideo(videoId: String, startProgress: Float) {
        execAfterOnStart {
            presenter?.playVideo(RtVideo(videoId, startProgress))
        }
    }

    open fun stopCurrentVideo() {
        execAfterOnStart {
            presenter?.stopCurrentVideo()
        }
    }

    open fun setAutoOpenNextVideo(autoOpen: Boolean) {
        execAfterOnStart {
            presenter?.setAutoOpenNextVideo(autoOpen)
        }
    }

    open fun cancelOpenNextVideoAnimation() {
        execAfterOnStart {
            presenter?.onSelectVideoCloseClick()
        }
    }

    open fun seekTo(seekProgress: Float) {
        execAfterOnStart {
            presenter?.seekToPtogress(seekProgress)
        }
    }

    open fun setShowPlaylistNavigationButtons(visible: Boolean) {
        execAfterOnStart {
            presenter?.showNavigationButtons = visible
        }
    }

    /**
     * Unlike the commands above, this query is answered at once and never queued; it returns null
     * when there is no presenter or when the presenter throws.
     */
    open fun getCurrentPlayInfo(): VideoPlaybackInfo? {
        return try {
            presenter?.getCurrentPlayInfo()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun setFullscreenModeInternal(isFullscreen: Boolean) {
        // Returns without change when the layout has no skip container, before any view, presenter
        // or window state is touched.
        if (requireView().findViewById<SkipView>(R.id.amPlayerConstolsSkipContainer) == null) {
            return
        }
        requireView()
            .findViewById<SkipView>(R.id.amPlayerConstolsSkipContainer)
            .setFullscreen(isFullscreen)
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .fullscreenMode = isFullscreen
        // The presenter hears about the fullscreen change after both views have been updated.
        presenter?.onActivityConfigurationChanged(isFullscreen)

        val params = requireView()
            .findViewById<PinchForScaleView>(R.id.amTextureContainer)
            .layoutParams as ViewGroup.MarginLayoutParams
        // The texture container keeps a bottom gap outside fullscreen; for example, a 48px
        // player_extra_padding_bottom gives a 48px margin, while fullscreen gives 0.
        params.bottomMargin = if (isFullscreen) 0 else resources.getDimension(R.dimen.player_extra_padding_bottom)
            .toInt()
        requireView().findViewById<PinchForScaleView>(R.id.amTextureContainer).layoutParams =
            params

        // Translucent system bars are set only in fullscreen outside multi-window mode; in
        // multi-window mode they are cleared even when isFullscreen is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (isFullscreen && !isInMultiWindowModeCompat()) {
                activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                )
                activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                )
            } else {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
    }

    /**
     * выполняет сразу, если фрагмент уже запущен, иначе откладывает до onStart
     */
    private fun execAfterOnStart(runnable: Runnable) {
        if (isStarted) {
            runnable.run()
        } else {
            execAfterStart.add(runnable)
        }
    }

    /**
     * The last quality dialog shown, kept so cancelQualityDialog can dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * The ad view currently placed in the texture container, so it can be removed when it is
     * replaced.
     */
    private var adView: View? = null

    /**
     * Measured size of the root view; before the view exists this returns (0, 0), and before the
     * first measure pass the measured values are 0 as well.
     */
    override fun getViewSize(): Point {
        val view = view
        return if (view != null) {
            Point(view.measuredWidth, view.measuredHeight)
        } else {
            Point(0, 0)
        }
    }

    override fun switchToState(newStates: Set<PlayerUiState>) {
        // The skip area stops intercepting touches while an ad, the next-video screen or an error
        // is shown; for example, {PLAYING, AD} gives false and {PLAYING} gives true.
        requireView()
            .findViewById<SkipView>(R.id.amPlayerConstolsSkipContainer)
            .shouldInterceptClickOrTouch =
            !(newStates.contains(PlayerUiState.AD) || newStates.contains(PlayerUiState.NEXT_VIDEO) || newStates.contains(
                PlayerUiState.ERROR
            ))


        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .switchToState(newStates)
        // Controls are hidden only when the set is exactly {LOADING} or exactly {EMPTY}; a set
        // such as {LOADING, AD} keeps them visible.
        requireView()
            .findViewById<SkipView>(R.id.amPlayerConstolsSkipContainer)
            .setPlayerControlsVisible(
                !(newStates.size == 1 && (newStates.contains(PlayerUiState.LOADING) || newStates.contains(
                    PlayerUiState.EMPTY
                )))
            )

    }

    override fun showQualitiesPicker(qualitiesInfo: RtQualitiesInfo, videoId: String) {
        // Labels keep the order of availableQualities, so the tapped index maps back to the same
        // entry; for example, a bitrate of 2048000 at 720 pixels gives "2000 KB/s, 720p".
        val items = qualitiesInfo
            .availableQualities
            .map {
                if (it.auto) {
                    "Auto"
                } else {
                    "${it.bitrate / 1024} KB/s, ${it.heightPixel}p"
                }
            }
            .toTypedArray()

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Qualities")
            .setItems(items) { _: DialogInterface?, i: Int ->
                presenter?.selectQuality(qualitiesInfo.availableQualities[i])
            }
        // Showing a new picker replaces the stored reference, so a later cancelQualityDialog
        // dismisses only the newest dialog.
        dialog = builder.create()
        dialog?.show()
    }

    override fun cancelQualityDialog() {
        // Clearing the reference makes a repeated cancel do nothing.
        dialog?.dismiss()
        dialog = null
    }

    override fun setPlayButtonState(state: PlayButtonState) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setPlayButtonState(state)
    }

    override fun setLiveStreamMode(isLive: Boolean, dvrAllowed: Boolean) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setLiveStreamMode(isLive, dvrAllowed)
    }

    override fun setVideoProgress(progress: Float) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setVideoProgress(progress)
    }

    override fun setVideoDuration(millis: Long) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setVideoDuration(millis)
    }

    override fun setVideoPosition(millis: Long) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setVideoPosition(millis)
    }

    override fun setCacheSpans(spans: List<RtCacheSpan>) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setCacheSpans(spans)
    }

    override fun setError(error: PlayerControlsError) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setVideoError(error)
    }

    override fun setAdSkipSeconds(seconds: Int) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setAdSkipSeconds(seconds)
    }

    override fun setAdTimeLeft(seconds: Int?) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setAdTimeLeft(seconds)
    }

    override fun setAdProgress(adProgress: Float, cacheProgress: Float) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setAdProgress(adProgress, cacheProgress)
    }

    override fun setAdSkipButtonVisible(closeAdButtonVisible: Boolean) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setAdSkipButtonVisible(closeAdButtonVisible)
    }

    override fun setAdLinkVisible(canOpenLink: Boolean) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setAdLinkVisible(canOpenLink)
    }

    override fun setAdLinkText(text: String?) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setAdLinkText(text)
    }

    /**
     * Any previous ad view is removed first, so the container holds at most one; passing null only
     * removes the current one.
     */
    override fun setAdView(newAdView: View?) {
        if (adView != null) {
            requireView()
                .findViewById<PinchForScaleView>(R.id.amTextureContainer)
                .removeView(adView)
        }
        adView = newAdView
        if (adView != null) {
            // The ad view is stretched to fill the texture container.
            adView?.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            requireView()
                .findViewById<PinchForScaleView>(R.id.amTextureContainer)
                .addView(adView)
        }
    }

    override fun animateSkip(text: String, right: Boolean) {
        requireView()
            .findViewById<SkipView>(R.id.amPlayerConstolsSkipContainer)
            .animateSkip(text, right)
    }

    override fun setAdPlaybackVisible(visible: Boolean) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setAdPlaybackVisible(visible)
    }

    override fun setAdTimeLeftVisible(visible: Boolean) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setAdTimeLeftVisible(visible)
    }

    override fun notifyFullscreenClick() {
        fullscreenClickListener?.onFullscreenClick()
    }

    /**
     * Request code 0 is used, and the result is delivered to the host activity's permission
     * callback rather than to this fragment; with no activity nothing is requested.
     */
    override fun requestWriteExternalStoragePermission() {
        activity?.let {
            ActivityCompat.requestPermissions(
                it,
                arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                0
            )
        }
    }

    override fun setNextVideoButtonVisible(visible: Boolean) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setNextVideoButtonVisible(visible)
    }

    override fun setPreviousVideoButtonVisible(visible: Boolean) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setPreviousVideoButtonVisible(visible)
    }

    override fun startNextVideoAnimation() {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .startNextVideoAnimation()
    }

    override fun stopNextVideoAnimation() {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .stopNextVideoAnimation()
    }

    override fun setNextVideoTitleAndAuthor(title: String?, author: String?) {
        requireView()
            .findViewById<SimplePlayerControlsView>(R.id.amPlayerConstols)
            .setTitleAndAuthor(title, author)
    }

    /**
     * Default has no overlay; subclasses return a view to layer over the controls. It is called
     * from onViewCreated, and only while an activity is attached.
     */
    protected open fun onCreateControlsOverlay(context: Context): View? {
        return null
    }
}
