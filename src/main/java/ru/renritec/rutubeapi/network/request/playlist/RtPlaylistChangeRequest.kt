/*
 * Builds one authorized request that adds a video to a playlist or removes it, depending on
 * isAdding. The path, HTTP method and empty body all come from the three constructor values.
 */
package ru.renritec.rutubeapi.network.request.playlist

import okhttp3.FormBody
import okhttp3.RequestBody

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest
import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse
import ru.renritec.rutubeapi.network.request.base.RtRequestAuthMode

/**
 * Изменение плейлиста
 */
class RtPlaylistChangeRequest(
    val playlistCode: String,
    val videoId: String,
    val isAdding: Boolean
) : BaseJsonRequest<BaseJsonResponse>() {

    override val tryLaterAllowed: Boolean = true

    override fun getPath(): String {
        // Both values are inserted as given. For playlistCode "abc" and videoId "42" the path is
        // "playlist/abc/video/42/".
        return "playlist/$playlistCode/video/$videoId/"
    }

    override fun requestMethod(): METHOD {
        // Both directions share one path: true selects POST to add, false selects DELETE to
        // remove.
        return if (isAdding) METHOD.POST else METHOD.DELETE
    }

    override fun getBody(): RequestBody {
        // Empty form body
        val formBuilder = FormBody.Builder()
        return formBuilder.build()
    }

    override fun getAuthorizationMode(): RtRequestAuthMode {
        return RtRequestAuthMode.REQUIRED
    }
}
