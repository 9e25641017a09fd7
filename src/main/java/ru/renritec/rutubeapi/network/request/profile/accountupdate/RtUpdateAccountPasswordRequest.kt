/*
 * Builds an authorized PUT to accounts/edit/password/ that changes the password. It sends the new
 * password twice, plus the current one, as hand-assembled JSON.
 */
package ru.renritec.rutubeapi.network.request.profile.accountupdate

import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest
import ru.renritec.rutubeapi.network.request.base.RtRequestAuthMode

class RtUpdateAccountPasswordRequest(
    val passwordNew: String,
    val passwordNew2nd: String,
    val passwordCurrent: String
) : BaseJsonRequest<RtUpdateAccountPasswordResponse>() {

    override val tryLaterAllowed: Boolean = true

    override fun getAuthorizationMode(): RtRequestAuthMode {
        return RtRequestAuthMode.REQUIRED
    }

    override fun requestMethod(): METHOD {
        return METHOD.PUT
    }

    /**
     * Keys are new_pass, again_pass and current_pass, and each value is escaped and quoted by
     * JSONObject.quote. The two new values are sent as given, with no equality check here.
     * invalidate_tokens is fixed to false.
     */
    override fun getBody(): RequestBody {
        return RequestBody.create(
            MediaType.parse("application/json"),
            "{" +
                "\"new_pass\":${JSONObject.quote(passwordNew)}," +
                "\"again_pass\":${JSONObject.quote(passwordNew2nd)}," +
                "\"current_pass\":${JSONObject.quote(passwordCurrent)}," +
                "\"invalidate_tokens\":false" +
            "}"
        )
    }

    override fun getPath(): String {
        return "accounts/edit/password/"
    }

    override fun needLogResponseBody(): Boolean {
        return true
    }
}
