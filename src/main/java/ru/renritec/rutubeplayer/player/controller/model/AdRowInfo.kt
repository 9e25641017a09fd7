package ru.renritec.rutubeplayer.player.controller.model

import ru.renritec.rutubeapi.network.request.options.RtAdType
import ru.renritec.rutubeplayer.player.controller.helper.AdPreloader

/**
 * Информация о рядах и слотах
 */
class AdRowInfo(
    var type: RtAdType,
    var adPreloaders: List<AdPreloader>,
    var startedAdCountInRow: Int = 0,
    var triedAdCountInRow: Int = 0
) {

    /**
     * Проверка на наличие ещё не показанной рекламы в ряде
     */
    fun hasNotShownAd(): Boolean = getNextAdToPlay() != null

    /**
     * Получаем следующую рекламу для проигрывания в данном ряде
     */
    fun getNextAdToPlay(): AdPreloader? = adPreloaders.getOrNull(triedAdCountInRow)

    /**
     * Получаем прошлую рекламу проигрывания в данном ряде
     */
    fun getLastTriedAd(): AdPreloader? = adPreloaders.getOrNull(triedAdCountInRow - 1)

    /**
     * Сбрасываем состояние загрузчиков рекламы в ряде к дефолту
     * (счетчики не затрагиваются)
     */
    fun clearState() {
        // Only the preloaders are reset. triedAdCountInRow stays as it is, so getNextAdToPlay
        // keeps pointing past the ads already tried, and hasNotShownAd keeps its answer.
        adPreloaders.forEach {
            it.clearState()
        }
    }
}
