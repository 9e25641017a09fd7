package ru.renritec.rutubeapi.network.endpoint

import ru.renritec.rutubeapi.network.common.SCHEME

/**
 * Сервер по хосту, пути и схеме: `scheme://host/path`.
 */
class RenritecEndpoint(val host: String, val path: String, val scheme: SCHEME) : Endpoint() {
    override val baseUrl: String
        get() = "${scheme.name}://$host/$path"
}
