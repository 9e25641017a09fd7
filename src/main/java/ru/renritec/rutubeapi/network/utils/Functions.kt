package ru.renritec.rutubeapi.network.utils

import android.content.res.Resources
import android.util.Log

import androidx.core.text.HtmlCompat

/**
 * Отладочный лог библиотеки.
 */
object Functions {
    private const val TAG = "RutubeApi"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun log(e: Throwable) {
        Log.w(TAG, e.toString(), e)
    }
}

/**
 * Текст из html (теги убираются, сущности раскрываются); null даёт пустую строку.
 */
fun String?.formatHtml(): String =
    if (this == null) "" else HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

/**
 * Пиксели экрана в dp по плотности дисплея.
 */
fun toDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()
