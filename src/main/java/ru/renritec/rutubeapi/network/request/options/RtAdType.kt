package ru.renritec.rutubeapi.network.request.options

/**
 * Тип рекламного блока из options (имя блока без цифры: "preroll", "midroll2", "pausebanner").
 */
enum class RtAdType {
    PREROLL,
    MIDROLL,
    POSTROLL,
    PAUSEROLL,
    PAUSEBANNER;

    /**
     * Умеет ли плеер показывать такой блок (все известные типы он показывает)
     */
    fun isSupported(): Boolean = true
}
