/*
 * Holds the sendpass reply, which has an optional success flag and an optional list of phone field
 * errors.
 */
package ru.renritec.rutubeapi.network.request.phone

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse

class RtPhoneSendSmsPasswordResponse(
  val success: Boolean? = null,
  val phone: List<String>? = null) : BaseJsonResponse() {

  /**
   * Concatenates non-null errors with no separator, so ["x","y"] gives "xy". It returns null when
   * the list is missing or the result is empty.
   */
  fun getPhoneErrorMessage(): String? {
    if (phone == null) {
      return null
    }
    val editFieldErrorMessage = StringBuilder()
    for (item in phone) {
      if (item != null) {
        editFieldErrorMessage.append(item)
      }
    }
    return if (editFieldErrorMessage.isNotEmpty()) {
      editFieldErrorMessage.toString()
    } else {
      null
    }
  }
}
