package ru.renritec.rutubeapi.network.request.options

/**
 * Рекламный блок из ответа options.
 *
 * @property name имя блока: тип и необязательная цифра позиции ("preroll", "midroll1")
 * @property url_template шаблон адреса VAST с параметрами {{...}}
 * @property count сколько раз показать (для midroll)
 * @property delay интервал между показами, сек
 * @property start секунда ролика, с которой блок можно показывать
 * @property only_fire только отправить запрос, без показа
 * @property xmltimeout время ожидания VAST, сек
 * @property adtimeout время ожидания загрузки креатива, сек
 */
class RtOptionsAdvert(
        val name: String? = null,
        val url_template: String? = null,
        var count: Int? = null,
        var delay: Float? = null,
        var start: Float? = null,
        val only_fire: Boolean? = null,
        val xmltimeout: Float? = null,
        val adtimeout: Float? = null
)
