/*
 * Builds an authorized POST to accounts/edit/password/phone/ that changes the password together
 * with a phone number. The JSON object holding the phone, current password and new password is
 * assembled by hand.
 */
package ru.renritec.rutubeapi.network.request.profile.accountupdate

import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest
import ru.renritec.rutubeapi.network.request.base.RtRequestAuthMode

class RtUpdateAccountPasswordPhoneRequest(
    val phone: String,
    val passwordNew: String,
    val passwordCurrent: String
) : BaseJsonRequest<RtUpdateAccountPasswordPhoneResponse>() {

    override val tryLaterAllowed: Boolean = true

    override fun getAuthorizationMode(): RtRequestAuthMode {
        return RtRequestAuthMode.REQUIRED
    }

    override fun requestMethod(): METHOD {
        return METHOD.POST
    }

    override fun getBody(): RequestBody {
        // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
        // characters in each value, so a password like a"b stays one JSON string. The
        // invalidate_tokens key is always sent as false.
        return RequestBody.create(
            MediaType.parse("application/json"),
            "{" +
                    "\"phone\":${JSONObject.quote(phone)}," +
                    "\"current_pass\":${JSONObject.quote(passwordCurrent)}," +
                    "\"password\":${JSONObject.quote(passwordNew)}," +
                    "\"invalidate_tokens\":false" +
                    "}"
        )
    }

    override fun getPath(): String {
        return "accounts/edit/password/phone/"
    }

    override fun needLogResponseBody(): Boolean {
        return true
    }
}
