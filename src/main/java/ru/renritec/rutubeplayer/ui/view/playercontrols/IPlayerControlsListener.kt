package ru.renritec.rutubeplayer.ui.view.playercontrols

import ru.renritec.rutubeplayer.ui.view.skip.SkipViewListener

/**
 * Действия пользователя с элементами управления плеера.
 */
interface IPlayerControlsListener : SkipViewListener {
    /** Ползунок отпущен на [progress] (0..1). */
    fun onProgressIndicatorRelease(progress: Float)

    /** Ползунок перетаскивается, сейчас на [progress] (0..1). */
    fun onProgressIndicatorDragging(progress: Float)
    fun onMenuClick()
    fun onErrorUrlClick()
    fun onErrorButtonClick()
    fun onFullscreenClick()
    fun onPlayButtonClick()
    fun onAdWebPageClicked()
    fun onAdSkipClicked()
    fun onPreviousVideoClick()
    fun onNextVideoClick()
    fun onSelectVideoCloseClick()
    fun onSelectVideoStartClick()
}
