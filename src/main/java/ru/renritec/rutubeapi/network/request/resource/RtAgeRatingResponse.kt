package ru.renritec.rutubeapi.network.request.resource

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse

/**
 * Возрастной рейтинг
 */
data class RtAgeRatingResponse(
        /** возрастное ограничение */
        val age: Int? = null,

        /** Логотип возрастного ограничения */
        val logo: String? = null
) : BaseJsonResponse()
