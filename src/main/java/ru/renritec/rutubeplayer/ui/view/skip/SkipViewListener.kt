package ru.renritec.rutubeplayer.ui.view.skip

/**
 * Касания слоя перемотки.
 */
interface SkipViewListener {
    /** Двойное касание: справа - вперёд, слева - назад. */
    fun onSkipClick(isRight: Boolean)

    /** Надпись перемотки исчезла, серия перемоток закончилась. */
    fun onSkipAnimationFinished()

    /** Одиночное касание по свободному месту. */
    fun onEmptySpaceClick()
}
