package ru.renritec.rutubeplayer.model

/**
 * Что показывает кнопка проигрывания: PLAY на паузе, PAUSE во время проигрывания.
 */
enum class PlayButtonState {
    PLAY,
    PAUSE
}
