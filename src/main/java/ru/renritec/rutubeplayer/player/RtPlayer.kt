/*
 * Plays an HLS stream and separate MP4 ad clips on ExoPlayer, and turns player events into
 * IRtPlayerListener and IVastAdEvents calls. showVideo prepares the long-lived main player. Every
 * flag setter goes through update and applyState, so only the player chosen by state plays and
 * holds the surface. Buffering reason, seek count and quality-change count build up from
 * showVideo, seekTo and selectQuality, and are reported and reset when the player becomes ready. A
 * self-rescheduling ticker on the main looper sends progress, cache spans and ad progress while
 * either player is playing.
 */
package ru.renritec.rutubeplayer.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.video.VideoSize
import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.math.max
import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor
import ru.renritec.rutubeapi.network.vast.IVastAdEvents
import ru.renritec.rutubeplayer.model.RtCacheSpan
import ru.renritec.rutubeplayer.model.RtProblemDetails
import ru.renritec.rutubeplayer.model.RtQualitiesInfo
import ru.renritec.rutubeplayer.model.RtStreamProtocol
import ru.renritec.rutubeplayer.model.RtVideoInfo
import ru.renritec.rutubeplayer.model.RtVideoQuality
import ru.renritec.rutubeplayer.model.VideoPlaybackInfo
import ru.renritec.rutubeplayer.ui.view.AspectRatioSurfaceLayout

/**
 * Плеер SDK поверх ExoPlayer.
 *
 * Основное видео (HLS, по запросу и трансляции) играет один SimpleExoPlayer на всё время жизни; рекламный ролик
 * (MP4) - отдельный SimpleExoPlayer на каждый [playAd]. Поверхность [AspectRatioSurfaceLayout] отдаётся тому
 * плееру, который выбран [setState]. События ExoPlayer пересказываются слушателям [IRtPlayerListener] и
 * [IVastAdEvents] на главном потоке; прогресс приходит тиками раз в [TICK_MS] мс, пока что-то играет.
 */
