package ru.renritec.rutubeplayer.player

import java.io.IOException

import ru.renritec.rutubeplayer.model.RtCacheSpan
import ru.renritec.rutubeplayer.model.RtProblemDetails
import ru.renritec.rutubeplayer.model.VideoPlaybackInfo

/**
 * События плеера [RtPlayer]. Все вызываются на главном потоке.
 */
interface IRtPlayerListener {

    /** Плеер создан, [time] - время создания в миллисекундах (System.currentTimeMillis). */
    fun onPlayerCreated(time: Long)

    /**
     * Стала известна длительность потока (один раз на видео). [bitrate] - битрейт текущего варианта,
     * [bitrates] - битрейты всех вариантов, [edge] - хост, отдающий поток.
     */
    fun onTimelineChaged(duration: Long, bitrate: Int, bitrates: List<Int>?, edge: String)

    /** Тик прогресса во время проигрывания. */
    fun onProgressChanged(playbackInfo: VideoPlaybackInfo)

    /** Переключился вариант потока. */
    fun onTrackSelected(bitrate: Int, isAuto: Boolean, isLowestQuality: Boolean)

    /** Пропущены кадры. */
    fun onDroppedFrames(droppedCount: Int)

    /** Начата загрузка сегмента [url]. */
    fun onStartBufferingChunk(url: String)

    /** Сегмент [url] загружен. */
    fun onFinishBufferingChunk(bytesLoaded: Long, url: String)

    /** Начата загрузка HLS-манифеста. */
    fun onStartDownloadingHlsManifest()

    /** Перемотка на [millis]. */
    fun onSeekTo(millis: Long)

    /** Показан первый кадр. */
    fun onRenderedFirstFrame()

    /** Видео доиграло до конца. */
    fun onPlayerStateEnded(currentPosition: Long, videoDurationMillis: Long)

    /** Неудачная попытка загрузки ресурса (плеер может повторить её сам). */
    fun onResourceLoadTryFailed(url: String, bitrate: Int, loadDurationMs: Long, bytesLoaded: Long, error: IOException?)

    /** Плеер готов играть после буферизации по причине [bufferingReason]. */
    fun onPlayerStateReadyForPlay(
        playbackInfo: VideoPlaybackInfo,
        bufferingReason: RtBufferingReason,
        qualityChangeCountDuringBuffering: Int,
        seekCountDuringDuffering: Int,
    )

    /** Ошибка проигрывания; [error] - тип ошибки ExoPlaybackException. */
    fun onSourceError(
        error: Int,
        message: String?,
        exception: Exception?,
        currentPlayInfo: VideoPlaybackInfo,
        problemDetails: RtProblemDetails?,
    )

    /** Плеер начал буферизацию. */
    fun onPlayerStateBuffering(playbackInfo: VideoPlaybackInfo, bufferingReason: RtBufferingReason)

    /** Изменились загруженные отрезки. */
    fun onCacheChanged(spans: List<RtCacheSpan>)
}
