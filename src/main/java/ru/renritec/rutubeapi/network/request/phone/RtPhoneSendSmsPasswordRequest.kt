/*
 * Posts only the phone as a form field to the sendpass endpoint, without overriding the
 * authorization mode. login goes out unchanged, and the reply parses into
 * RtPhoneSendSmsPasswordResponse.
 */
package ru.renritec.rutubeapi.network.request.phone

import okhttp3.FormBody

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest

class RtPhoneSendSmsPasswordRequest(
  val login: String) : BaseJsonRequest<RtPhoneSendSmsPasswordResponse>() {

  override fun requestMethod() : METHOD = METHOD.POST
  override val tryLaterAllowed: Boolean = true

  override fun getPath(): String = "accounts/sendpass/phone/"

  override fun getBody(): FormBody = FormBody.Builder()
    .add("phone", login)
    .build()

  override fun needLogResponseBody() = true
}
