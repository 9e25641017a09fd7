package ru.renritec.rutubeapi.network.request.social

import java.io.Serializable

/**
 * Данные о зависимой соцсети
 */
class RtSocialNet(
        /** id соцсети */
        val id: Int? = null,

        /** название соцсети */
        val name: RtAvailableSocialNets? = null
) : Serializable
