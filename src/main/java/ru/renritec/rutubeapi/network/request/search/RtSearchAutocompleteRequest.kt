/*
 * Builds the video search autocomplete request, which sends the search string as the "query"
 * parameter to the autocomplete path or to overrideUrl when one is given, and allows but does not
 * require authorization.
 */
package ru.renritec.rutubeapi.network.request.search

import java.util.HashMap

import ru.renritec.rutubeapi.network.endpoint.Endpoint
import ru.renritec.rutubeapi.network.executor.RetryType
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest
import ru.renritec.rutubeapi.network.request.base.RtRequestAuthMode

/**
 * Дополнение для поиска
 *
 * @param query Строка поиска
 * @param overrideUrl Url из ссылки перехода и поиска
 */
class RtSearchAutocompleteRequest(
        val query: String,
        val overrideUrl: String? = null
) : BaseJsonRequest<RtSearchAutocompleteResponse>() {

    /**
     * A non-null overrideUrl is returned as it stands, so the endpoint-based URL from the base
     * class is not built.
     */
    override fun getUrl(endpoint: Endpoint): String {
        return overrideUrl ?: super.getUrl(endpoint)
    }

    public override fun getParamsToMap(map: HashMap<String, String>) {
        map["query"] = query
    }

    override fun getAuthorizationMode() = RtRequestAuthMode.ALLOWED

    override var retryType: RetryType = RetryType.NoInternet

    public override fun getPath() = "search/autocomplete/video/"

    override fun needLogResponseBody(): Boolean = false

}
