package ru.renritec.rutubeplayer.player.controller

/**
 * Источник настроек контроллера (перемотка, автооткрытие следующего видео, pmid).
 * Запрашивается при каждом использовании, так что настройки можно менять на ходу.
 */
interface RtPlayerConfigProvider {
    fun provideControllerConfig(): ControllerConfig?
}
