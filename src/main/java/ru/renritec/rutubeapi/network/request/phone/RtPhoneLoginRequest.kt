/*
 * Builds the phone login POST, sending the phone and password as form fields to the login
 * endpoint. It does not override the authorization mode, and the reply parses into
 * RtPhoneLoginResponse.
 */
package ru.renritec.rutubeapi.network.request.phone

import okhttp3.FormBody

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest

class RtPhoneLoginRequest(
  val login: String,
  val password: String) : BaseJsonRequest<RtPhoneLoginResponse>() {

  override fun requestMethod() : METHOD = METHOD.POST
  override val tryLaterAllowed: Boolean = true

  override fun getPath(): String = "accounts/login/phone/"

  override fun getBody(): FormBody = FormBody.Builder()
    .add("phone", login)
    .add("password", password)
    .build()

  override fun needLogResponseBody() = true
}
