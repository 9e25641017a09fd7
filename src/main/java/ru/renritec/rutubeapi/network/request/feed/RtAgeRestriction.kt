/*
 * Age limit number plus logo string, both optional, Java-serializable.
 */
package ru.renritec.rutubeapi.network.request.feed

import java.io.Serializable

data class RtAgeRestriction(val age: Int? = null,
                            val logo: String? = null) : Serializable
