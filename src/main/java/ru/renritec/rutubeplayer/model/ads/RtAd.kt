package ru.renritec.rutubeplayer.model.ads

import java.util.Locale
import java.util.regex.Pattern

import ru.renritec.rutubeapi.network.request.options.RtAdType
import ru.renritec.rutubeapi.network.request.options.RtOptionsAdvert
import ru.renritec.rutubeapi.network.utils.Functions

fun parseRtAd(templateUrl: String?, ad: RtOptionsAdvert, videoDurationMillis: Long): RtAd? {
    if (templateUrl == null) {
        return null
    }
    try {
        // The name must be letters plus at most one digit: "midroll2" gives type MIDROLL at
        // position 2, and "preroll" gives position 0.
        val matcher = Pattern.compile("([a-zA-Z]+)([0-9]?)").matcher(ad.name)
        if (!matcher.matches()) {
            return null
        }
        var position = matcher.group(2).run {
            if (isBlank()) 0 else toInt()
        }
        var typeName = matcher.group(1).uppercase(Locale.getDefault())

        // суффикс "BLOCK" отбрасывается, позиция в таком случае не задана
        if (typeName.endsWith("BLOCK")) {
            // "midrollblock" becomes MIDROLL with position -1.
            typeName = typeName.substring(0, typeName.length - 5)
            position = -1
        }

        // An unknown name throws IllegalArgumentException, which is caught below and yields null.
        val type = RtAdType.valueOf(typeName)

        if (!type.isSupported()) {
            return null
        }

        if (type === RtAdType.MIDROLL) {
            // A null or negative count is normalized to 0 before the delay and count arithmetic.
            if (ad.count != null && ad.count!! < 0) {
                ad.count = 0
            } else if (ad.count == null) {
                ad.count = 0
            }
            //если delay не задан, или задан очень маленьким но count, то
            //высчитываем по длине видео
            if (ad.count!! > 0) {
                if ((ad.delay ?: 0f) < 1f) {
                    // Spreads the ads evenly: 600000 ms with count 2 gives 600 / 3 = 200 s.
                    ad.delay = videoDurationMillis / 1000f / (ad.count!! + 1)
                }
            }

            //в противном случае, если count не задан, а delay задан, высчитываем его по
            //длине видео
            else if (ad.delay != null && ad.delay!! >= 1f) {
                // 600000 ms with delay 150 gives count 4.
                ad.count = (videoDurationMillis / 1000f / ad.delay!!).toInt()
            }

            //если не задан start
            if ((ad.start ?: 0f) < 1f
                //но задан delay
                && ad.delay != null && ad.delay!! >= 1f
            ) {
                // The first midroll then plays one delay in.
                ad.start = ad.delay //то устанавливаем start равным delay
            }

            //в итоге, если все еще start малое число
            if ((ad.start ?: 0f) < 1f) {
                return null //то выбрасываем такие блоки рекламы
            }

            //в итоге, если все еще delay малое число
            if ((ad.delay ?: 0f) < 1f) {
                return null //то выбрасываем такие блоки рекламы
            }
        }

        return RtAd(
            templateUrl,
            type,
            position,
            ad.start ?: 0f,
            ad.count ?: 0,
            ad.delay ?: 0f,
            ad.only_fire ?: false,
            ad.xmltimeout ?: 0f,
            ad.adtimeout ?: 0f,
            ad.name
        )
    } catch (e: Exception) {
        Functions.log(e)

        return null
    }
}

/**
 * Рекламный блок из options.
 *
 * @property url шаблон адреса VAST
 * @property index позиция блока среди блоков своего типа ("preroll1" - 1, без цифры - 0, "...block" - -1)
 * @property start секунда ролика, с которой блок показывается
 * @property count сколько раз показать (0 - без ограничения)
 * @property delay интервал между показами, сек
 * @property xmlTimeout время ожидания VAST, сек
 * @property adtimeout время ожидания загрузки креатива, сек
 */
data class RtAd(
    val url: String,
    val type: RtAdType,
    val index: Int,
    val start: Float,
    val count: Int,
    val delay: Float,
    val onlyFire: Boolean,
    val xmlTimeout: Float,
    val adtimeout: Float,
    val name: String?
) : Comparable<RtAd> {

    /**
     * Сколько раз блок можно показать за ролик (0 - без ограничения)
     */
    val maxAdShowCount: Int
        get() = count

    /**
     * Порядок: по типу, затем по позиции
     */
    override fun compareTo(other: RtAd): Int = compareValuesBy(this, other, { it.type }, { it.index })
}
