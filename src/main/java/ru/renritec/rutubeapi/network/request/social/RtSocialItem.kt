package ru.renritec.rutubeapi.network.request.social

import java.io.Serializable

/**
 * Соцсеть
 */
class RtSocialItem(
        /** Аватар */
        val avatar_url: String? = null,

        /** Имя */
        val name: String? = null,

        /** Соцсеть */
        val net: RtSocialNet? = null,

        val uid: String? = null,

        /** Импортировать видео в социальную сеть автоматически */
        val is_auto_imported: Boolean? = null,

        val has_access_token: Boolean? = null
) : Serializable
