package ru.renritec.rutubeplayer.model

import java.io.Serializable

class RtVideo(
    val videoHash: String,
    var startProgress: Float? = null,
    var startSeconds: Float? = null,
    var title: String? = null,
    var author: String? = null,
    var hits: Long? = null,
    var created: String? = null,
    var duration: Int? = null,
    var preview_url: String? = null,
    var is_club: Boolean? = null,
    var is_classic: Boolean? = null,
    var product: Int? = null,
    var season_url: String? = null,
    var optionsParams: Map<String, String> = emptyMap()
) : Serializable {

    /**
     * Videos are equal by videoHash alone, so the same video with a different start position or
     * metadata counts as equal; the hash code follows the same key.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is RtVideo -> videoHash == other.videoHash
            else -> false
        }
    }

    override fun hashCode(): Int = videoHash.hashCode()
}
