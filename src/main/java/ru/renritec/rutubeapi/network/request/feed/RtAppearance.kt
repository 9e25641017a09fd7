/*
 * Optional cover and avatar image strings; this class is not Serializable.
 */
package ru.renritec.rutubeapi.network.request.feed

data class RtAppearance(val cover_image: String? = null,
                        val avatar_image: String? = null)
