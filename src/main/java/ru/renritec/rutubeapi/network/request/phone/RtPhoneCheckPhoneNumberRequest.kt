/*
 * Builds a GET to the phone-check endpoint that adds the phone and a json format flag as
 * parameters through getParamsToMap. The reply parses into RtPhoneCheckPhoneNumberResponse.
 */
package ru.renritec.rutubeapi.network.request.phone

import java.util.HashMap

import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest

class RtPhoneCheckPhoneNumberRequest(
  val login: String) : BaseJsonRequest<RtPhoneCheckPhoneNumberResponse>() {

  /**
   * Encodes the plus sign by hand as %2B, replacing every plus anywhere in login. For example,
   * "+7900" becomes "%2B7900", and "7900", which has no plus, gets the prefix and also becomes
   * "%2B7900".
   */
  fun processLogin(): String {
    return if (login.contains('+')) {
      login.replace("+", "%2B")
    } else {
      "%2B$login"
    }
  }

  override fun getParamsToMap(map: HashMap<String, String>) {
    map["phone"] = processLogin()
    map["format"] = "json"
  }

  override fun requestMethod(): METHOD = METHOD.GET

  override fun getPath(): String = "accounts/check/phone/"
}
