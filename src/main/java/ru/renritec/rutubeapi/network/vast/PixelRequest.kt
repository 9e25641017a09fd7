package ru.renritec.rutubeapi.network.vast

import okhttp3.RequestBody

/**
 * Запрос без разбора ответа (пиксели, статистика, лог); см. RtNetworkExecutor.execute.
 */
class PixelRequest(val url: String, val method: String, val body: RequestBody?)
