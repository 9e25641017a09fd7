package ru.renritec.rutubeplayer.player.controller.model

/**
 * Как показывать рекламу по расширениям VAST.
 *
 * @property controlsHidden скрыть элементы управления рекламой
 * @property closeAdButtonVisible показывать кнопку пропуска
 * @property canOpenLink по рекламе можно кликнуть
 * @property linkToGo куда ведёт клик (ClickThrough)
 * @property realSkipTime секунда, с которой можно пропустить
 * @property linkText текст ссылки
 */
data class VastUiInfo(
    val controlsHidden: Boolean,
    val closeAdButtonVisible: Boolean,
    val canOpenLink: Boolean,
    val linkToGo: String?,
    val realSkipTime: Int,
    val linkText: String?
)
