/*
 * Plays one video at a time by keeping a list of controller states that can be active together,
 * and derives player behaviour and the UI layer from that list. playVideo stops the previous
 * video, enters ObtainingOptionsState, and sends the options and trackinfo requests as one
 * cancellable group. After that, player callbacks add buffering, ready and error states, while
 * user input, audio focus, background visibility and an Rx hide timer add or remove pause and
 * hidden-controls states. Every transition goes through changeState, which resolves conflicts and
 * passes only the difference to onStateChanged. onStateChanged then sets the RtPlayer mode,
 * playWhenReady, the play button and the visible layer. The cached responses that isLive,
 * streamSpecFromOptions and errorFromOptions read are cleared by stopCurrentVideo, so they
 * describe only the current video.
 */
package ru.renritec.rutubeplayer.player.controller

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.IOException
import java.net.URLEncoder
import java.util.Formatter
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor
import ru.renritec.rutubeapi.network.log.events.RtLogViewportModeEvent
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest
import ru.renritec.rutubeapi.network.request.options.RtLiveStream
import ru.renritec.rutubeapi.network.request.options.RtLiveStreams
import ru.renritec.rutubeapi.network.request.options.RtOptionsResponse
import ru.renritec.rutubeapi.network.request.options.RtPlayOptionsRequest
import ru.renritec.rutubeapi.network.request.streaminfo.RtStreamInfoResponse
import ru.renritec.rutubeapi.network.request.trackinfo.RtPlayTrackinfoRequest
import ru.renritec.rutubeapi.network.request.trackinfo.RtPlayTrackinfoResponse
import ru.renritec.rutubeapi.network.utils.Source
import ru.renritec.rutubeplayer.R
import ru.renritec.rutubeplayer.model.PlayButtonState
import ru.renritec.rutubeplayer.model.RtCacheSpan
import ru.renritec.rutubeplayer.model.RtProblemDetails
import ru.renritec.rutubeplayer.model.RtQualitiesInfo
import ru.renritec.rutubeplayer.model.RtStreamProtocol
import ru.renritec.rutubeplayer.model.RtVideo
import ru.renritec.rutubeplayer.model.RtVideoQuality
import ru.renritec.rutubeplayer.model.VideoPlaybackInfo
import ru.renritec.rutubeplayer.player.IRtPlayerListener
import ru.renritec.rutubeplayer.player.RtBufferingReason
import ru.renritec.rutubeplayer.player.RtPlayer
import ru.renritec.rutubeplayer.player.RtVideoStreamSpec
import ru.renritec.rutubeplayer.player.controller.exception.AgeLimit18Exception
import ru.renritec.rutubeplayer.player.controller.exception.UnknownNetworkException
import ru.renritec.rutubeplayer.player.controller.exception.VideoLoadingCustomException
import ru.renritec.rutubeplayer.player.controller.state.ControllerState
import ru.renritec.rutubeplayer.player.controller.state.ControllerStateGroup
import ru.renritec.rutubeplayer.player.controller.state.ControllerType
import ru.renritec.rutubeplayer.player.controller.state.ad.AdLoadingState
import ru.renritec.rutubeplayer.player.controller.state.ad.AdPlayingState
import ru.renritec.rutubeplayer.player.controller.state.other.HiddenControlsState
import ru.renritec.rutubeplayer.player.controller.state.other.NextVideoState
import ru.renritec.rutubeplayer.player.controller.state.pause.BackgroundState
import ru.renritec.rutubeplayer.player.controller.state.pause.LostAudioFocusState
import ru.renritec.rutubeplayer.player.controller.state.pause.PausedByAdState
import ru.renritec.rutubeplayer.player.controller.state.pause.PausedByUserState
import ru.renritec.rutubeplayer.player.controller.state.pause.PausedByVideoEnd
import ru.renritec.rutubeplayer.player.controller.state.pause.UserDraggingProgressState
import ru.renritec.rutubeplayer.player.controller.state.video.AdultWarningState
import ru.renritec.rutubeplayer.player.controller.state.video.BufferizingChunksVideoState
import ru.renritec.rutubeplayer.player.controller.state.video.NoVideoState
import ru.renritec.rutubeplayer.player.controller.state.video.ObtainingManifestVideoState
import ru.renritec.rutubeplayer.player.controller.state.video.ObtainingOptionsState
import ru.renritec.rutubeplayer.player.controller.state.video.VideoFatalErrorState
import ru.renritec.rutubeplayer.player.controller.state.video.VideoReadyForPlayState
import ru.renritec.rutubeplayer.player.controller.state.findStateByClass
import ru.renritec.rutubeplayer.player.controller.state.findStateByGroup
import ru.renritec.rutubeplayer.player.controller.state.findStatesByType
import ru.renritec.rutubeplayer.ui.view.AspectRatioSurfaceLayout
import ru.renritec.rutubeplayer.ui.view.playercontrols.IPlayerControlsListener
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerControlsError
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerUiState

/**
 * Контроллер вьюшки с видео, контролами и настройками.
 *
 * Управляет проигрыванием видео, анимацией интерфейса, собирает из запросов к серверу всю информацию для проигрывателя
 * и находит ошибки которые нужно показать пользователю.
 *
 * Общение с API примерно такое:
 * 1. Вызван [playVideo]
 * 2. [onStartVideoInitialization] - уведомление об инициализации
 * 3. [onStartOptionsRequst] - уведомление что начат запрос к API
 * 4. Опционально, [interceptVideoOpen] - листенер может перехватить открытие видео.
 * 5. При выходе вызывается [stopCurrentVideo]
 */
