/*
 * Holds the phone login reply, whose message may arrive as a plain string or as an object of field
 * errors. getPhoneErrorMessage turns either shape into one readable phone error, or null.
 */
package ru.renritec.rutubeapi.network.request.phone

import android.util.Log

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse

class RtPhoneLoginResponse(
  val message: JsonElement? = null,
  val reason: String? = null,
  val success: Boolean? = null) : BaseJsonResponse() {
  private val TAG by lazy { RtPhoneLoginResponse::class.java.simpleName }

  /**
   * A primitive message is returned as its string. An object yields its phone array joined with no
   * separator, with non-primitive items written as JSON text. Any other shape, a missing array or
   * an empty join returns null.
   */
  fun getPhoneErrorMessage() : String? {
    try {
      when (message) {
        is JsonPrimitive -> {
          return message.asString
        }
        is JsonObject -> {
          message.let {
            val phone = it.getAsJsonArray("phone")
            val errorMessage = StringBuilder()
            if (phone != null) {
              for (item in phone) {
                if (item != null) {
                  errorMessage.append(if (item.isJsonPrimitive) item.asString else item.toString())
                }
              }
              return if (errorMessage.isNotEmpty()) {
                errorMessage.toString()
              } else {
                null
              }
            }

          }
        }
      }
    } catch (e: Exception) {
      // Errors such as phone not being an array make getAsJsonArray throw; they are logged here,
      // and the method falls through to null.
      Log.e(TAG, "$e")
    }
    return null
  }
}
