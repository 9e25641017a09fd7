package ru.renritec.rutubeapi.network.executor

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse

/**
 * Итог пакета запросов [RtNetworkExecutor.executeList]; вызывается в главном потоке.
 */
interface RtRequestListListener {
    /** Ответы в порядке запросов */
    fun onRequestsLoaded(responses: List<BaseJsonResponse>)

    fun onRequestsFailed(error: Exception)
}
