/*
 * Builds an authorized PUT to accounts/visitor/ that updates the visitor's name, birth date and
 * sex as a hand-assembled JSON object.
 */
package ru.renritec.rutubeapi.network.request.profile.accountupdate

import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest
import ru.renritec.rutubeapi.network.request.base.RtRequestAuthMode

open class RtUpdateVisitorRequest(
    private val name: String,
    private val sex: String,
    private val dateOfBirth: String
) : BaseJsonRequest<RtUpdateVisitorResponse>() {

    override fun requestMethod(): METHOD {
        return METHOD.PUT
    }

    override fun getAuthorizationMode(): RtRequestAuthMode {
        return RtRequestAuthMode.REQUIRED
    }

    /**
     * JSONObject.quote escapes and quotes name and dateOfBirth, but sex is inserted verbatim.
     * Callers must therefore pass a JSON literal such as true or false; a value like male would
     * make the body invalid JSON.
     */
    override fun getBody(): RequestBody {
        // is_female is written unquoted as a raw JSON value
        return RequestBody.create(
            MediaType.parse("application/json"),
            "{\"name\":${JSONObject.quote(name)},\"birthdate\":${JSONObject.quote(dateOfBirth)},\"is_female\":$sex}"
        )
    }

    override fun getPath(): String {
        return "accounts/visitor/"
    }
}
