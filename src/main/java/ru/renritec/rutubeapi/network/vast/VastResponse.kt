package ru.renritec.rutubeapi.network.vast

import ru.renritec.rutubeapi.network.vast.model.VastRoot

/**
 * Ответ одного шага цепочки VAST.
 *
 * @property vast разобранный документ
 * @property noBanner сервер ответил пустым VAST без ошибок: показать нечего, можно идти дальше
 * @property noAd в ответе нет ни InLine, ни Wrapper
 */
class VastResponse(val vast: VastRoot?) {
    val noBanner: Boolean = vast != null && !vast.isError() && vast.ad.isNullOrEmpty()
    val noAd: Boolean = vast?.ad?.firstOrNull()?.let { it.inLine == null && it.wrapper == null } ?: true
}
