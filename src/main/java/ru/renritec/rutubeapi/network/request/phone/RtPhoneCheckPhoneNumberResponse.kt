/*
 * Holds the phone-check reply, which has a status text, a sent flag and a list of phone field
 * errors that getPhoneErrorMessage joins into one string.
 */
package ru.renritec.rutubeapi.network.request.phone

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse

class RtPhoneCheckPhoneNumberResponse(
  val status: String? = null,
  val sent: Boolean? = null,
  val phone: List<String>? = null) : BaseJsonResponse() {

  enum class StatusType {
    ok,
    migrated,
    new_
  }

  /**
   * Appends entries with no separator and skips nulls, so ["a","b"] gives "ab". It returns null
   * when the list is missing or the joined text is empty.
   */
  fun getPhoneErrorMessage(): String? {
    if (phone == null) {
      return null
    }
    val errorMessage = StringBuilder()
    for (item in phone) {
      if (item != null) {
        errorMessage.append(item)
      }
    }
    return if (errorMessage.isNotEmpty()) {
      errorMessage.toString()
    } else {
      null
    }
  }
}
