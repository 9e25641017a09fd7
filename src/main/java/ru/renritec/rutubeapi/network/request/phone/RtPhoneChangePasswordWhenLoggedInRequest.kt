/*
 * Builds the same POST as the forgot-password request, with the same path and the same phone and
 * password form fields. The only difference is that it declares authorization REQUIRED. Both
 * requests parse the reply into RtPhoneChangePasswordResponse, so changes to the endpoint or
 * fields must be made in both.
 */
package ru.renritec.rutubeapi.network.request.phone

import okhttp3.FormBody

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest
import ru.renritec.rutubeapi.network.request.base.RtRequestAuthMode

class RtPhoneChangePasswordWhenLoggedInRequest(
  val login: String,
  val password: String) : BaseJsonRequest<RtPhoneChangePasswordResponse>() {
  override fun getAuthorizationMode(): RtRequestAuthMode = RtRequestAuthMode.REQUIRED
  override fun requestMethod() : METHOD = METHOD.POST
  override val tryLaterAllowed: Boolean = true

  override fun getPath(): String = "accounts/edit/password/phone/"

  /**
   * login goes out unchanged under the phone key, and FormBody.Builder form-encodes each value.
   */
  override fun getBody(): FormBody = FormBody.Builder()
    .add("phone", login)
    .add("password", password)
    .build()

  override fun needLogResponseBody() = true
}
