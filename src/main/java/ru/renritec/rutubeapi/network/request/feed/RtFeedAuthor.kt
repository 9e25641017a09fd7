/*
 * Author name and avatar URL, both nullable and defaulting to null.
 */
package ru.renritec.rutubeapi.network.request.feed

data class RtFeedAuthor(val name: String? = null,
                        val avatar_url: String? = null)
