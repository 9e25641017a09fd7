package ru.renritec.rutubeapi.network.request.social

/**
 * Соцсети, с которыми можно связать аккаунт (имена как в ответе сервера)
 */
enum class RtAvailableSocialNets {
    vk,
    ok,
    facebook,
    twitter,
    google
}
