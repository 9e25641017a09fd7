/*
 * Holds the phone-link reply: an optional reason text and an optional success flag.
 */
package ru.renritec.rutubeapi.network.request.phone

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse

class RtPhoneLinkResponse(
    val reason: String? = null,
    val success: Boolean? = null) : BaseJsonResponse()
