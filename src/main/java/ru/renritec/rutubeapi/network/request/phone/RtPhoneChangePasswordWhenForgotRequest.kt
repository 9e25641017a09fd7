/*
 * Builds a POST to the phone password endpoint that sends the phone and the new password as form
 * fields. It does not override the authorization mode, so it keeps the base class default. It is
 * otherwise identical to the logged-in variant.
 */
package ru.renritec.rutubeapi.network.request.phone

import okhttp3.FormBody

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest

class RtPhoneChangePasswordWhenForgotRequest(
    val login: String,
    val password: String)
    : BaseJsonRequest<RtPhoneChangePasswordResponse>() {
    override fun requestMethod() : METHOD = METHOD.POST
    override val tryLaterAllowed: Boolean = true

    override fun getPath(): String = "accounts/edit/password/phone/"

    /**
     * The form field phone takes login exactly as given, with none of the plus encoding that the
     * phone check applies.
     */
    override fun getBody(): FormBody = FormBody.Builder()
        .add("phone", login)
        .add("password", password)
        .build()

    override fun needLogResponseBody() = true
}
