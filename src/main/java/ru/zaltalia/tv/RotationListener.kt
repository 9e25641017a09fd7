/*
 * Turns raw sensor angles into Orientation values and reports only real changes. The first valid
 * reading sets the starting value without a callback. After that, a reading that falls in a
 * different range updates the stored value and calls onRotationChanged. An angle in a gap between
 * ranges leaves the stored value unchanged, which stops jitter at the range edges.
 */
package ru.zaltalia.tv

import android.content.Context
import android.view.OrientationEventListener

abstract class RotationListener(context: Context, rate: Int) : OrientationEventListener(context, rate) {

    private var currentOrientation: Orientation? = null

    override fun onOrientationChanged(orientation: Int) {
        val rotation = orientationFromAngle(orientation) ?: return
        when {
            currentOrientation == null -> {
                currentOrientation = rotation
            }
            currentOrientation != null && rotation != currentOrientation -> {
                currentOrientation = rotation
                onRotationChanged(currentOrientation!!)
            }
        }
    }

    // Angles in the gaps between the ranges map to no orientation
    private fun orientationFromAngle(angle: Int) =
        when {
            // OrientationEventListener reports a negative value when it cannot tell the
            // orientation, for example while the device lies flat.
            angle < 0 -> null
            // This range wraps past zero: 319 to 359 and 0 to 41. For example, 45 gives null, so
            // the previous value stays, while 50 gives ROTATION_90.
            angle > 318 || angle < 42 -> Orientation.ROTATION_0
            angle in 49..131 -> Orientation.ROTATION_90
            angle in 139..221 -> Orientation.ROTATION_180
            angle in 229..311 -> Orientation.ROTATION_270
            else -> null
        }

    abstract fun onRotationChanged(orientation: Orientation)
}
