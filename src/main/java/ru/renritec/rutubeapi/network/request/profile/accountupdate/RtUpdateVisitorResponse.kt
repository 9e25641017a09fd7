/*
 * Reply to the visitor update, holding an optional detail text.
 */
package ru.renritec.rutubeapi.network.request.profile.accountupdate

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse

class RtUpdateVisitorResponse(val detail: String? = null) : BaseJsonResponse()
