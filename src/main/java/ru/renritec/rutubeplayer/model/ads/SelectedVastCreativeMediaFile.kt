package ru.renritec.rutubeplayer.model.ads

/**
 * Выбранный для показа креатив финального VAST и его файл.
 *
 * @property selectedCreativeIndex индекс креатива в InLine
 * @property selectedMediaFile индекс файла в MediaFiles креатива
 * @property adType тип контента файла
 */
data class SelectedVastCreativeMediaFile(
    val selectedCreativeIndex: Int,
    val selectedMediaFile: Int,
    val adType: RtAdContentType
)
