package ru.renritec.rutubeapi.network.request.streaminfo

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse

/**
 * Адрес защищённого потока.
 */
class RtStreamInfoResponse(val streamUrl: String? = null) : BaseJsonResponse()
