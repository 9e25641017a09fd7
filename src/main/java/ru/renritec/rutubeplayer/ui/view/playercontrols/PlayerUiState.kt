package ru.renritec.rutubeplayer.ui.view.playercontrols

/**
 * Слои интерфейса плеера; одновременно может быть показано несколько.
 */
enum class PlayerUiState {
    LOADING,
    ERROR,
    VIDEO_CONTROLS,
    AD,
    PLAY_PAUSE,
    EMPTY,
    NEXT_VIDEO;

    companion object {
        /** Элементы управления с кнопкой проигрывания. */
        val CONTROLS_AND_PLAY: Set<PlayerUiState> = setOf(VIDEO_CONTROLS, PLAY_PAUSE)

        /** Элементы управления с индикатором загрузки. */
        val CONTROLS_AND_LOADING: Set<PlayerUiState> = setOf(VIDEO_CONTROLS, LOADING)
    }
}
