package ru.renritec.rutubeplayer.player.controller.ads

/**
 * Элементы интерфейса рекламы в плеере.
 */
interface RtPlayerAdsView {
    /** Через сколько секунд можно пропустить */
    fun setAdSkipSeconds(seconds: Int)

    /** Сколько секунд осталось (null - скрыть) */
    fun setAdTimeLeft(seconds: Int?)
    fun setAdProgress(adProgress: Float, cacheProgress: Float)
    fun setAdSkipButtonVisible(closeAdButtonVisible: Boolean)
    fun setAdLinkVisible(canOpenLink: Boolean)
    fun setAdLinkText(text: String?)
    fun setAdPlaybackVisible(visible: Boolean)
    fun setAdTimeLeftVisible(visible: Boolean)
    fun requestWriteExternalStoragePermission()
}
