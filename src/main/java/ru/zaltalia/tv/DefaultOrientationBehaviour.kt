/*
 * Decides fullscreen from the window's proportions and rotates the screen to portrait on exit or
 * to landscape on entry.
 */
package ru.zaltalia.tv

import android.content.Context

class DefaultOrientationBehaviour(
    context: Context,
    orientationListener: IOrientationListener,
) : BaseOrientationBehaviour(context, orientationListener) {

    override fun onActivityConfigurationChanged(
        width: Int,
        height: Int,
        rotation: Orientation,
        multiWindowMode: Boolean,
    ): Boolean {
        super.onActivityConfigurationChanged(width, height, rotation, multiWindowMode)
        // Stored so goFullscreen can keep the current landscape side.
        currentOrientation = rotation
        // Fullscreen only when the width clearly exceeds the height
        isFullscreen = allowFullscreen && width * 0.8 > height
        return isFullscreen
    }

    override fun exitFullscreen(
        allowUnlockAfterRotate: Boolean,
    ) {
        goToOrientation(Orientation.ROTATION_0, true, allowUnlockAfterRotate, false)
    }

    override fun goFullscreen() {
        // Keeps 90 or 270 if already landscape. From 0, 180 or null it picks 270. The !! holds
        // because the value just matched.
        val orientation =
            if (currentOrientation == Orientation.ROTATION_90 || currentOrientation == Orientation.ROTATION_270) {
                currentOrientation!!
            } else {
                Orientation.ROTATION_270
            }
        goToOrientation(
            orientation,
            setUserOnTapRotation = true,
            needToRotate = true,
            exitFromSystemFullScreen = true
        )
    }
}
