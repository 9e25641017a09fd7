package ru.renritec.rutubeplayer.ui.fragment

/**
 * Слушатель нажатия кнопки полноэкранного режима в плеере.
 */
interface IFullscreenClickListener {
    fun onFullscreenClick()
}
