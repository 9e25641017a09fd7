package ru.renritec.rutubeplayer.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Время в миллисекундах как "m:ss" или "h:mm:ss"; отрицательное (отставание от края трансляции) - со знаком минус.
 */
fun Long.formatTimeForPlayer(): String {
    val totalSeconds = abs(this) / 1000
    val h = totalSeconds / 3600
    val m = totalSeconds / 60 % 60
    val s = totalSeconds % 60
    val sign = if (this <= -1000) "-" else ""
    return if (h > 0) String.format("%s%d:%02d:%02d", sign, h, m, s) else String.format("%s%d:%02d", sign, m, s)
}

/**
 * Диагональ экрана в дюймах.
 */
@Suppress("DEPRECATION")
fun WindowManager.getScreenDiagonalInches(): Float {
    val metrics = DisplayMetrics()
    defaultDisplay.getRealMetrics(metrics)
    val w = metrics.widthPixels / metrics.xdpi
    val h = metrics.heightPixels / metrics.ydpi
    return sqrt(w * w + h * h)
}

/**
 * Открывает ссылку во внешнем приложении (браузере). Без подходящего приложения ничего не делает.
 */
fun openUrl(url: String, context: Context) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Прячет (полноэкранный режим с погружением) или показывает системные панели окна [activity].
 */
@Suppress("DEPRECATION")
fun setSystemUiHidden(hidden: Boolean, activity: Activity) {
    val decorView = activity.window.decorView
    val flags = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    val current = decorView.systemUiVisibility
    val updated = if (hidden) current or flags else current and flags.inv()
    if (updated != current) decorView.systemUiVisibility = updated
}
