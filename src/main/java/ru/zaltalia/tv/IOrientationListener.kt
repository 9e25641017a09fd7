package ru.zaltalia.tv

/**
 * Receives the orientation to apply, a lock flag and the fullscreen flag.
 */
interface IOrientationListener {
    fun setOrientation(orientation: Orientation, lock: Boolean, isFullscreen: Boolean)
}
