/*
 * Country record with two nullable string fields, both defaulting to null, and Java-serializable.
 */
package ru.renritec.rutubeapi.network.request.feed

import java.io.Serializable

data class RTCountry(val twp_letter: String? = null,
                     val name: String? = null) : Serializable
