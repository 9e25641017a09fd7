package ru.renritec.rutubeplayer.ui.view.playercontrols

/**
 * Ошибка для экрана ошибки плеера. Непустой [buttonText] показывает заголовок и кнопку,
 * иначе вместо кнопки показывается ссылка [urlText].
 */
class PlayerControlsError(
    val descriptionText: String,
    val urlUnderline: Boolean,
    val urlText: String?,
    val imageUrl: String?,
    val buttonText: String?,
    val exception: Exception
)
