package ru.zaltalia.tv

import android.content.Context
import android.hardware.SensorManager

/**
 * Fullscreen logic of a player screen. Fullscreen itself follows the screen geometry that the
 * activity reports on every start. A tap on the fullscreen button or Back locks the screen to the
 * wanted orientation through [orientationListener]; the rotation sensor, watched between
 * [onActivityStart] and [onActivityStop], hands the orientation back to the system once the device
 * has been turned that way.
 */
abstract class BaseOrientationBehaviour(
    context: Context,
    private val orientationListener: IOrientationListener,
) {
    /**
     * Whether the screen may go fullscreen at all; set through [setAllowFullscreen].
     */
    var allowFullscreen = false
        private set

    var isFullscreen = false
        protected set

    /**
     * The display orientation last reported by the activity; null before the first report.
     */
    var currentOrientation: Orientation? = null
        protected set

    /**
     * The orientation a tap locked the screen to; null when none is pending.
     */
    private var tapOrientation: Orientation? = null

    /**
     * Whether the lock is released once the device reaches the locked orientation.
     */
    private var unlockAfterRotate = true

    private val rotationListener = object : RotationListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
        override fun onRotationChanged(orientation: Orientation) {
            // The activity is re-created by the rotation a tap causes, and this behaviour with it,
            // so the pending orientation is then lost; the display's orientation, which is the
            // locked one, stands in for it. Releasing a lock that is not set changes nothing.
            val target = tapOrientation ?: currentOrientation
            if (unlockAfterRotate && orientation == target) {
                tapOrientation = null
                orientationListener.setOrientation(orientation, false, isFullscreen)
            }
        }
    }

    fun setAllowFullscreen(allow: Boolean) {
        allowFullscreen = allow
    }

    /**
     * Called with the window size, the display orientation and the multi-window flag; returns
     * whether the screen is fullscreen now.
     */
    open fun onActivityConfigurationChanged(
        width: Int,
        height: Int,
        rotation: Orientation,
        multiWindowMode: Boolean,
    ): Boolean = isFullscreen

    abstract fun exitFullscreen(allowUnlockAfterRotate: Boolean)

    abstract fun goFullscreen()

    /**
     * Locks the screen to [orientation]. [setUserOnTapRotation] records it as the orientation the
     * user asked for with a tap, [needToRotate] releases the lock once the device has been turned
     * that way, and [exitFromSystemFullScreen] is the fullscreen flag handed to the activity.
     */
    protected fun goToOrientation(
        orientation: Orientation,
        setUserOnTapRotation: Boolean,
        needToRotate: Boolean,
        exitFromSystemFullScreen: Boolean,
    ) {
        if (setUserOnTapRotation) {
            tapOrientation = orientation
        }
        unlockAfterRotate = needToRotate
        orientationListener.setOrientation(orientation, true, exitFromSystemFullScreen)
    }

    open fun onActivityStart() {
        if (rotationListener.canDetectOrientation()) {
            rotationListener.enable()
        }
    }

    open fun onActivityStop() {
        rotationListener.disable()
    }

    /**
     * Back leaves fullscreen first; returns true when it did, so the activity stays open.
     */
    fun onBackPressed(): Boolean {
        if (!isFullscreen) {
            return false
        }
        exitFullscreen(true)
        return true
    }

    fun toggleFullscreen() {
        if (isFullscreen) {
            exitFullscreen(true)
        } else if (allowFullscreen) {
            goFullscreen()
        }
    }
}
