/*
 * Builds a POST that declares authorization REQUIRED and sends the phone and password as form
 * fields to the link endpoint. The reply parses into RtPhoneLinkResponse, which carries a reason
 * and a success flag.
 */
package ru.renritec.rutubeapi.network.request.phone

import okhttp3.FormBody

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest
import ru.renritec.rutubeapi.network.request.base.RtRequestAuthMode

class RtPhoneLinkRequest(
  val login: String,
  val password: String) : BaseJsonRequest<RtPhoneLinkResponse>() {
  override fun getAuthorizationMode(): RtRequestAuthMode = RtRequestAuthMode.REQUIRED
  override fun requestMethod() : METHOD = METHOD.POST
  override val tryLaterAllowed: Boolean = true

  override fun getPath(): String = "accounts/link/phone/"

  /**
   * login is sent unchanged under the phone key, with no plus encoding.
   */
  override fun getBody(): FormBody = FormBody.Builder()
    .add("phone", login)
    .add("password", password)
    .build()

  override fun needLogResponseBody() = true
}
