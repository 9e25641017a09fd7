package ru.renritec.rutubeplayer.model.ads

import java.util.regex.Pattern

/**
 * Типы контента рекламы
 *
 * @property contentTypePattern паттерн типа контента
 */
enum class RtAdContentType(private val contentTypePattern: String) {
    PNG("image/png"),
    JPEG("image/jpe?g"),
    GIF("image/gif"),
    MP4("video/(x-)?mp4"),
    HTML("text/html"),
    FBAUDIENCE("fbaudience"),
    JAVASCRIPT("application/javascript");

    /**
     * Сравнить mime type
     *
     * @param mimeType mime type
     * @return true - совпали
     */
    fun compare(mimeType: String): Boolean {
        return try {
            // The pattern is anchored and case-insensitive, so "IMAGE/JPG" matches JPEG and
            // "video/x-mp4" matches MP4, but "image/png;q=1" matches nothing.
            Pattern.compile("^$contentTypePattern$", Pattern.CASE_INSENSITIVE)
                    .matcher(mimeType)
                    .matches()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}

/**
 * Тип контента рекламы по mime type или null, если такой не поддерживается
 */
fun String?.parseSupportedContentType(): RtAdContentType? =
    this?.let { mime -> RtAdContentType.values().firstOrNull { it.compare(mime) } }