class RtPlayer(
    context: Context,
    private val networkExecutor: RtNetworkExecutor,
    private val listeners: MutableList<IRtPlayerListener>,
) : AnalyticsListener {

    /** Чей кадр на поверхности: ничей, основного видео или рекламы. Играет только выбранный плеер. */
    enum class STATE { EMPTY, VIDEO, AD }

    /**
     * Both the main player and every ad player are built from the application context rather than
     * the passed-in context.
     */
    private val appContext = context.applicationContext
    /**
     * Ticks, the ad timeout and the deferred DASH error are all posted here, so they run on the
     * main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Attached to the main player only. Its estimate feeds getNetworkBitrateEstimate and, divided
     * by 1024, the play info.
     */
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(appContext).build()
    /**
     * showVideo clears quality overrides here. selectQuality sets one override or clears them all.
     */
    private val trackSelector = DefaultTrackSelector(appContext)
    private val exo: SimpleExoPlayer = SimpleExoPlayer.Builder(appContext)
        .setTrackSelector(trackSelector)
        .setBandwidthMeter(bandwidthMeter)
        .build()

    /**
     * applyState reads this to decide which player may play and which one gets the surface view.
     */
    private var state = STATE.EMPTY
    /**
     * Once true, applyState, restartTicker and tick do nothing. release sets it only after
     * stopping the ad and switching to EMPTY, so those last applyState calls still run.
     */
    private var released = false
    /**
     * The spec from the latest showVideo. It is kept after a stop, so getVideoInfo still answers.
     * The deferred DASH error compares it by identity.
     */
    private var spec: RtVideoStreamSpec? = null
    /**
     * True from showVideo until stopCurrentVideo. Timeline reports and tick progress happen only
     * while it is set.
     */
    private var videoActive = false
    /**
     * The requested play flag for the main video. It takes effect only while state is VIDEO.
     */
    private var videoPlayWhenReady = false
    private var autoQuality = true

    /**
     * surfaceOwner and boundView record the last binding. applyState rebinds only when the target
     * player or the view changes, and clears the old view from the old owner.
     */
    private var surfaceLayout: AspectRatioSurfaceLayout? = null
    private var surfaceOwner: SimpleExoPlayer? = null
    private var boundView: SurfaceView? = null

    /**
     * showVideo, seekTo and selectQuality set this before the buffering they cause. It goes back
     * to NONE on STATE_READY, or after a seek that needed no buffering.
     */
    private var bufferingReason = RtBufferingReason.NONE
    private var seekCount = 0
    private var qualityChangeCount = 0
    /**
     * Makes sure onTimelineChaged fires once per showVideo.
     */
    private var timelineReported = false
    /**
     * Filled by onLoadError and attached to the next onPlayerError. It may come from an earlier
     * load that was retried.
     */
    private var lastFailedLoad: RtProblemDetails? = null
    /**
     * Starts at -1, so the first tick always reports progress.
     */
    private var lastReportedPosition = -1L
    private var lastCacheSpan: RtCacheSpan? = null
    /**
     * Only real playing time is counted. For example, if playing starts at 10000 ms and stops at
     * 13500 ms, watchedMs grows by 3500. playingSinceMs is -1 while nothing is playing.
     */
    private var watchedMs = 0L
    private var playingSinceMs = -1L

    private var adPlayer: SimpleExoPlayer? = null
    private var adListeners: List<IVastAdEvents> = emptyList()
    private var adsPlayWhenReady = false
    /**
     * Makes onAdReadyForPlay fire once per ad, even if the clip rebuffers and becomes ready again.
     */
    private var adReady = false
    /**
     * Posted by playAd when a timeout is given, and removed on first ready, on error and in
     * stopPlayingAd.
     */
    private val adTimeoutRunnable = Runnable {
        adError(IOException("Ad load timeout", SocketTimeoutException()))
    }

    /**
     * Reschedules itself only while a player is playing. restartTicker removes any pending post
     * first, so only one chain of ticks runs at a time.
     */
    private val ticker = object : Runnable {
        override fun run() {
            tick()
            if (!released && (exo.isPlaying || adPlayer?.isPlaying == true)) {
                handler.postDelayed(this, TICK_MS)
            }
        }
    }

    /**
     * Only the main player reports to this listener. onPlayerCreated reaches only the listeners
     * already in the list passed to the constructor.
     */
    init {
        exo.addAnalyticsListener(this)
        notifyListeners { it.onPlayerCreated(System.currentTimeMillis()) }
    }

    fun addListener(listener: IRtPlayerListener) { listeners.add(listener) }

    fun removeListener(listener: IRtPlayerListener) { listeners.remove(listener) }

    fun getSurfaceLayout(): AspectRatioSurfaceLayout? = surfaceLayout

    /**
     * update runs applyState after each change, so new surface, state or play flags take effect at
     * once.
     */
    fun setSurfaceLayout(layout: AspectRatioSurfaceLayout?) = update { surfaceLayout = layout }

    fun setState(newState: STATE) = update { state = newState }

    fun setVideoPlayWhenReady(playWhenReady: Boolean) = update { videoPlayWhenReady = playWhenReady }

    /** Начинает проигрывание потока; DASH здесь не поддерживается и приходит слушателям как ошибка источника. */
    fun showVideo(streamSpec: RtVideoStreamSpec) {
        // Resets all per-video counters and flags, so the new stream reports its timeline,
        // progress and cache from scratch.
        spec = streamSpec
        videoActive = true
        bufferingReason = RtBufferingReason.STARTING
        seekCount = 0; qualityChangeCount = 0; watchedMs = 0L; playingSinceMs = -1L; lastReportedPosition = -1L
        timelineReported = false; lastFailedLoad = null; lastCacheSpan = null; autoQuality = true
        // Clears any fixed quality, so every new video starts with adaptive selection, matching
        // autoQuality = true.
        trackSelector.setParameters(trackSelector.buildUponParameters().clearSelectionOverrides())
        // For DASH, playback stops and the error is posted rather than delivered during the call.
        // It is dropped if stopCurrentVideo or another showVideo ran in the meantime.
        if (streamSpec.protocol == RtStreamProtocol.DASH) {
            exo.stop()
            handler.post {
                if (videoActive && spec === streamSpec) {
                    val info = getCurrentPlayInfo()
                    val e = UnsupportedOperationException("DASH is not supported: ${streamSpec.url}")
                    notifyListeners { it.onSourceError(ExoPlaybackException.TYPE_SOURCE, e.message, e, info, null) }
                }
            }
            return
        }
        // Loads the HLS source with the user-agent data source. applyState then decides whether it
        // plays, based on state and videoPlayWhenReady.
        val factory = HlsMediaSource.Factory(dataSourceFactory())
        exo.setMediaSource(factory.createMediaSource(MediaItem.fromUri(streamSpec.url)))
        exo.prepare()
        applyState()
    }

    fun seekTo(millis: Long) {
        // Set before exo.seekTo, so buffering caused by the seek is reported with reason SEEK.
        bufferingReason = RtBufferingReason.SEEK
        seekCount++
        exo.seekTo(millis)
        notifyListeners { it.onSeekTo(millis) }
        // Restarts the ticker so the new position is reported even while paused, since tick also
        // reports when the position changed.
        restartTicker()
    }

    /** Останавливает видео; позиция и сведения о потоке остаются доступны до следующего [showVideo]. */
    fun stopCurrentVideo() {
        // Turns off tick progress and timeline reporting. spec is kept.
        videoActive = false
        exo.stop()
    }

    /**
     * The ad player is released and the surface detached before released is set, because
     * applyState ignores calls afterwards. Pending ticks and the ad timeout are then cancelled.
     */
    fun release() {
        stopPlayingAd()
        setState(STATE.EMPTY)
        released = true
        handler.removeCallbacksAndMessages(null)
        exo.removeAnalyticsListener(this)
        exo.release()
    }

    /** Оценка пропускной способности сети, бит/с. */
    fun getNetworkBitrateEstimate(): Long = bandwidthMeter.bitrateEstimate

    fun getVideoInfo(): RtVideoInfo? = spec?.let { RtVideoInfo(it.url, it.protocol, exo.isCurrentWindowLive) }

    /**
     * The JvmName keeps this getter from clashing on the JVM with the getCurrentPlayInfo function
     * of the same signature.
     */
    @get:JvmName("currentPlayInfo")
    val currentPlayInfo: VideoPlaybackInfo
        get() = getCurrentPlayInfo()

    fun getCurrentPlayInfo(): VideoPlaybackInfo {
        // Duration is 0 while unknown, which tick uses to skip cache spans.
        val duration = exo.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        val position = exo.currentPosition
        val live = exo.isCurrentWindowLive
        // For live streams, the date comes from getDateTime on the HLS media playlist plus the
        // position. It is null for VOD or when getDateTime gives null.
        val liveDateTime = if (live) {
            getDateTime((exo.currentManifest as? HlsManifest)?.mediaPlaylist)?.plus(position)
        } else {
            null
        }
        // Adds the running interval. For example, watchedMs 3500, playing since 20000, now 21000
        // gives 4500.
        val watched = watchedMs + if (playingSinceMs >= 0) SystemClock.elapsedRealtime() - playingSinceMs else 0L
        return VideoPlaybackInfo(
            positionMs = position,
            durationMs = duration,
            liveDateTime = liveDateTime,
            playWhenReady = videoPlayWhenReady,
            watchTime = watched,
            bitrateEstimateKbps = bandwidthMeter.bitrateEstimate / 1024,
            isAutoQuality = autoQuality,
            bufferingReason = bufferingReason,
            playerMode = if (live) RtVideoMode.LIVE else RtVideoMode.VOD,
        )
    }

    /** Варианты видео текущего потока (по убыванию битрейта) с "авто" первым, либо null, пока треки неизвестны. */
    fun getAvailableQualities(): RtQualitiesInfo? {
        // Returns null until the track selector has mapped tracks.
        val (_, groups, groupIndex) = videoTrackGroup() ?: return null
        val group = groups.get(groupIndex)
        // высоту знают варианты главного плейлиста HLS: у чисто звуковых вариантов её нет в треках
        val variants = ((exo.currentManifest as? HlsManifest)?.masterPlaylist?.variants?.map { it.format }
            ?: (0 until group.length).map { group.getFormat(it) })
            .map { RtVideoQuality(false, it.bitrate, it.height) }
            .sortedByDescending { it.bitrate }
        // Auto comes first, with bitrate and height 0. For example, variants of 800k and 1500k
        // give auto, then 1500k, then 800k.
        return RtQualitiesInfo(listOf(RtVideoQuality(true, 0, 0)) + variants)
    }

    /** Фиксирует вариант потока; "авто" снимает фиксацию и возвращает адаптивный выбор. */
    fun selectQuality(quality: RtVideoQuality) {
        val builder = trackSelector.buildUponParameters()
        if (quality.auto) {
            builder.clearSelectionOverrides()
        } else {
            // Finds the track in the group whose bitrate equals the requested one. If tracks are
            // unknown or no track matches, it returns with nothing changed.
            val (renderer, groups, groupIndex) = videoTrackGroup() ?: return
            val group = groups.get(groupIndex)
            val track = (0 until group.length).firstOrNull {
                group.getFormat(it).bitrate == quality.bitrate
            } ?: return
            builder.setSelectionOverride(renderer, groups, DefaultTrackSelector.SelectionOverride(groupIndex, track))
        }
        // These are updated only once an override or a clear has been built, so a failed lookup
        // leaves the counters alone.
        autoQuality = quality.auto
        bufferingReason = RtBufferingReason.QUALITY_CHANGE
        qualityChangeCount++
        trackSelector.setParameters(builder)
    }

    /** Играет рекламный ролик [url] (MP4) отдельным плеером; [adTimeout] - секунды на загрузку, 0 - без предела. */
    fun playAd(url: String, adTimeout: Float, listeners: List<IVastAdEvents>) {
        // Releases any previous ad player first. Its AdEvents then sees adPlayer changed and
        // ignores later events.
        stopPlayingAd()
        val player = SimpleExoPlayer.Builder(appContext).build()
        adPlayer = player
        adListeners = listeners
        adReady = false
        player.addAnalyticsListener(AdEvents(player))
        val source = ProgressiveMediaSource.Factory(dataSourceFactory()).createMediaSource(MediaItem.fromUri(url))
        player.setMediaSource(source)
        player.prepare()
        // The timeout is in seconds, so 2.5 becomes 2500 ms. Zero or a negative value posts no
        // timeout.
        if (adTimeout > 0) {
            handler.postDelayed(adTimeoutRunnable, (adTimeout * 1000).toLong())
        }
        // If state is already AD, this binds the surface to the new player and applies
        // adsPlayWhenReady.
        applyState()
    }

    fun setAdsPlayWhenReady(playWhenReady: Boolean) = update { adsPlayWhenReady = playWhenReady }

    fun stopPlayingAd() {
        val player = adPlayer ?: return
        handler.removeCallbacks(adTimeoutRunnable)
        // adPlayer is cleared before applyState, so the surface is detached from the old player
        // before it is released.
        adPlayer = null
        adListeners = emptyList()
        applyState()
        player.release()
    }

    override fun onPlaybackStateChanged(eventTime: EventTime, playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Buffering with no cause set beforehand counts as running out of buffer during
                // playback.
                if (bufferingReason == RtBufferingReason.NONE) {
                    bufferingReason = RtBufferingReason.BUFFER_EMPTY
                }
                val info = getCurrentPlayInfo()
                val reason = bufferingReason
                notifyListeners { it.onPlayerStateBuffering(info, reason) }
            }
            Player.STATE_READY -> {
                // Reason and counts are copied before the reset, so listeners get the values for
                // the buffering that just ended.
                val info = getCurrentPlayInfo()
                val reason = bufferingReason
                val qualityChanges = qualityChangeCount
                val seeks = seekCount
                bufferingReason = RtBufferingReason.NONE
                qualityChangeCount = 0
                seekCount = 0
                notifyListeners { it.onPlayerStateReadyForPlay(info, reason, qualityChanges, seeks) }
                restartTicker()
            }
            Player.STATE_ENDED -> {
                // An unknown duration is reported as 0.
                val duration = exo.duration.takeIf { it != C.TIME_UNSET } ?: 0L
                val position = exo.currentPosition
                notifyListeners { it.onPlayerStateEnded(position, duration) }
            }
        }
    }

    override fun onSeekProcessed(eventTime: EventTime) {
        // перемотка внутри буфера обошлась без буферизации
        if (exo.playbackState == Player.STATE_READY) {
            // The seek finished without leaving READY, so no buffering will consume the SEEK
            // reason. It is cleared here.
            bufferingReason = RtBufferingReason.NONE
        }
    }

    override fun onIsPlayingChanged(eventTime: EventTime, isPlaying: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // Each transition closes or opens a watch interval. Restarting the ticker starts ticks
        // when play resumes.
        if (isPlaying) {
            playingSinceMs = now
        } else if (playingSinceMs >= 0) {
            watchedMs += now - playingSinceMs
            playingSinceMs = -1L
        }
        restartTicker()
    }

    override fun onPlayerError(eventTime: EventTime, error: ExoPlaybackException) {
        val info = getCurrentPlayInfo()
        // The underlying cause is passed on when it is an Exception. Otherwise the
        // ExoPlaybackException itself is passed.
        val exception = (error.cause as? Exception) ?: error
        val details = lastFailedLoad
        notifyListeners { it.onSourceError(error.type, error.message, exception, info, details) }
    }

    override fun onTimelineChanged(eventTime: EventTime, reason: Int) {
        val streamSpec = spec ?: return
        // Reports at most once per video, and only once the duration is known. Earlier timeline
        // changes are skipped.
        if (timelineReported || !videoActive || exo.duration == C.TIME_UNSET) return
        timelineReported = true
        val duration = exo.duration
        val bitrates = (exo.currentManifest as? HlsManifest)?.masterPlaylist?.variants?.map { it.format.bitrate }
        // The bitrate comes from the current video format. If that is missing, the first master
        // variant is used, then 0.
        val bitrate = exo.videoFormat?.bitrate ?: bitrates?.firstOrNull() ?: 0
        // The edge is the host of the stream URL, or an empty string if the URL has no host.
        val edge = Uri.parse(streamSpec.url).host ?: ""
        notifyListeners { it.onTimelineChaged(duration, bitrate, bitrates, edge) }
    }

    override fun onLoadStarted(eventTime: EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        when (mediaLoadData.dataType) {
            // Manifest loads and media segment loads go to separate callbacks. Other data types
            // are not reported.
            C.DATA_TYPE_MANIFEST -> notifyListeners { it.onStartDownloadingHlsManifest() }
            C.DATA_TYPE_MEDIA -> notifyListeners { it.onStartBufferingChunk(loadEventInfo.uri.toString()) }
        }
    }

    override fun onLoadCompleted(eventTime: EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        if (mediaLoadData.dataType == C.DATA_TYPE_MEDIA) {
            notifyListeners { it.onFinishBufferingChunk(loadEventInfo.bytesLoaded, loadEventInfo.uri.toString()) }
        }
    }

    override fun onLoadError(
        eventTime: EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        val url = loadEventInfo.uri.toString()
        // The response code is filled in only for HTTP status errors. Other IO errors give null.
        lastFailedLoad = RtProblemDetails(url, (error as? HttpDataSource.InvalidResponseCodeException)?.responseCode)
        val bitrate = mediaLoadData.trackFormat?.bitrate ?: 0
        notifyListeners {
            it.onResourceLoadTryFailed(url, bitrate, loadEventInfo.loadDurationMs, loadEventInfo.bytesLoaded, error)
        }
    }

    override fun onDownstreamFormatChanged(eventTime: EventTime, mediaLoadData: MediaLoadData) {
        val format = mediaLoadData.trackFormat ?: return
        // Only video or default (muxed) tracks count as quality switches.
        if (mediaLoadData.trackType != C.TRACK_TYPE_VIDEO && mediaLoadData.trackType != C.TRACK_TYPE_DEFAULT) return
        // The lowest bitrate comes from the master variants, or from the format itself when there
        // is no manifest. For example, variants 400k, 800k and 1500k with a 400k format report
        // isLowestQuality as true.
        val lowest = (exo.currentManifest as? HlsManifest)?.masterPlaylist?.variants
            ?.minOfOrNull { it.format.bitrate } ?: format.bitrate
        val auto = autoQuality
        notifyListeners { it.onTrackSelected(format.bitrate, auto, format.bitrate <= lowest) }
    }

    override fun onDroppedVideoFrames(eventTime: EventTime, droppedFrames: Int, elapsedMs: Long) =
        notifyListeners { it.onDroppedFrames(droppedFrames) }

    override fun onRenderedFirstFrame(eventTime: EventTime, output: Any, renderTimeMs: Long) =
        notifyListeners { it.onRenderedFirstFrame() }

    override fun onVideoSizeChanged(eventTime: EventTime, videoSize: VideoSize) {
        // The aspect ratio follows only the player that currently owns the surface.
        if (surfaceOwner === exo) updateAspectRatio(videoSize)
    }

    /** События рекламного плеера; после [stopPlayingAd] или нового [playAd] он молчит. */
    private inner class AdEvents(private val player: SimpleExoPlayer) : AnalyticsListener {

        override fun onPlaybackStateChanged(eventTime: EventTime, playbackState: Int) {
            // Events from a stopped or replaced ad player are dropped by comparing identity.
            if (adPlayer !== player) return
            if (playbackState == Player.STATE_READY && !adReady) {
                adReady = true
                handler.removeCallbacks(adTimeoutRunnable)
                // Listeners are iterated over a copy, so they can change the list during the call.
                adListeners.toList().forEach { it.onAdReadyForPlay() }
            } else if (playbackState == Player.STATE_ENDED) {
                // позиция, равная длительности, завершает ролик у слушателей
                val duration = max(player.duration, player.currentPosition)
                adListeners.toList().forEach { it.onAdProgress(duration, duration) }
            }
        }

        override fun onIsPlayingChanged(eventTime: EventTime, isPlaying: Boolean) {
            if (adPlayer === player) restartTicker()
        }

        override fun onPlayerError(eventTime: EventTime, error: ExoPlaybackException) {
            // причина ошибки загрузки (например, HttpDataSource.InvalidResponseCodeException) уходит как есть
            if (adPlayer === player) adError((error.cause as? Exception) ?: error)
        }

        override fun onVideoSizeChanged(eventTime: EventTime, videoSize: VideoSize) {
            if (surfaceOwner === player) updateAspectRatio(videoSize)
        }
    }

    private fun adError(error: Exception) {
        // Removes the timeout, so a load error and the timeout do not both report. The ad player
        // stays in place until stopPlayingAd.
        handler.removeCallbacks(adTimeoutRunnable)
        adListeners.toList().forEach { it.onErrorLoading(error) }
    }

    /** Проигрывает только плеер, выбранный состоянием, и отдаёт ему поверхность. */
    private fun applyState() {
        if (released) return
        // Only the player selected by state may play. The other player's playWhenReady is forced
        // to false.
        exo.playWhenReady = videoPlayWhenReady && state == STATE.VIDEO
        adPlayer?.playWhenReady = adsPlayWhenReady && state == STATE.AD
        val target = when (state) {
            STATE.VIDEO -> exo
            STATE.AD -> adPlayer
            STATE.EMPTY -> null
        }
        val view = surfaceLayout?.surfaceView
        if (target !== surfaceOwner || view !== boundView) {
            boundView?.let { surfaceOwner?.clearVideoSurfaceView(it) }
            target?.setVideoSurfaceView(view)
            surfaceOwner = target
            boundView = view
            // Video-size events arrive only when the size changes, so the new owner's current size
            // is applied right after rebinding.
            target?.videoSize?.let { updateAspectRatio(it) }
        }
        restartTicker()
    }

    private inline fun update(change: () -> Unit) {
        change()
        applyState()
    }

    private fun updateAspectRatio(size: VideoSize) {
        if (size.width > 0 && size.height > 0) {
            // The ratio accounts for non-square pixels. For example, 1920x1080 with a pixel ratio
            // of 1.0 gives about 1.78.
            surfaceLayout?.setAspectRatio(size.width * size.pixelWidthHeightRatio / size.height)
        }
    }

    private fun restartTicker() {
        if (released) return
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    private fun tick() {
        if (released) return
        if (videoActive) {
            val info = getCurrentPlayInfo()
            // Progress is reported while playing, and also once after a position change while
            // paused, such as a seek.
            if (exo.isPlaying || info.positionMs != lastReportedPosition) {
                lastReportedPosition = info.positionMs
                notifyListeners { it.onProgressChanged(info) }
            }
            if (info.durationMs > 0) {
                val duration = info.durationMs.toFloat()
                // The span runs from the play position to the buffered position, as fractions of
                // the duration. For example, 30000 and 45000 of 120000 give 0.25 to 0.375.
                val span = RtCacheSpan(info.positionMs / duration, exo.bufferedPosition / duration)
                if (span != lastCacheSpan) {
                    lastCacheSpan = span
                    notifyListeners { it.onCacheChanged(listOf(span)) }
                }
            }
        }
        val player = adPlayer ?: return
        // Ad progress is sent only while the clip plays and its duration is known and positive. A
        // bufferedPercentage of 40 is sent as 0.4.
        if (player.isPlaying && player.duration > 0) {
            val events = adListeners.toList()
            val buffered = player.bufferedPercentage / 100f
            val position = player.currentPosition
            val duration = player.duration
            events.forEach { it.onBufferingProgress(buffered) }
            events.forEach { it.onAdProgress(position, duration) }
        }
    }

    /**
     * Группа вариантов потока: первая группа видеорендерера, а в потоке без видео - группа звукового рендерера
     * из нескольких вариантов. Индекс рендерера, его группы треков и индекс группы.
     */
    private fun videoTrackGroup(): Triple<Int, TrackGroupArray, Int>? {
        val mapped = trackSelector.currentMappedTrackInfo ?: return null
        // A video group with at least one track comes first. Otherwise an audio group with two or
        // more tracks is used, as in multi-variant audio-only streams.
        for ((type, minTracks) in listOf(C.TRACK_TYPE_VIDEO to 1, C.TRACK_TYPE_AUDIO to 2)) {
            for (renderer in 0 until mapped.rendererCount) {
                if (mapped.getRendererType(renderer) != type) continue
                val groups = mapped.getTrackGroups(renderer)
                for (index in 0 until groups.length) {
                    if (groups.get(index).length >= minTracks) return Triple(renderer, groups, index)
                }
            }
        }
        return null
    }

    /**
     * Builds a new factory on each call, carrying the executor's user agent for both HLS and ad
     * loads.
     */
    private fun dataSourceFactory() = DefaultHttpDataSource.Factory().setUserAgent(networkExecutor.userAgent)

    private inline fun notifyListeners(block: (IRtPlayerListener) -> Unit) {
        // Iterates over a copy, so listeners added or removed during dispatch do not break the
        // loop.
        listeners.toList().forEach(block)
    }

    companion object {
        /**
         * The progress tick period in milliseconds, used for both video and ad progress.
         */
        private const val TICK_MS = 500L
    }
}
