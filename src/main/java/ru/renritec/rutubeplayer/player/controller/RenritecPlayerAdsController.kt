/*
 * Plays video ads around and during a video, on top of the base player controller. When the player
 * moves from the adult warning or options stage to fetching the manifest, each advert in the
 * options becomes an AdPreloader. Prerolls are then queued, midrolls fire on progress seconds,
 * postrolls fire when playback ends, and pauserolls or pause banners fire on the play button. Each
 * group of ads forms an AdRowInfo that startNextAdInRow walks one ad at a time: it loads the VAST,
 * builds an MP4 or Facebook ad controller and plays it, then hands control to onAfterAd, which
 * either starts the next ad or ends the row and resumes the video. currentAdRow,
 * currentAdController and currentVastEventTracker hold the one active row, ad and tracker, shared
 * by these callbacks and the state handlers.
 */
package ru.renritec.rutubeplayer.player.controller

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.provider.Settings
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor
import ru.renritec.rutubeapi.network.request.options.RtAdType
import ru.renritec.rutubeapi.network.utils.Functions
import ru.renritec.rutubeapi.network.utils.Source
import ru.renritec.rutubeapi.network.vast.VastEventTracker
import ru.renritec.rutubeplayer.helper.openUrl
import ru.renritec.rutubeplayer.model.PlayButtonState
import ru.renritec.rutubeplayer.model.RtProblemDetails
import ru.renritec.rutubeplayer.model.RtVideo
import ru.renritec.rutubeplayer.model.VideoPlaybackInfo
import ru.renritec.rutubeplayer.model.ads.RtAd
import ru.renritec.rutubeplayer.model.ads.RtAdContentType
import ru.renritec.rutubeplayer.model.ads.SelectedVastCreativeMediaFile
import ru.renritec.rutubeplayer.model.ads.parseRtAd
import ru.renritec.rutubeplayer.player.RtPlayer
import ru.renritec.rutubeplayer.player.controller.ads.AdControllerListener
import ru.renritec.rutubeplayer.player.controller.ads.AdLifecycleListener
import ru.renritec.rutubeplayer.player.controller.ads.BaseAdController
import ru.renritec.rutubeplayer.player.controller.ads.facebook.FacebookAdsController
import ru.renritec.rutubeplayer.player.controller.ads.mp4.Mp4AdsController
import ru.renritec.rutubeplayer.player.controller.helper.AdPreloader
import ru.renritec.rutubeplayer.player.controller.helper.filterByTypeAndSort
import ru.renritec.rutubeplayer.player.controller.helper.fillParaterizedString
import ru.renritec.rutubeplayer.player.controller.helper.handleAd
import ru.renritec.rutubeplayer.player.controller.helper.isMidrollReached
import ru.renritec.rutubeplayer.player.controller.helper.isProgressReached
import ru.renritec.rutubeplayer.player.controller.helper.IParametrizedTemplateFiller
import ru.renritec.rutubeplayer.player.controller.helper.selectCreativeAndMediaFile
import ru.renritec.rutubeplayer.player.controller.model.AdPlayingInfo
import ru.renritec.rutubeplayer.player.controller.model.AdRowInfo
import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerType
import ru.renritec.rutubeplayer.player.controller.state.findStateByClass
import ru.renritec.rutubeplayer.player.controller.state.ad.AdLoadingState
import ru.renritec.rutubeplayer.player.controller.state.ad.AdPlayingState
import ru.renritec.rutubeplayer.player.controller.state.pause.BackgroundState
import ru.renritec.rutubeplayer.player.controller.state.pause.LostAudioFocusState
import ru.renritec.rutubeplayer.player.controller.state.pause.PausedByAdState
import ru.renritec.rutubeplayer.player.controller.state.pause.PausedByUserState
import ru.renritec.rutubeplayer.player.controller.state.pause.UserDraggingProgressState
import ru.renritec.rutubeplayer.player.controller.state.video.AdultWarningState
import ru.renritec.rutubeplayer.player.controller.state.video.ObtainingManifestVideoState
import ru.renritec.rutubeplayer.player.controller.state.video.ObtainingOptionsState
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerUiState
import kotlin.reflect.KClass

