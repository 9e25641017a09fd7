package ru.renritec.rutubeapi.network.request.profile.accountupdate

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse

/**
 * avatar_url - адрес нового аватара; detail - текст ошибки.
 */
class RtUpdateAvatarResponse(
    val avatar_url: String? = null,
    val detail: String? = null
) : BaseJsonResponse()
