/*
 * Sends playback statistics pixels for the first frame, pause or resume, and the end of the video.
 * At the moment of each event, the stats template is filled through the handler and a GET is
 * issued against the executor's base URL. Nothing is sent while no handler is set.
 */
package ru.renritec.rutubeplayer.player.stats

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor
import ru.renritec.rutubeapi.network.vast.PixelRequest
import ru.renritec.rutubeplayer.model.VideoPlaybackInfo
import ru.renritec.rutubeplayer.player.controller.IPlayerEmptyListener
import ru.renritec.rutubeplayer.player.controller.helper.IParametrizedTemplateFiller

/**
 * Статистика просмотра: GET `play/stats/?event=<событие>&<параметры>` на сервер [executor].
 * Параметры берутся из шаблона [STATS_TEMPLATE], заполненного [urlTemplateHandler] в момент события.
 */
class RtStatsManager(private val executor: RtNetworkExecutor) : IPlayerEmptyListener() {

    /** Заполняет макросы шаблона; без него статистика не отправляется */
    var urlTemplateHandler: IParametrizedTemplateFiller? = null

    override fun onRenderedFirstFrame() = send("start")

    override fun onPlayButtonClick(pausedByUser: Boolean, currentPlayInfo: VideoPlaybackInfo?) =
        send(if (pausedByUser) "pause" else "resume")

    override fun onPlayerStateEnded(currentPosition: Long, videoDurationMillis: Long) = send("end")

    private fun send(event: String) {
        val params = urlTemplateHandler?.fillParameters(STATS_TEMPLATE) ?: return
        // Example: a pause event gives baseUrl + play/stats/?event=pause&, followed by the filled
        // contentId, eid2, cid, watchtime and position pairs.
        val url = "${executor.endpoint.baseUrl}play/stats/?event=$event&$params"
        // The request body is null for this GET.
        executor.execute(PixelRequest(url, METHOD.GET.name, null))
    }

    companion object {
        const val STATS_TEMPLATE = "contentId={{contentId}}&eid2={{eid2}}&cid={{cid}}" +
                "&watchtime={{watchtime}}&position={{contentCurrentPosition}}"
    }
}
