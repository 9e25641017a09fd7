package ru.renritec.rutubeapi.network.vast

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor
import ru.renritec.rutubeapi.network.vast.model.VastCreative
import ru.renritec.rutubeapi.network.vast.model.VastRoot

/**
 * Отправляет пиксели VAST показываемой рекламы: Impression, Error, TrackingEvents и ClickTracking
 * всех документов цепочки (из обёрток - всех их креативов, из InLine - выбранного креатива).
 * Разовые события (показ, старт, квартили, завершение, ошибка) уходят не больше одного раза.
 *
 * @param vasts документы цепочки, от первой обёртки до финального
 * @param selectedCreativeIndex индекс выбранного креатива в InLine
 */
class VastEventTracker(
    private val networkExecutor: RtNetworkExecutor,
    private val vasts: List<VastRoot>,
    private val logger: ((String) -> Unit)? = null,
    private val selectedCreativeIndex: Int
) {
    private val fired = HashSet<String>()

    private val creatives: List<VastCreative>
        get() = vasts.mapNotNull { it.ad?.firstOrNull() }.flatMap {
            it.wrapper?.creatives.orEmpty() + listOfNotNull(it.inLine?.creatives?.getOrNull(selectedCreativeIndex))
        }

    fun onAdImpression() = once("impression") {
        vasts.mapNotNull { it.ad?.firstOrNull() }.flatMap { it.wrapper?.impressions.orEmpty() + it.inLine?.impressions.orEmpty() }
    }

    fun onErrorLoading() = once("error") {
        vasts.mapNotNull { it.ad?.firstOrNull() }.flatMap { it.wrapper?.errors.orEmpty() + it.inLine?.errors.orEmpty() }
    }

    fun onAdStarted() = once("start") { tracking("start") }
    fun onAdFirstQuartile() = once("firstQuartile") { tracking("firstQuartile") }
    fun onAdMidpoint() = once("midpoint") { tracking("midpoint") }
    fun onAdThirdQuartile() = once("thirdQuartile") { tracking("thirdQuartile") }
    fun onAdComplete() = once("complete") { tracking("complete") }

    fun adPaused() = fire("pause", tracking("pause"))
    fun adResumed() = fire("resume", tracking("resume"))
    fun onSkip() = fire("skip", tracking("skip"))
    fun onFullscreen() = fire("fullscreen", tracking("fullscreen"))
    fun onExitFullscreen() = fire("exitFullscreen", tracking("exitFullscreen"))

    /**
     * Клик по рекламе
     *
     * @param openedByPlayer ссылку открывает плеер (false - клик обработал сам креатив)
     */
    fun onClick(openedByPlayer: Boolean) =
        fire(if (openedByPlayer) "click" else "click in creative", creatives.flatMap { it.clickTracking })

    private fun tracking(event: String): List<String> =
        creatives.flatMap { it.trackingEvents }.filter { event.equals(it.event, true) }.mapNotNull { it.url }

    private fun once(event: String, urls: () -> List<String>) {
        if (fired.add(event)) fire(event, urls())
    }

    private fun fire(event: String, urls: List<String>) {
        urls.map { it.trim() }.filter { it.isNotEmpty() }.forEach { url ->
            logger?.invoke("VAST $event: $url")
            try {
                networkExecutor.execute(PixelRequest(url, METHOD.GET.name, null))
            } catch (e: IllegalArgumentException) {
                logger?.invoke("VAST $event: bad url ($e)")
            }
        }
    }
}
