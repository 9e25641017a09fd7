package ru.renritec.rutubeplayer.model.ads

/**
 * Выбранный для показа креатив финального VAST и его файл.
 *
 * @property selectedCreativeIndex индекс креатива в InLine
 * @property selectedMediaFileIndex индекс файла в MediaFiles креатива
 * @property adType тип контента файла
 */
data class SelectedVastCreativeMediaFile(
    val selectedCreativeIndex: Int,
    val selectedMediaFileIndex: Int,
    val adType: RtAdContentType
)