/**
 * Subclasses supply onVideoFinishedWithPostrolls. The controller passes itself as the
 * IParametrizedTemplateFiller to each AdPreloader, so ad URL templates are filled through
 * fillParameters. With adsEnabled false no preloaders are created, so no preroll, midroll,
 * postroll or pause ad row is ever built.
 */
abstract class RenritecPlayerAdsController(
    applicationContext: Context,
    networkExecutor: RtNetworkExecutor,
    isAdultConfirmedSource: Source<Boolean>?,
    listener: ArrayList<IPlayerControllerListener>,
    private val lifecycleListener: AdLifecycleListener,
    private val adsEnabled: Boolean = true,
    private val logger: ((String) -> Unit)? = null,
    playerConfigProvider: RtPlayerConfigProvider?,
    appGuid: String,
    sessionGuid: String,
    optionsReferrer: String? = null
) : RenritecPlayerController(
    applicationContext, networkExecutor, isAdultConfirmedSource, listener, playerConfigProvider, appGuid, sessionGuid,
    optionsReferrer
), IParametrizedTemplateFiller {

    /**
     * The row now playing. It is read by every ad callback to count tried and started ads, and it
     * is replaced by each showAdRowInternal call.
     */
    private var currentAdRow: AdRowInfo? = null
    /**
     * Holds one preloader per parsed advert for the current video. It is filled when the manifest
     * stage begins and reset to an empty list in stopCurrentVideo. Each ad kind is picked from it
     * with filterByTypeAndSort when a row is built.
     */
    private var adPreloaders: ArrayList<AdPreloader> = arrayListOf()
    /**
     * Keys are (video second when triggered, ad). For example, a midroll triggered at second 30
     * adds (30, ad), and a later pass through second 30 finds that key and skips the ad. The set
     * is cleared in stopCurrentVideo.
     */
    private val playedMidrolls = hashSetOf<Pair<Int, RtAd>>()

    /**
     * A random id fixed for the lifetime of this controller and passed to fillParameters, while
     * mid changes with each video.
     */
    private val pid = UUID.randomUUID().toString()
    /**
     * Registered in init for Settings.System URIs and their descendants and unregistered in
     * onDestroy. The two calls must stay paired so the resolver does not keep this controller
     * referenced after destruction.
     */
    private val audioVolumeObserver = object : ContentObserver(Handler()) {}
    private val audioManager: AudioManager
    var advertisingId: String? = null

    /**
     * The last whole second seen by onProgressChanged. While it is PROGRESS_NOT_SET,
     * onProgressSecondChanged returns early, so the first progress update only records a second
     * and never triggers a midroll.
     */
    private var lastProgressSecond = PROGRESS_NOT_SET

    init {
        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        applicationContext.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI, true, audioVolumeObserver
        )
        lastProgressSecond = PROGRESS_NOT_SET
    }

    override fun onDestroy() {
        super.onDestroy()
        applicationContext.contentResolver.unregisterContentObserver(audioVolumeObserver)
    }

    /**
     * When add contains LostAudioFocusState and a FacebookAdsController is current, the whole
     * change is dropped, including any removals passed in the same call.
     */
    override fun changeState(add: List<ControllerState>, remove: List<KClass<out ControllerState>>) {
        if (findStateByClass(add, LostAudioFocusState::class) != null && currentAdController is FacebookAdsController) {
            // lost audio focus is ignored while a Facebook ad is shown
            return
        }

        super.changeState(add, remove)
    }

    /**
     * Runs the base handling first, then three steps: create preloaders and queue prerolls on
     * entering the manifest stage, sync the ad controller's pause flag with the background and
     * focus states, and set the player and control visibility while an ad holds the video paused.
     */
    override fun onStateChanged(added: List<ControllerState>, removed: List<ControllerState>) {
        super.onStateChanged(added, removed)
        // Matches only a change that adds ObtainingManifestVideoState while removing the adult
        // warning or options state, that is, once options for the video are in hand.
        if (findStateByClass(added, ObtainingManifestVideoState::class) != null
            && (findStateByClass(removed, AdultWarningState::class) != null ||
                    findStateByClass(removed, ObtainingOptionsState::class) != null)
        ) {
            val duration = trackinfoResponse?.duration
            // Without a track duration every entry maps to null through return@map, so the ad list
            // ends up empty and no preloaders are added.
            val ads = optionsResponse?.advert?.map { rtAdWebResponse ->
                parseRtAd(rtAdWebResponse.url_template, rtAdWebResponse, duration ?: return@map null)
            }?.filterNotNull() ?: listOf()
            if (adsEnabled) {
                // Preloaders are appended to the existing list rather than replacing it;
                // stopCurrentVideo is what resets the list between videos.
                ads.mapTo(adPreloaders) { ad ->
                    AdPreloader(ad, networkExecutor, ad.maxAdShowCount, this)
                }
            }
            val prerolls = adPreloaders.filterByTypeAndSort(RtAdType.PREROLL)
            if (prerolls.isNotEmpty()) {
                // Posted to the current thread's looper, so the row starts after this state
                // callback returns instead of calling changeState from inside it.
                Handler().post {
                    showAdRowInternal(
                        AdRowInfo(
                            RtAdType.PREROLL,
                            prerolls
                        )
                    )
                }
            }
        }

        val isPausedByAd = findStateByClass(findStatesByType(ControllerType.PAUSE), PausedByAdState::class) != null
        val isBackground = hasAnyStates(listOf(BackgroundState::class, LostAudioFocusState::class))
        val adController = currentAdController
        // Background or lost audio focus pauses a playing ad, and leaving those states resumes it.
        // The flag is written only when it differs.
        when {
            isBackground && adController != null && !adController.isPaused -> adController.isPaused = true
            !isBackground && adController != null && adController.isPaused -> adController.isPaused = false
        }
        when {
            !isPausedByAd -> Unit // do nothing
            hasAllStates(listOf(AdLoadingState::class)) -> {
                player.setState(RtPlayer.STATE.EMPTY)
                setControlsVisibility(PlayerUiState.LOADING, false)
            }
            isBackground -> {
                player.setState(RtPlayer.STATE.AD)
                viewState.setPlayButtonState(PlayButtonState.PLAY)
                setControlsVisibility(
                    setOf(PlayerUiState.AD, PlayerUiState.PLAY_PAUSE), false
                )
            }
            hasAllStates(listOf(AdPlayingState::class)) -> {
                player.setState(RtPlayer.STATE.AD)
                setControlsVisibility(
                    if (adController != null && adController.isControlsHidden) {
                        PlayerUiState.EMPTY
                    } else {
                        PlayerUiState.AD
                    }, false
                )
            }
        }
    }

    override fun playVideo(video: RtVideo) {
        // mid is incremented before super.playVideo, so templates filled for this video already
        // see the new id; the first video gets 1.
        mid++
        super.playVideo(video)
        lifecycleListener.onStartVideoInitialization(video, applicationContext.resources.configuration)
    }

    override fun onSourceError(
        error: Int,
        message: String?,
        exception: Exception?,
        currentPlayInfo: VideoPlaybackInfo,
        problemDetails: RtProblemDetails?
    ) {
        // The ad is stopped and pending requests are cancelled, but unlike stopCurrentVideo the
        // preloader list and played midrolls are kept.
        super.onSourceError(error, message, exception, currentPlayInfo, problemDetails)
        stopAd()
        adPreloaders.forEach { preloader ->
            preloader.cancelRequests()
        }
    }

    /**
     * Stops the controller, clears the reference and notifies the lifecycle listener, in that
     * order. stopPlayingAd is called even when no ad controller was set.
     */
    private fun stopAd() {
        currentAdController?.stop()
        currentAdController = null
        lifecycleListener.stopPlayingAd()
    }

    protected abstract fun onVideoFinishedWithPostrolls()

    override fun stopCurrentVideo() {
        // All ad teardown and the onVideoStopped notice run before super.stopCurrentVideo.
        stopAd()
        adPreloaders.forEach { preloader ->
            preloader.cancelRequests()
        }
        adPreloaders = arrayListOf()
        playedMidrolls.clear()
        lifecycleListener.onVideoStopped(video, player.currentPlayInfo)
        super.stopCurrentVideo()
    }

    override fun onProgressChanged(playbackInfo: VideoPlaybackInfo) {
        super.onProgressChanged(playbackInfo)
        // Truncates to whole seconds: 12999 ms gives 12 and 13000 ms gives 13, so
        // onProgressSecondChanged fires once per second change, including on seeks.
        val currentSecond = (playbackInfo.positionMs / 1000).toInt()
        if (currentSecond != lastProgressSecond) {
            onProgressSecondChanged(currentSecond)
        }
        lastProgressSecond = currentSecond
    }

    /**
     * With cue points, a cue time whose whole second equals the current one triggers all unplayed
     * midrolls at once, whatever their own start. For example, a cue at 45500 ms fires at second
     * 45. Without cue points, each midroll is checked with isMidrollReached.
     */
    private fun onProgressSecondChanged(second: Int) {
        if (lastProgressSecond == PROGRESS_NOT_SET) {
            return
        }
        val midrolls = arrayListOf<AdPreloader>()
        val hasCuePoints = !trackinfoResponse?.cuepoints.isNullOrEmpty()
        if (hasCuePoints) {
            if ((trackinfoResponse?.cuepoints?.filter { it.time != null && second == it.time!!.toInt() / 1000 }?.size ?: 0) > 0) {
                midrolls.addAll(
                    adPreloaders
                        .filterByTypeAndSort(RtAdType.MIDROLL)
                        .filter { !isMidrollPlayed(second, it.ad) }
                )
            }
        } else {
            midrolls.addAll(
                adPreloaders
                    .filterByTypeAndSort(RtAdType.MIDROLL)
                    .filter { isMidrollReached(second, it.ad) && !isMidrollPlayed(second, it.ad) }
            )
        }
        // While the user has paused or is dragging the progress bar, the found midrolls are
        // skipped for this second and nothing is marked as played.
        if (midrolls.isNotEmpty() &&
            !hasAnyStates(listOf(PausedByUserState::class, UserDraggingProgressState::class))
        ) {
            // The trigger second is stored so that onRollStartLoading records the same (second,
            // ad) key that isMidrollPlayed looks up.
            midrolls.forEach { it.videoProgressWhenTriggered = second }
            showAdRowInternal(AdRowInfo(RtAdType.MIDROLL, midrolls))
        }
    }

    // by default looks one day back
    private fun wasAdTypePlayed(adType: RtAdType, duringLastMillis: Long = 86_400_000L): Boolean {
        // The cutoff is now minus the window. With the default window, an ad of this type for
        // which isFinished accepts a cutoff 86,400,000 ms ago counts as played.
        val finishedAfter = System.currentTimeMillis() - duringLastMillis
        return adPreloaders.filterByTypeAndSort(adType).any {
            it.isFinished(finishedAfter)
        }
    }

    override fun onPlayerStateEnded(currentPosition: Long, videoDurationMillis: Long) {
        val postrolls = adPreloaders.filterByTypeAndSort(RtAdType.POSTROLL)
        // A postroll row runs only if no postroll counted as played within the last day. Otherwise
        // the subclass is told directly that the video finished. When a postroll row runs,
        // onAfterAd makes that call after the row ends.
        if (!wasAdTypePlayed(RtAdType.POSTROLL) && postrolls.isNotEmpty()) {
            // The trigger point is the video length in seconds; for example, 125400 ms gives 125.
            postrolls.forEach { it.videoProgressWhenTriggered = (videoDurationMillis / 1000).toInt() }
            showAdRowInternal(AdRowInfo(RtAdType.POSTROLL, postrolls))
        } else {
            onVideoFinishedWithPostrolls()
        }
    }

    override fun onPlayButtonClick() {
        // While an ad holds the video paused, the button resumes the ad by regaining audio focus
        // and clearing LostAudioFocusState, instead of toggling video playback.
        if (hasAnyStates(listOf(PausedByAdState::class))) {
            // regain audio focus to resume the paused ad
            audioFocusManager.requestAudioFocus()
            changeState(remove = listOf(LostAudioFocusState::class))
        } else {
            super.onPlayButtonClick()
            // An ad's delay is in seconds and becomes a window in milliseconds: a delay of 30
            // gives 30000, and a missing delay gives 0. Only the first sorted ad of each type sets
            // the window.
            val delayPauseBanner = adPreloaders.filterByTypeAndSort(RtAdType.PAUSEBANNER).getOrNull(0)?.ad?.delay
                ?.times(1000)?.toLong() ?: 0L
            val delayPauseRoll = adPreloaders.filterByTypeAndSort(RtAdType.PAUSEROLL).getOrNull(0)?.ad?.delay
                ?.times(1000)?.toLong() ?: 0L

            val adPreloaders: List<AdPreloader>
            val adType: RtAdType
            when {
                // Checked after super.onPlayButtonClick, so the state reflects the click. A click
                // that left the video paused by the user offers pauserolls; any other result
                // offers pause banners.
                hasAllStates(listOf(PausedByUserState::class)) -> {
                    if (wasAdTypePlayed(RtAdType.PAUSEROLL, delayPauseRoll)) {
                        return
                    } else {
                        // this.adPreloaders is the field, which the local val shadows. An ad is
                        // offered only once the position in seconds has reached its start; for
                        // example, at 95000 ms an ad with start 120 is left out.
                        adPreloaders = this.adPreloaders
                            .filterByTypeAndSort(RtAdType.PAUSEROLL)
                            .filter { player.currentPlayInfo.positionMs / 1000 >= it.ad.start }
                            .filter { !it.isFinished() }
                        adType = RtAdType.PAUSEROLL
                    }
                }
                else -> {
                    if (wasAdTypePlayed(RtAdType.PAUSEBANNER, delayPauseBanner)) {
                        return
                    } else {
                        adPreloaders = this.adPreloaders
                            .filterByTypeAndSort(RtAdType.PAUSEBANNER)
                            .filter { player.currentPlayInfo.positionMs / 1000 >= it.ad.start }
                            .filter { !it.isFinished() }
                        adType = RtAdType.PAUSEBANNER
                    }
                }
            }
            if (adPreloaders.isNotEmpty()) {
                showAdRowInternal(AdRowInfo(adType, adPreloaders))
            }
        }
    }

    private fun isMidrollPlayed(second: Int, ad: RtAd): Boolean {
        return playedMidrolls.contains(second to ad)
    }

    /**
     * Midrolls are marked when loading starts, not when they finish, so one that fails to load
     * still counts as played for that second.
     */
    private fun onRollStartLoading(adPreloader: AdPreloader) {
        if (adPreloader.ad.type == RtAdType.MIDROLL) {
            playedMidrolls.add(adPreloader.videoProgressWhenTriggered to adPreloader.ad)
        }
    }

    override fun onActivityConfigurationChanged(isFullscreen: Boolean) {
        // The comparison uses the old isFullscreen, which super updates afterwards, so the tracker
        // hears only real changes.
        if (this.isFullscreen != isFullscreen) {
            if (isFullscreen) {
                currentVastEventTracker?.onFullscreen()
            } else if (!isFullscreen) {
                currentVastEventTracker?.onExitFullscreen()
            }
        }
        super.onActivityConfigurationChanged(isFullscreen)
    }

    /**
     * Reads live values on each call: the position in whole seconds, a surface size of 0 when
     * there is no layout, false for an unknown fullscreen, and a playing flag that is true when no
     * pause-type state is present.
     */
    override fun fillParameters(template: String): String {
        val playInfo = player.currentPlayInfo
        val trackInfo = trackinfoResponse
        val videoOptions = optionsResponse
        return fillParaterizedString(
            template,
            trackInfo,
            videoOptions,
            playInfo.positionMs / 1000,
            playInfo.watchTime,
            surfaceLayout?.width ?: 0,
            surfaceLayout?.height ?: 0,
            isFullscreen ?: false,
            diagonalInches,
            appGuid,
            sessionGuid,
            findStatesByType(ControllerType.PAUSE).isEmpty(),
            pid,
            mid.toString(),
            videoOptions?.viewer,
            advertisingId,
            videoOptions?.referer,
            playerConfigProvider?.provideControllerConfig()?.pmid
        )!!
    }

    override fun onAdSkipClicked() {
        // The tracker records the skip before the controller acts on it.
        currentVastEventTracker?.onSkip()
        currentAdController?.onSkip()
    }

    override fun onAdWebPageClicked() {
        currentAdController?.onLinkClick()
    }

    /**
     * Created for each ad in onFinished and cleared in onAfterAd; also receives fullscreen and
     * skip events.
     */
    protected var currentVastEventTracker: VastEventTracker? = null
    private var currentAdController: BaseAdController? = null
    /**
     * Video counter used as the mid parameter in fillParameters.
     */
    private var mid = 0

    /**
     * clearState runs before the listener and the first ad start, because startNextAdInRow picks
     * preloaders by the row's triedAdCountInRow.
     */
    protected fun showAdRowInternal(adRow: AdRowInfo) {
        currentAdRow = adRow
        adRow.clearState()
        lifecycleListener.startRow(adRow)
        startNextAdInRow()
    }

    private fun startNextAdInRow() {
        // Picks the preloader at index triedAdCountInRow. For a row of two, index 2 yields null,
        // and the ad states are removed without finishRow being called. With no current row it
        // returns at once.
        val adPreloader = currentAdRow?.adPreloaders?.getOrNull(currentAdRow?.triedAdCountInRow ?: return)
        if (adPreloader == null) {
            changeState(remove = listOf(PausedByAdState::class, AdLoadingState::class))
            return
        }
        // Adding both states makes onStateChanged put the player in EMPTY with the loading UI.
        changeState(add = listOf(AdLoadingState(), PausedByAdState()))
        onRollStartLoading(adPreloader)
        lifecycleListener.startAdLoading(adPreloader.ad)
        listeners.forEach { it.onAdStartLoading(adPreloader.ad) }

        // The callback is set before preload and callListenerWhenReady, so it is in place
        // whichever call delivers the result.
        adPreloader.onFinished = onFinished@{ ad, responses, requestInfo ->
            lifecycleListener.finishAdLoading(ad, requestInfo)
            // Only the VAST of the last response is used to choose a creative.
            val vasts = responses.lastOrNull()?.vast
            val currentAdCreative = selectCreativeAndMediaFile(
                vasts, applicationContext
            )
            // A request error or no usable creative still goes through handleAd with a null
            // creative. onAfterAd then gets allowedNextRequest true, so the next ad in the row is
            // tried.
            if (requestInfo.exception != null || currentAdCreative == null) {
                handleAd(ad, responses, null, false, networkExecutor)
                onAfterAd(
                    AdPlayingInfo(
                        allowedNextRequest = true,
                        requestTime = 0,
                        adToShow = adPreloader.ad
                    ),
                    requestInfo.exception
                )
                return@onFinished
            }

            val adInfo = handleAd(
                ad, responses, currentAdCreative,
                optionsResponse?.mobile == true, networkExecutor
            )
            listeners.forEach {
                it.onAdRequestFinished(adInfo, requestInfo)
            }
            // With a limit of 2 and two ads already started, the next request is disallowed; a
            // limit of 0 or less means no cap.
            val maxAdCountInRow = limitForAdType(adPreloader.ad.type)
            val isMaxAdCountReached = currentAdRow?.startedAdCountInRow.let { started ->
                started != null && started >= maxAdCountInRow && maxAdCountInRow > 0
            }
            if (isMaxAdCountReached) {
                adInfo.allowedNextRequest = false
            }
            currentAdRow ?: return@onFinished
            adInfo.uiInfo ?: return@onFinished
            when {
                adInfo.vasts.isNotEmpty() && adInfo.adToShow != null -> {
                    currentVastEventTracker = VastEventTracker(
                        networkExecutor, adInfo.vasts,
                        logger = logger,
                        selectedCreativeIndex = currentAdCreative.selectedCreativeIndex
                    )
                    // A null controller, such as an unsupported media file, goes straight to
                    // onAfterAd, which moves on as if the ad had ended.
                    currentAdController = adControllerFromVast(
                        adInfo, viewState,
                        currentVastEventTracker!!,
                        selectedMediaFile = currentAdCreative
                    )
                    if (currentAdController == null) {
                        onAfterAd(adInfo)
                    } else {
                        listeners.forEach {
                            it.onStartPlayingAd(adInfo)
                        }
                        lifecycleListener.startPlayingAd(adInfo)
                        currentAdController?.play()
                    }
                }
            }
        }

        adPreloader.preload()
        // The counter is raised before callListenerWhenReady, so the row already points past this
        // ad when onFinished runs.
        currentAdRow!!.triedAdCountInRow += 1
        adPreloader.callListenerWhenReady()
    }

    /**
     * Continues the row only if the finished ad allowed another request, the cap is not reached
     * and hasNotShownAd holds. For example, with a row of three and a limit of 2, the third ad is
     * not loaded after two starts. Otherwise the row ends and the video resumes.
     */
    private fun onAfterAd(adPlayingInfo: AdPlayingInfo, error: Exception? = null) {
        if (error != null) {
            Functions.log("Ad finished with error ${error::class.simpleName}")
        }
        stopAd()
        currentVastEventTracker = null
        val maxAdCountInRow = limitForAdType(currentAdRow?.getLastTriedAd()?.ad?.type)
        val isMaxAdCountReached = if (maxAdCountInRow > 0) {
            currentAdRow!!.startedAdCountInRow >= maxAdCountInRow
        } else {
            false
        }
        if (adPlayingInfo.allowedNextRequest &&
            currentAdRow != null &&
            !isMaxAdCountReached &&
            currentAdRow!!.hasNotShownAd()
        ) {
            listeners.forEach {
                it.onAfterAd(adPlayingInfo, error, true)
            }
            lifecycleListener.finishPlayingAd(adPlayingInfo, error)
            startNextAdInRow()
            return
        }
        // finish ad loop
        currentAdRow?.let { lifecycleListener.finishRow(it) }
        listeners.forEach {
            it.onAfterAd(adPlayingInfo, error, false)
        }
        // Removing the ad states lets onStateChanged restore normal video state; after a postroll
        // the subclass is also told the video finished.
        continueVideoAfterAd()
        if (adPlayingInfo.adToShow?.type == RtAdType.POSTROLL) {
            onVideoFinishedWithPostrolls()
        }
    }

    private fun continueVideoAfterAd() {
        changeState(
            remove = listOf(AdPlayingState::class, AdLoadingState::class, PausedByAdState::class)
        )
    }

    /**
     * Matches a limit by case-insensitive enum name, so a limit named midroll applies to MIDROLL.
     * An unlisted type gets MAX_ADS_IN_ROW, and a null type gets 0, which callers treat as no cap.
     */
    private fun limitForAdType(adType: RtAdType?): Int {
        adType ?: return 0
        return optionsResponse?.limits?.firstOrNull {
            it.name.equals(adType.name, true)
        }?.limit ?: MAX_ADS_IN_ROW
    }

    private fun adControllerFromVast(
        adPlayingInfo: AdPlayingInfo,
        view: RtPlayerView,
        vastEventTracker: VastEventTracker,
        selectedMediaFile: SelectedVastCreativeMediaFile
    ): BaseAdController? {
        val responseVast = adPlayingInfo.vasts.lastOrNull() ?: return null
        // Follows the selected creative and media file indices inside the first Ad's InLine; a
        // missing level at any step yields null.
        val mediaFile = responseVast.ad?.firstOrNull()?.inLine?.creatives?.getOrNull(
            selectedMediaFile.selectedCreativeIndex
        )?.mediaFiles?.getOrNull(selectedMediaFile.selectedMediaFileIndex) ?: return null
        // Holds the position from the previous progress callback, so isProgressReached can detect
        // when the ad crosses requestTime. For example, requestTime 5 is compared as 5000 ms, and
        // the next ad is preloaded at that point.
        val previousAdProgress = AtomicLong()
        val adListener = object : AdControllerListener {
            override fun onAdReadyForPlay() {
                changeState(
                    add = listOf(AdPlayingState())
                )
            }

            override fun onAdStarted() {
                // Counted when playback starts, not when loading starts; this is the number that
                // all three cap checks compare.
                currentAdRow?.startedAdCountInRow = (currentAdRow?.startedAdCountInRow ?: 0) + 1
            }

            override fun onAdFinished(error: Exception?) {
                onAfterAd(adPlayingInfo, error)
            }

            override fun onErrorLoading(e: java.lang.Exception?) {
            }

            override fun goToUrl(url: String) {
                openUrl(url, applicationContext)
            }

            override fun onAdProgress(position: Long, duration: Long) {
                val maxAdCountInRow = limitForAdType(adPlayingInfo.adToShow?.type)
                val isMaxAdCountReached = if (maxAdCountInRow > 0) {
                    currentAdRow!!.startedAdCountInRow >= maxAdCountInRow
                } else {
                    false
                }
                if (adPlayingInfo.allowedNextRequest &&
                    currentAdRow != null &&
                    !isMaxAdCountReached &&
                    isProgressReached(previousAdProgress.get(), adPlayingInfo.requestTime * 1000L, position)
                ) {
                    // preload next ad
                    currentAdRow?.getNextAdToPlay()?.preload()
                }
                previousAdProgress.set(position)
                lifecycleListener.adProgress(position, duration)
            }

            override fun onBufferingProgress(progress: Float) {
                Functions.log("onBufferingProgress()")
            }

            override fun onDurationLeftChanged(durationLeftMillis: Long) {
                Functions.log("onDurationLeftChanged($durationLeftMillis)")
            }
        }

        // The check includes LOLLIPOP itself.
        val sdkVersionGreaterThanLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        // The MP4 content type takes priority. Otherwise FacebookAdsController is used only when
        // apiFramework equals the given string and the SDK check passes; any other media file
        // yields null.
        val controller = if (selectedMediaFile.adType == RtAdContentType.MP4) {
            Mp4AdsController(
                mediaFile, player, adListener,
                vastEventTracker, adPlayingInfo, view
            )
        } else if (mediaFile.apiFramework == "fbaudience" && sdkVersionGreaterThanLollipop) {
            FacebookAdsController(
                mediaFile, adListener,
                vastEventTracker, adPlayingInfo, view
            )
        } else {
            null
        }
        return controller
    }

    companion object {
        /**
         * Marks that no progress second has been recorded yet.
         */
        private const val PROGRESS_NOT_SET = -1
        /**
         * Also used when no options response is loaded.
         */
        private const val MAX_ADS_IN_ROW = 2 // used when the options set no limit for the ad type
    }
}
