/*
 * Connects an orientation behaviour object to the activity window and leaves the player fragment
 * lookup and the fullscreen switch to subclasses. The behaviour is created in onCreate. On every
 * start and every multi-window change it receives the display rotation, the screen size and the
 * multi-window flag, and its answer sets fullscreen. It calls back setOrientation, which is turned
 * into requestedOrientation plus a fullscreen change. It also gets the first chance to handle the
 * back press.
 */
package ru.zaltalia.tv

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.Surface

import androidx.appcompat.app.AppCompatActivity

import ru.renritec.rutubeplayer.ui.fragment.RtPlayerFragment

abstract class PlayerFullscreenActivity : AppCompatActivity(), IOrientationListener {

    protected var orientationBehaviour: BaseOrientationBehaviour? = null
    protected var rtPlayerFragment: RtPlayerFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orientationBehaviour = onCreateOrientationBehaviour()
    }

    override fun onBackPressed() {
        // The default back handling runs only when the behaviour returns false.
        if (orientationBehaviour?.onBackPressed() == false) {
            super.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()

        // Must be found before the call below, because that call reaches setFullscreenMode, which
        // subclasses route to this fragment.
        rtPlayerFragment = findPlayerFragment()

        handleOrientationConfigurationChanged()
        orientationBehaviour?.onActivityStart()
    }

    override fun onStop() {
        super.onStop()
        orientationBehaviour?.onActivityStop()
    }

    override fun setOrientation(orientation: Orientation, lock: Boolean, isFullscreen: Boolean) {
        // Without a lock the system follows the sensor whatever the orientation is; with a lock,
        // for example, ROTATION_90 becomes REVERSE_LANDSCAPE. Any other case returns early,
        // leaving both the orientation and fullscreen unchanged.
        val requestedOrientation = when {
            !lock -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            orientation == Orientation.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            orientation == Orientation.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            orientation == Orientation.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            orientation == Orientation.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> return
        }
        this.requestedOrientation = requestedOrientation
        setFullscreenMode(isFullscreen)
    }

    protected open fun handleOrientationConfigurationChanged() {
        // Surface rotations 90 and 270 are swapped, so Surface.ROTATION_90 becomes ROTATION_270,
        // which setOrientation maps back to LANDSCAPE. An unavailable display counts as
        // ROTATION_0.
        val displayOrientation = when (windowManager?.defaultDisplay?.rotation) {
            Surface.ROTATION_0 -> Orientation.ROTATION_0
            Surface.ROTATION_270 -> Orientation.ROTATION_90
            Surface.ROTATION_180 -> Orientation.ROTATION_180
            Surface.ROTATION_90 -> Orientation.ROTATION_270
            else -> Orientation.ROTATION_0
        }
        // If there is no window manager or display, the point stays at 0 by 0.
        val screenSize = Point().also { windowManager?.defaultDisplay?.getSize(it) }
        setFullscreenMode(
            orientationBehaviour?.onActivityConfigurationChanged(
                screenSize.x,
                screenSize.y,
                displayOrientation,
                isInMultiWindowModeCompat()
            ) ?: false
        )
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration?) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        handleOrientationConfigurationChanged()
    }

    /**
     * Multi-window mode exists only from API level N, so older versions always report false.
     */
    private fun isInMultiWindowModeCompat() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isInMultiWindowMode
        } else {
            false
        }

    /**
     * Called from onCreate, before any other code touches orientationBehaviour; subclasses can
     * override it to supply a different behaviour.
     */
    open fun onCreateOrientationBehaviour(): BaseOrientationBehaviour =
        DefaultOrientationBehaviour(applicationContext, this)

    abstract fun findPlayerFragment(): RtPlayerFragment?

    abstract fun setFullscreenMode(isFullscreen: Boolean)
}
