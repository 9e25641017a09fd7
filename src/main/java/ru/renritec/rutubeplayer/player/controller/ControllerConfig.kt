/*
 * Holds the forward and backward skip steps in seconds, the auto-open-next permission and a pmid.
 */
package ru.renritec.rutubeplayer.player.controller

data class ControllerConfig(
    val forwardSkipSeconds: Int,
    val backwardSkipSeconds: Int,
    val allowedAutoOpenNextVideo: Boolean,
    val pmid: String?
)
