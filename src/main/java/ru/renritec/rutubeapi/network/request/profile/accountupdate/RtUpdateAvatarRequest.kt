/*
 * Builds an authorized POST to profile/avatar/ that uploads raw image bytes as a multipart form.
 */
package ru.renritec.rutubeapi.network.request.profile.accountupdate

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest
import ru.renritec.rutubeapi.network.request.base.RtRequestAuthMode

class RtUpdateAvatarRequest(private val image: ByteArray? = null) : BaseJsonRequest<RtUpdateAvatarResponse>() {

    override fun requestMethod(): METHOD {
        return METHOD.POST
    }

    override fun getAuthorizationMode(): RtRequestAuthMode {
        return RtRequestAuthMode.REQUIRED
    }

    /**
     * With no image the body is null, so the request carries no payload. Otherwise a single form
     * part named avatar, with file name image.jpg, wraps the bytes unchanged.
     */
    override fun getBody(): RequestBody? {
        if (image != null) {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("avatar", "image.jpg", RequestBody.create(MediaType.parse("image"), image))
                .build()
            return body
        }
        return null
    }

    override fun getPath(): String {
        return "profile/avatar/"
    }
}