abstract class RenritecPlayerController(
    protected val applicationContext: Context,
    protected val networkExecutor: RtNetworkExecutor,
    @PublishedApi internal val isAdultConfirmedSource: Source<Boolean>?,
    protected val listeners: ArrayList<IPlayerControllerListener>,
    protected val playerConfigProvider: RtPlayerConfigProvider?,
    protected var appGuid: String,
    protected var sessionGuid: String,
    private val optionsReferrer: String? = null,
) : IRtPlayerListener, IPlayerControlsListener {

    /**
     * Running total of seconds skipped by consecutive taps in one direction, shown in the skip
     * animation; null means no run is in progress. It is reset by onSkipAnimationFinished or when
     * the tap direction changes.
     */
    private var alreadySkippedSeconds: Int? = null
    var diagonalInches: Float = 0f
    /**
     * Null until the first onActivityConfigurationChanged call, so that first call only records
     * the orientation and sends no viewport event.
     */
    protected var isFullscreen: Boolean? = null
    private var lastSkippedRight: Boolean? = null // null - не перематывали
    /**
     * Read by isLive, streamSpecFromOptions, errorFromOptions and onTimelineChaged, and cleared in
     * stopCurrentVideo, so while it is null the video is treated as not live and no stream spec
     * can be built.
     */
    protected var optionsResponse: RtOptionsResponse? = null
    /**
     * Only its streamUrl is read here, as the URL of the DRM DASH stream in streamSpecFromOptions.
     * It is also passed to listeners with a fatal error.
     */
    protected var streamInfoResponse: RtStreamInfoResponse? = null
    /**
     * The pending auto-hide timer; hideInterfaceAfter disposes any previous one first, so at most
     * one is pending.
     */
    private var timerSubscription: Disposable? = null
    protected var trackinfoResponse: RtPlayTrackinfoResponse? = null
    /**
     * Set by playVideo only after stopCurrentVideo has run, and set back to null at the very end
     * of stopCurrentVideo. requestGroupId embeds its hash, so the group must be cancelled while it
     * is still set.
     */
    var video: RtVideo? = null
        private set // можно узнать какое сейчас видео проигрывается
    protected val viewState = RtPlayerViewState()

    // Отставание от края трансляции.
    private var positionBehindStreamMillis = MIN_DELAY_FROM_STREAM_SEC

    /**
     * Receives a snapshot of the listener list taken in init; listeners added later reach the
     * player only through addListener, which registers them on both sides.
     */
    protected var player: RtPlayer

    protected val audioFocusManager: AudioFocusManager

    open var surfaceLayout: AspectRatioSurfaceLayout?
        get() = player.getSurfaceLayout()
        set(value) {
            player.setSurfaceLayout(value)
        }

    /**
     * Starts with NoVideoState, so the controller begins in the "no video" condition. changeState
     * drops a new state whose class is already active, so each class appears here at most once.
     */
    private val states: ArrayList<ControllerState> = arrayListOf<ControllerState>().apply {
        add(NoVideoState())
    }

    init {
        // The controller is first in the player's listener list, followed by the listeners passed
        // at construction.
        val playerListeners = mutableListOf<IRtPlayerListener>()
        playerListeners.add(this)
        playerListeners.addAll(listeners)

        player = RtPlayer(
            applicationContext,
            networkExecutor,
            playerListeners,
        )

        val manager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A true argument removes LostAudioFocusState and any other value adds it, so audio focus
        // changes go through the same state machine as the other pauses.
        audioFocusManager = AudioFocusManager(manager) {
            when {
                it -> {
                    changeState(remove = listOf(LostAudioFocusState::class))
                }
                else -> {
                    changeState(add = listOf(LostAudioFocusState()))
                }
            }
        }
    }

    // region STATE MACHINE

    /**
     * Изменяет состояние машины состояний, добавляет и удаляет переданные в метод состояния согласно
     * правилам приведения состояния.
     *
     * Логика такая:
     * 1. Из [add] убираю состояния, которые уже активны.
     * 2. Если все новые состояния уже активны и ни одно из [remove] не активно, ничего не делаю.
     * 3. Активные состояния классов из [remove] отмечаю как **останавливаемые**.
     * 4. Для каждого **нового** состояния прохожу по списку **текущих** состояний и спрашиваю,
     *    отменяет ли новое состояние текущее. Такие тоже отмечаю как останавливаемые.
     * 5. Для каждого нового состояния с группой отмечаю как останавливаемое активное состояние той же группы.
     * 6. Затем добавляю все **новые** состояния и удаляю все останавливаемые.
     * 7. Если что-то изменилось, вызываю [onStateChanged].
     */
    protected open fun changeState(
        add: List<ControllerState> = emptyList(),
        remove: List<KClass<out ControllerState>> = emptyList(),
    ) {
        // убираем из списка состояния, которые уже активны
        val uniqueAdd = add.toMutableList()
        // uniqueAdd holds the states to add. A new state whose class is
        // already active is dropped, so the active instance is kept and the new instance is
        // discarded.
        states.forEach { state ->
            uniqueAdd.findStateByClass(state::class)?.let { uniqueAdd.remove(it) }
        }

        // ничего нового не добавляю и не пытаюсь выключить выключенное
        if (
            !(hasAllStates(uniqueAdd.map { it::class }) &&
                hasAnyStates(remove).not())
        ) {
            // начинаем тушить предыдущие состояния
            val statesToCancel = hashSetOf<ControllerState>()

            // активные состояния, классы которых переданы на удаление
            val statesClassesToCancel = remove.mapNotNull { stateClass ->
                this.states.findStateByClass(stateClass)
            }
            // Reaching this block means either a new class is being added or some class in remove
            // is active. For example, adding HiddenControlsState while it is already active
            // empties uniqueAdd, hasAllStates of an empty list is true and there is nothing to
            // remove, so the call does nothing. statesToCancel is a set, so a state that is both
            // named in remove and cancelled by a new state is removed and reported once.
            statesToCancel.addAll(statesClassesToCancel)

            // состояния, которые отменяются новыми состояниями
            uniqueAdd.forEach { newState ->
                this.states.forEach { oldState ->
                    if (newState.cancelsPrevState(oldState)) {
                        // Only states that were active before this call are tested; new states in
                        // the same add list are not checked against each other.
                        statesToCancel.add(oldState)
                    }
                }
                // активное состояние из той же группы замещается новым
                newState.group()?.let { group ->
                    this.states.findStateByGroup(group)?.let { statesToCancel.add(it) }
                }
            }

            // Adding before removing is safe because statesToCancel holds only instances that were
            // already active, not the ones being added now.
            states.addAll(uniqueAdd)
            states.removeAll(statesToCancel)

            if (uniqueAdd.isNotEmpty() || statesToCancel.isNotEmpty()) {
                // Listeners of the state machine see only the difference, not the full list; the
                // full list stays available through states.
                onStateChanged(
                    added = uniqueAdd,
                    removed = statesToCancel.toList(),
                )
            }
        }
    }

    /**
     * Вызывается при изменении состояния в стейт-машине
     *
     * @param added состояния которые добавлены в стейт-машину.
     *
     * @param removed состояния которые удалены из стейт-машины.
     */
    protected open fun onStateChanged(
        added: List<ControllerState>,
        removed: List<ControllerState>,
    ) {
        // This looks at the states added in this call, not at the active list, so only the
        // transition into NoVideoState takes the empty branch below.
        val hasNoVideo = added.findStateByClass(NoVideoState::class) != null
        // While PausedByAdState or NextVideoState is active, the player mode, playWhenReady and
        // the controls layer are left as they are.
        if (hasNoVideo.not() && allowedToManageControls()) {
            player.setState(RtPlayer.STATE.VIDEO)
            val statesWithCurrentPause = findStatesByType(type = ControllerType.PAUSE)
            // Playback runs only when no PAUSE-type state is active. With two PAUSE-type states
            // active, removing one of them still leaves playback stopped.
            val isPlaying = statesWithCurrentPause.isEmpty()
            // The button shows the action that is available: PAUSE while playing, PLAY while
            // paused.
            viewState.setPlayButtonState(
                if (isPlaying) {
                    PlayButtonState.PAUSE
                } else {
                    PlayButtonState.PLAY
                },
            )
            player.setVideoPlayWhenReady(isPlaying)

            // Only the user pause is reported to listeners: true when PausedByUserState is added
            // and false when it is removed. If one call does both, the add wins.
            if (added.findStateByClass(PausedByUserState::class) != null) {
                this.listeners.forEach {
                    it.onPlayButtonClick(
                        true,
                        player.getCurrentPlayInfo(),
                    )
                }
            } else if (removed.findStateByClass(PausedByUserState::class) != null) {
                this.listeners.forEach {
                    it.onPlayButtonClick(
                        false,
                        player.getCurrentPlayInfo(),
                    )
                }
            }

            // обновляем интерфейс
            val isHiddenControls = hasAllStates(listOf(HiddenControlsState::class))
            // changeState cancels the active state of a group when a new state of that group
            // arrives, so this is the current video-loading stage.
            val videoState = states.findStateByGroup(ControllerStateGroup.VIDEO)
            val isPaused = findStatesByType(ControllerType.PAUSE).isNotEmpty()
            // With controls hidden, only a bare spinner during chunk buffering is shown, and
            // nothing otherwise.
            if (isHiddenControls) {
                if (videoState is BufferizingChunksVideoState) {
                    setControlsVisibility(PlayerUiState.LOADING, setupHideTimer = false)
                } else {
                    setControlsVisibility(PlayerUiState.EMPTY, setupHideTimer = false)
                }
            } else {
                // Other video-group states leave the layer unchanged here; the adult warning and
                // fatal error layers are set further down.
                when (videoState) {
                    is VideoReadyForPlayState -> {
                        // The auto-hide timer is requested only while playing, so paused controls
                        // stay on screen.
                        setControlsVisibility(
                            PlayerUiState.CONTROLS_AND_PLAY,
                            setupHideTimer = isPaused.not(),
                        )
                    }
                    is BufferizingChunksVideoState -> {
                        setControlsVisibility(PlayerUiState.CONTROLS_AND_LOADING, setupHideTimer = false)
                    }
                    is ObtainingOptionsState -> {
                        setControlsVisibility(PlayerUiState.LOADING, setupHideTimer = false)
                    }
                    is ObtainingManifestVideoState -> {
                        setControlsVisibility(PlayerUiState.LOADING, setupHideTimer = false)
                    }
                }
            }
        }

        // Entering NoVideoState clears the UI, switches the player to its empty mode and stops the
        // current stream.
        if (hasNoVideo) {
            setControlsVisibility(PlayerUiState.EMPTY, setupHideTimer = false)
            player.setState(RtPlayer.STATE.EMPTY)
            player.stopCurrentVideo()
        }

        // These error layers are applied after the branch above, so in the same call they override
        // the layer chosen there.
        if (added.findStateByClass(AdultWarningState::class) != null) {
            val message = applicationContext.getString(R.string.player_age_limit_18)
            val button = applicationContext.getString(
                R.string.player_i_am_18,
            )
            val exception = AgeLimit18Exception()
            val error = PlayerControlsError(message, false, null, null, button, exception)
            viewState.setError(error)
            setControlsVisibility(PlayerUiState.ERROR, setupHideTimer = false)
        }

        // Listeners receive the error together with the three cached responses, any of which may
        // be null.
        val errorState = added.findStateByClass(VideoFatalErrorState::class) as? VideoFatalErrorState
        if (errorState != null) {
            this.listeners.forEach {
                it.onGrayErrorShown(
                    errorState.playerControlsError,
                    optionsResponse,
                    trackinfoResponse,
                    streamInfoResponse,
                )
            }
            viewState.setError(errorState.playerControlsError)
            setControlsVisibility(PlayerUiState.ERROR, setupHideTimer = false)
        }
    }

    protected fun findStatesByType(type: ControllerType): List<ControllerState> {
        return states.findStatesByType(type)
    }

    /**
     * Returns true for an empty list, which changeState relies on to detect that nothing new is
     * being added.
     */
    protected fun hasAllStates(stateClasses: List<KClass<out ControllerState>>): Boolean {
        stateClasses.forEach {
            if (states.findStateByClass(it) == null) {
                return false
            }
        }

        return true
    }

    /**
     * Returns false for an empty list, so an empty remove argument never forces a transition.
     */
    protected fun hasAnyStates(stateClasses: List<KClass<out ControllerState>>): Boolean {
        stateClasses.forEach {
            if (states.findStateByClass(it) != null) {
                return true
            }
        }

        return false

    }

    /**
     * Blocked while an ad pause or a switch to the next video is active.
     */
    private fun allowedToManageControls(): Boolean {
        // во время паузы на рекламу и перехода к следующему видео контролами не управляем
        val isPausedByAd = states.findStateByClass(PausedByAdState::class) != null

        val isGoingNext = states.findStateByClass(NextVideoState::class) != null
        val notBlocked = isPausedByAd.not() && isGoingNext.not()
        return notBlocked
    }

    // endregion

    // region PUBLIC CONTROLS
    fun onAttachView(view: RtPlayerView) {
        // The view is held by viewState; while detached, viewState has no view to show on.
        viewState.view = view
    }

    fun onDetachView() {
        viewState.view = null
    }

    /**
     * The listener is registered on both the controller and the player, so it gets controller
     * events and raw player callbacks; removeListener undoes both.
     */
    fun addListener(listener: IPlayerControllerListener) {
        this.listeners.add(listener)
        this.player.addListener(listener)
    }

    fun removeListener(listener: IPlayerControllerListener) {
        this.listeners.remove(listener)
        this.player.removeListener(listener)
    }

    open fun playVideo(video: RtVideo) {
        // Stopping first cancels the previous video's requests under its own group id and sends
        // onStopCurrentVideo before video is replaced.
        stopCurrentVideo()

        listeners.forEach { it.onStartVideoInitialization(video) }
        // Must be set before requestGroupId is called below, because the group id embeds this
        // video's hash.
        this.video = video

        // Pauses left from the previous video are cleared. BackgroundState is not in this list and
        // survives the switch; the ad states went with NoVideoState in stopCurrentVideo.
        changeState(
            add = listOf(ObtainingOptionsState()),
            remove = listOf(
                AdultWarningState::class,
                NextVideoState::class,
                PausedByUserState::class,
                PausedByVideoEnd::class,
                UserDraggingProgressState::class,
                LostAudioFocusState::class,
            ),
        )

        // Audio focus is requested for every new video; stopCurrentVideo abandons it only when a
        // video was set.
        audioFocusManager.requestAudioFocus()

        listeners.forEach { it.onStartOptionsRequst(video.videoHash) }

        // When optionsReferrer is null a fixed default referrer is used; the value is URL-encoded
        // as UTF-8 before it goes into the options request.
        val referer = optionsReferrer ?: "https://ios.videohost.example"
        val requestOptions = RtPlayOptionsRequest(
            video.videoHash,
            URLEncoder.encode(referer, "utf-8"),
            video.optionsParams,
            requestGroupId(),
        )

        val videoId: String = video.videoHash
        val requestTrackinfo = RtPlayTrackinfoRequest(videoId, requestGroupId())
        val requests: List<BaseJsonRequest<*>> = listOf(requestOptions, requestTrackinfo)
        // Both requests share requestGroupId, so stopCurrentVideo cancels them together. They run
        // as one list with a 10000 ms timeout, and PlayVideoRequestListener receives the
        // controller and the request list.
        networkExecutor.executeList(requests, PlayVideoRequestListener(this, requests), OPTIONS_TIMEOUT_MILLIS)
    }

    open fun haveVideo(): Boolean {
        return video != null
    }

    open fun onDestroy() {
        // Stopping before release lets listeners receive onStopCurrentVideo with playback info
        // while the player still exists.
        stopCurrentVideo()
        player.release()
    }

    fun selectQuality(quality: RtVideoQuality) {
        player.selectQuality(quality)
    }

    fun getAvailableQualities(): RtQualitiesInfo? {
        return player.getAvailableQualities()
    }

    /**
     * A viewport event is sent only when the mode actually changes after it is known. For example,
     * a first call with true only stores it, and a later call with false sends PORTRAIT.
     */
    open fun onActivityConfigurationChanged(isFullscreen: Boolean) {
        this.isFullscreen?.let {
            if (it != isFullscreen) {
                this.listeners.forEach {
                    it.onViewportChanged(
                        if (isFullscreen) {
                            RtLogViewportModeEvent.RtLogViewportMode.FULLSCREEN
                        } else {
                            RtLogViewportModeEvent.RtLogViewportMode.PORTRAIT
                        },
                    )
                }
            }
        }
        this.isFullscreen = isFullscreen
    }

    // юзер свернул плеер или вернул обратно
    open fun onPlayerVisibilityChanged(isVisible: Boolean) {
        // Hiding the player adds BackgroundState and showing it removes that state; other pauses
        // stay in force.
        if (isVisible) {
            changeState(remove = listOf(BackgroundState::class))
        } else {
            changeState(add = listOf(BackgroundState()))
        }
    }

    private fun requestGroupId(): String {
        // The id combines the video hash with the runtime class name, for example
        // "abc-MyController" for hash "abc". With no video the hash part renders as "null".
        return "${video?.videoHash}-${this::class.java.simpleName}"
    }

    fun onTextureViewCreated(amSurfaceLayout: AspectRatioSurfaceLayout?) {
        // Skips the call when the same layout is set again, so the player does not re-attach its
        // surface.
        if (player.getSurfaceLayout() == amSurfaceLayout) {
            return
        }
        player.setSurfaceLayout(amSurfaceLayout)
    }

    fun onTextureViewDestroyed() {
        player.setSurfaceLayout(null)
    }

    /** Подбирает наиболее подходящий вид потока. */
    @PublishedApi internal fun streamSpecFromOptions(): RtVideoStreamSpec? {
        // Returns null unless the options response exists and reports success. Otherwise it picks
        // the first stream that fits, in this order: DRM DASH, VOD HLS, first live HLS.
        val response = optionsResponse
        if (response?.isSuccess() != true) {
            return null
        }

        val dashUrl = optionsResponse?.video_balancer?.drmDash
        // The DASH branch needs a drmDash URL, a drm_token and a stream URL from the stream info.
        // The URL used for playback is streamInfoResponse.streamUrl, while drmDash only gates the
        // branch.
        if (dashUrl != null && optionsResponse?.drm_token != null && streamInfoResponse?.streamUrl != null) {
            return RtVideoStreamSpec(
                streamInfoResponse?.streamUrl!!,
                RtStreamProtocol.DASH,
                optionsResponse?.drm_token,
            )
        }

        val vodM3U8Url = optionsResponse?.video_balancer?.m3u8
        if (vodM3U8Url != null) {
            return RtVideoStreamSpec(
                optionsResponse?.video_balancer?.m3u8!!,
                RtStreamProtocol.HLS,
            )
        }

        // Only the first live HLS entry is considered.
        val liveM3U8Url = optionsResponse?.live_streams?.hls?.firstOrNull()
        if (liveM3U8Url != null) {
            return RtVideoStreamSpec(
                optionsResponse?.live_streams?.hls?.firstOrNull()?.url!!,
                RtStreamProtocol.HLS,
            )
        }

        return null
    }

    /**
     * Returns null whenever streamSpecFromOptions finds a playable stream; errors come from the
     * options data only when no stream is available.
     */
    @PublishedApi internal fun errorFromOptions(): PlayerControlsError? {
        val language = optionsResponse?.detail?.languages?.getOrNull(0)

        val streamSpec = streamSpecFromOptions()
        return when {
            streamSpec != null -> {
                // видео готово для проигрывания, ошибка не нужна
                null
            }
            language != null -> {
                // The description is used if it is non-blank, otherwise the title, otherwise an
                // empty text.
                val title = language.description?.takeIf { it.isNotBlank() } ?: language.title ?: ""
                val url = language.url_title ?: ""
                val errorUrl = optionsResponse?.detail?.image
                val exception: Exception = VideoLoadingCustomException()
                PlayerControlsError(
                    title,
                    true,
                    url,
                    errorUrl,
                    null,
                    exception,
                )
            }
            else -> {
                // ошибка без url и кнопки - универсальный хинт про проблемы в сети
                PlayerControlsError(
                    applicationContext.getString(R.string.player_network_error),
                    false,
                    null,
                    null,
                    null,
                    UnknownNetworkException(),
                )
            }
        }
    }

    /**
     * Сброс плеера и останов запросов.
     */
    open fun stopCurrentVideo() {
        // Playback info is captured before NoVideoState stops the player. The bitrate is converted
        // by /1024, for example 2048000 → 2000.
        val playbackInfo = player.getCurrentPlayInfo()
        playbackInfo.bitrateEstimateKbps = player.getNetworkBitrateEstimate() / 1024
        // Adding NoVideoState makes onStateChanged clear the UI and stop the player. It also
        // cancels the states that NoVideoState itself cancels.
        changeState(add = listOf(NoVideoState()))
        // Requests are cancelled and listeners notified only when a video was set, so repeated
        // calls or a call before any video do nothing here.
        if (video != null) {
            // отменяем запросы текущего видео
            networkExecutor.cancelRequestGroup(requestGroupId())
            // Listeners get the playback info captured above, before the player was stopped.
            listeners.forEach { it.onStopCurrentVideo(playbackInfo, player.getVideoInfo()) }
        }
        if (video != null) {
            audioFocusManager.abandonAudioFocus()
        }

        // сбрасываем прогресс
        viewState.setVideoPosition(0)
        viewState.setVideoDuration(0)
        viewState.setVideoProgress(0f)

        // Clearing the responses makes isLive false and streamSpecFromOptions null until the next
        // video's responses arrive.
        trackinfoResponse = null
        optionsResponse = null
        streamInfoResponse = null
        // Also called directly, because when NoVideoState is already active changeState does
        // nothing and onStateChanged does not stop the player.
        player.stopCurrentVideo()
        // Cleared last, after requestGroupId has used the hash above.
        video = null
    }

    /**
     * True only when the options response lists at least one live HLS stream.
     */
    fun isLive(): Boolean {
        return optionsResponse != null &&
                optionsResponse?.live_streams != null &&
                (optionsResponse?.live_streams?.hls?.size ?: 0) > 0
    }

    /**
     * Converts a fraction of the duration to milliseconds. For example, 0.25 with a duration of
     * 600000 ms seeks to 150000 ms. It does nothing without a video.
     */
    fun seekToPtogress(seekProgress: Float) {
        if (video == null) return
        if (isLive()) {
            val seekToMs = (seekProgress * player.getCurrentPlayInfo().durationMs).toLong()
            // For live streams the progress bar is driven by updateLiveProgress rather than by
            // onProgressChanged, so it is refreshed right after the seek.
            player.seekTo(seekToMs)

            // обновляем прогресс трансляции
            updateLiveProgress()
        } else {
            val seekToMs = (seekProgress * player.getCurrentPlayInfo().durationMs).toLong()
            player.seekTo(seekToMs)
        }
    }

    /**
     * Обновляет прогресс трансляции: позиция показывается как отставание от края трансляции.
     */
    private fun updateLiveProgress() {
        // The position is shown as a negative lag behind the live edge. For example, a duration of
        // 3600000 and a position of 3590000 give a lag of 10000, a progress of about 0.997 and a
        // shown position of -10000.
        if (!isLive()) {
            return
        }
        val durationMs: Long = player.getCurrentPlayInfo().durationMs
        val currentPositionMs: Long = player.getCurrentPlayInfo().positionMs
        positionBehindStreamMillis = (durationMs - currentPositionMs).toInt()
        // A position past the duration would give a negative lag, so it is clamped to zero.
        positionBehindStreamMillis = Math.max(positionBehindStreamMillis, 0)
        viewState.setVideoProgress(currentPositionMs.toFloat() / durationMs)
        viewState.setVideoPosition(-positionBehindStreamMillis.toLong())
    }

    // endregion

    // region VIEW STATE CONTROLS
    protected fun setControlsVisibility(newState: PlayerUiState, setupHideTimer: Boolean) {
        setControlsVisibility(setOf(newState), setupHideTimer)
    }

    protected fun setControlsVisibility(
        newStates: Set<PlayerUiState>,
        setupHideTimer: Boolean,
    ) {
        // The timer starts only when the set contains VIDEO_CONTROLS and the caller asked for it;
        // in every other case a pending hide is cancelled.
        viewState.switchToState(newStates)
        if (newStates.contains(PlayerUiState.VIDEO_CONTROLS) && setupHideTimer) {
            // по таймауту скрываем интерфейс
            hideInterfaceAfter(InterfaceHideTimeout.LONG)
        } else {
            cancelPendingHide()
        }
    }

    private fun hideInterfaceAfter(timeout: InterfaceHideTimeout) {
        cancelPendingHide()
        // After the timeout, on the main thread, HiddenControlsState is added through changeState.
        // Errors from the timer are ignored.
        timerSubscription = Observable
            .timer(timeout.millis, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { changeState(add = listOf(HiddenControlsState())) },
                { },
            )
    }

    private fun cancelPendingHide() {
        timerSubscription?.dispose()
        timerSubscription = null
    }

    // endregion

    // region PLAYER CALLBACKS
    override fun onSourceError(
        error: Int,
        message: String?,
        exception: Exception?,
        currentPlayInfo: VideoPlaybackInfo,
        problemDetails: RtProblemDetails?,
    ) {
        val title = applicationContext.getString(R.string.player_network_error)
        // A null exception is replaced so the error always carries a cause.
        val cause: Exception = exception ?: UnknownNetworkException()
        val button = "Попробовать снова"
        val controlsError = PlayerControlsError(title, false, null, null, button, cause)
        // The playback info is kept in the error state so onErrorButtonClick can restart from the
        // failed position.
        changeState(add = listOf(VideoFatalErrorState(controlsError, currentPlayInfo)))
    }

    override fun onProgressChanged(playbackInfo: VideoPlaybackInfo) {
        // Live progress is shown as lag behind the edge by updateLiveProgress, so the player's
        // VOD-style progress is ignored.
        if (isLive()) {
            return
        }
        viewState.setVideoProgress(playbackInfo.progress)
        viewState.setVideoDuration(playbackInfo.durationMs)
        viewState.setVideoPosition(playbackInfo.positionMs)
    }

    override fun onCacheChanged(spans: List<RtCacheSpan>) {
        // Cache spans are ignored until a duration of at least 1 ms is known, for example while it
        // is still 0 before the timeline arrives.
        if (player.getCurrentPlayInfo().durationMs.toFloat() < 1) {
            return
        }

        viewState.setCacheSpans(spans)
    }

    override fun onTimelineChaged(duration: Long, bitrate: Int, bitrates: List<Int>?, edge: String) {
        // The DVR flag comes from the first live HLS stream and is false when there is none.
        val isLiveDVR = optionsResponse?.live_streams?.let { liveStreams: RtLiveStreams ->
            liveStreams.hls?.let { hlsLiveStreams: List<RtLiveStream> ->
                hlsLiveStreams.firstOrNull()?.is_dvr
            }
        } ?: false
        viewState.setLiveStreamMode(isLive(), isLiveDVR)

        if (!isLive()) {
            // For VOD a non-zero startProgress takes priority; otherwise startSeconds is converted
            // to milliseconds, for example 12.5 becomes 12500.
            if (video?.startProgress != null && video?.startProgress != 0f) {
                seekToPtogress(video?.startProgress!!)
            } else if (video?.startSeconds != null) {
                player.seekTo((video?.startSeconds!! * 1000).toLong())
            }
        } else { //LIVE
            // For live streams a startProgress of 0 jumps to the live edge, any other non-null
            // value seeks to that fraction, and null leaves the position unchanged.
            if (video?.startProgress != null && video?.startProgress == 0f) {
                seekToPtogress(1f)
                return
            } else if (video?.startProgress != null) {
                seekToPtogress(video?.startProgress!!)
            }
        }
    }

    override fun onStartDownloadingHlsManifest() {
    }

    override fun onPlayerStateBuffering(playbackInfo: VideoPlaybackInfo, bufferingReason: RtBufferingReason) {
        // Buffer-empty and seek buffering show the spinner over the controls; quality change,
        // start and none show the plain loading layer.
        val bufferizingState = when (bufferingReason) {
            RtBufferingReason.BUFFER_EMPTY -> BufferizingChunksVideoState()
            RtBufferingReason.SEEK -> BufferizingChunksVideoState()
            RtBufferingReason.QUALITY_CHANGE -> ObtainingManifestVideoState()
            RtBufferingReason.STARTING -> ObtainingManifestVideoState()
            RtBufferingReason.NONE -> ObtainingManifestVideoState()
        }
        changeState(add = listOf(bufferizingState))
    }

    override fun onPlayerStateReadyForPlay(
        playbackInfo: VideoPlaybackInfo,
        bufferingReason: RtBufferingReason,
        qualityChangeCountDuringBuffering: Int,
        seekCountDuringDuffering: Int,
    ) {
        changeState(add = listOf(VideoReadyForPlayState()))
    }

    override fun onStartBufferingChunk(url: String) {
        // Moves from the manifest stage to the chunk stage only; if chunks are already buffering
        // or the video is ready, nothing changes.
        if (hasAllStates(listOf(ObtainingManifestVideoState::class))) {
            changeState(add = listOf(BufferizingChunksVideoState()))
        }
    }

    override fun onSeekTo(millis: Long) {
    }

    override fun onTrackSelected(bitrate: Int, isAuto: Boolean, isLowestQuality: Boolean) {
    }

    override fun onFinishBufferingChunk(bytesLoaded: Long, url: String) {
    }

    override fun onRenderedFirstFrame() {
    }

    override fun onDroppedFrames(droppedCount: Int) {
    }

    override fun onResourceLoadTryFailed(
        url: String,
        bitrate: Int,
        loadDurationMs: Long,
        bytesLoaded: Long,
        error: IOException?,
    ) {
    }

    override fun onPlayerCreated(time: Long) {
    }
    // endregion

    // region INPUT PROCESSING
    override fun onPlayButtonClick() {
        val playStates = findStatesByType(type = ControllerType.PAUSE)
        // Every active PAUSE-type state is removed, so one tap resumes playback whatever paused
        // it. Otherwise a user pause is added.
        if (playStates.isNotEmpty()) {
            changeState(remove = playStates.map { it::class })
        } else {
            changeState(add = listOf(PausedByUserState()))
        }
    }

    override fun onProgressIndicatorDragging(progress: Float) {
        // Playback is paused while the thumb is dragged, and each drag event seeks; release
        // removes the pause and seeks to the final position.
        changeState(add = listOf(UserDraggingProgressState()))
        seekToPtogress(progress)
    }

    override fun onProgressIndicatorRelease(progress: Float) {
        changeState(remove = listOf(UserDraggingProgressState::class))
        seekToPtogress(progress)
    }

    protected fun isOpeningVideoIntercepted(playlist: List<RtVideo>) =
        listeners.any { it.interceptVideoOpen(playlist) }

    override fun onErrorButtonClick() {
        val state = states.findStateByClass(VideoFatalErrorState::class) as? VideoFatalErrorState
        // On a fatal error the same video is reopened, starting from the error position: for
        // example, 83500 ms becomes a startSeconds of 83.5, which onTimelineChaged then seeks to
        // for VOD.
        if (state != null) {
            // перезапускаем видео с позиции, на которой произошла ошибка
            val video = video ?: return

            state.playbackInfo?.let {
                video.startSeconds = it.positionMs / 1000f
            }

            // If a listener intercepts the open, the controller does not restart the video itself.
            if (isOpeningVideoIntercepted(listOf(video)).not()) {
                playVideo(video)
            }
        } else if (hasAllStates(listOf(AdultWarningState::class))) {
            changeState(add = listOf(ObtainingManifestVideoState()))
            player.showVideo(streamSpecFromOptions()!!)
            listeners.forEach { it.onIsAdultButtonClick() }
        }
    }

    override fun onErrorUrlClick() {
        if (optionsResponse?.detail?.url != null) {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(optionsResponse?.detail?.url))
            // The context is the application context rather than an activity, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                applicationContext.startActivity(i)
            } catch (e: Exception) {
                // A missing handler for the URL is only printed and does not change player state.
                e.printStackTrace()
            }
        }
    }

    override fun onSkipClick(isRight: Boolean) {
        // во время паузы на рекламу и перехода к следующему видео не перематываем
        if (allowedToManageControls().not()) {
            return
        }

        // перематываем только когда видео буферизуется или готово к проигрыванию
        if (hasAnyStates(listOf(BufferizingChunksVideoState::class, VideoReadyForPlayState::class)).not()) {
            return
        }

        // если мы тыкаем в другую сторону
        if (lastSkippedRight != isRight) {
            // сбрасываем накопленную перемотку
            onSkipAnimationFinished()
            lastSkippedRight = isRight
        }

        val skipSeconds = when {
            // Defaults are 15 forward and -15 back; the backward value is negative, so simple
            // addition builds the total.
            isRight -> playerConfigProvider?.provideControllerConfig()?.forwardSkipSeconds ?: 15
            else -> playerConfigProvider?.provideControllerConfig()?.backwardSkipSeconds ?: -15
        }
        // For example, three taps to the right give totals of 15, 30 and 45, shown as "+45". The
        // "%+d" format always prints the sign.
        alreadySkippedSeconds = (alreadySkippedSeconds ?: 0) + skipSeconds
        val str = Formatter().format("%+d", alreadySkippedSeconds).toString()
        val secondsString = applicationContext.getString(R.string.seconds, str)
        viewState.animateSkip(secondsString, isRight)

        val currentPlaybackInfo = getCurrentPlayInfo()
        // Each tap seeks only by its own step from the current position, not by the total. For
        // example, at 10000 ms a -15 step gives -5000 ms, which clamps to progress 0. Without play
        // info the target is the start.
        val targetProgress = if (currentPlaybackInfo == null) {
            0f
        } else {
            (currentPlaybackInfo.positionMs + skipSeconds * 1000f) / currentPlaybackInfo.durationMs
        }
        seekToPtogress(
            Math.min(
                1f,
                Math.max(
                    0f,
                    targetProgress,
                )
            )
        )

        // скрываем интерфейс после перемотки
        changeState(add = listOf(HiddenControlsState()))
    }

    override fun onSkipAnimationFinished() {
        // Clears the running total and the direction, so the next tap starts from zero.
        alreadySkippedSeconds = null
        lastSkippedRight = null
    }

    override fun onEmptySpaceClick() {
        // во время рекламы, ошибки и без видео касания не обрабатываем
        val ignoreTouch = hasAnyStates(
            listOf(
                AdLoadingState::class,
                AdPlayingState::class,
                VideoFatalErrorState::class,
                NoVideoState::class,
            )
        )
        if (ignoreTouch) {
            return
        }

        // Each tap toggles the controls between shown and hidden.
        val isHidden = states.findStateByClass(HiddenControlsState::class) != null
        if (isHidden) {
            changeState(remove = listOf(HiddenControlsState::class))
        } else {
            changeState(add = listOf(HiddenControlsState()))
        }
    }

    fun isPaused(): Boolean {
        // PausedByAdState is not in this list, so an ad pause is not reported as paused.
        return hasAnyStates(
            listOf(
                PausedByUserState::class,
                BackgroundState::class,
                LostAudioFocusState::class,
                PausedByVideoEnd::class,
                UserDraggingProgressState::class,
            )
        )
    }

    fun setPaused(value: Boolean) {
        // true adds a user pause. false removes every PAUSE-type state except PausedByAdState,
        // which resumes playback.
        if (!value) {
            // снимаем все паузы, кроме рекламной
            val removeCandidates = findStatesByType(type = ControllerType.PAUSE)
            val filtered = removeCandidates.filter { it !is PausedByAdState }
            changeState(remove = filtered.map { it::class })
        } else {
            changeState(add = listOf(PausedByUserState()))
        }
    }

    /**
     * May return null, which onSkipClick handles by seeking to the start.
     */
    fun getCurrentPlayInfo(): VideoPlaybackInfo? = player.getCurrentPlayInfo()

    // endregion

    // region PLAYER CONTROLS CALLBACK

    override fun onFullscreenClick() {
        viewState.notifyFullscreenClick()
    }

    fun onFullscreenSystemUiAppeared() {
    }

    override fun onMenuClick() {
        val qualities = getAvailableQualities()
        // The quality picker opens only when the player has quality info and a video hash is
        // known.
        if (qualities != null) {
            video?.videoHash?.let { videoHash ->
                viewState.showQualitiesPicker(qualities, videoHash)
            }
        }
    }

    // endregion

    companion object {
        /**
         * Passed to executeList as the timeout for the options and trackinfo requests.
         */
        private const val OPTIONS_TIMEOUT_MILLIS = 10000
        /**
         * Only the starting value of positionBehindStreamMillis; it is replaced at the first
         * updateLiveProgress call.
         */
        private const val MIN_DELAY_FROM_STREAM_SEC = 12
    }
}
