/*
 * Shows one fixed video in a player fragment and connects that fragment to the inherited
 * orientation logic. On first creation the fragment is added under a tag, and each start binds its
 * fullscreen button to the orientation behaviour's toggle. Fullscreen requests from the base class
 * are forwarded to the fragment.
 */
package ru.zaltalia.tv

import android.os.Bundle

import ru.renritec.rutubeplayer.ui.fragment.IFullscreenClickListener
import ru.renritec.rutubeplayer.ui.fragment.RtPlayerFragment

class PlayerEther: PlayerFullscreenActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_player_ether)

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // here would replace it and reload the video.
        if (savedInstanceState == null) {
            // commitNow attaches the fragment synchronously, so the lookups in onStart already
            // find it.
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.playerContainer,
                    CustomPlayerFragment().also { it.loadVideo("5a294ae1ed12c44c7053301fb5fa9ba0", 0f) },
                    RtPlayerFragment::class.java.simpleName
                )
                .commitNow()
        }
        // orientationBehaviour was already created by super.onCreate, so it is non-null here
        // unless the factory is overridden.
        orientationBehaviour?.setAllowFullscreen(true)
    }

    override fun setFullscreenMode(isFullscreen: Boolean) {
        rtPlayerFragment?.setFullscreenMode(isFullscreen)
    }

    override fun onStart() {
        super.onStart()

        // super.onStart has already set this field through the tag lookup; this reassigns it by
        // container id, which resolves to the same fragment added above.
        rtPlayerFragment = supportFragmentManager.findFragmentById(R.id.playerContainer) as RtPlayerFragment?

        rtPlayerFragment?.fullscreenClickListener = object : IFullscreenClickListener {
            override fun onFullscreenClick() {
                orientationBehaviour?.toggleFullscreen()
            }
        }
    }

    override fun findPlayerFragment() =
        supportFragmentManager.findFragmentByTag(RtPlayerFragment::class.java.simpleName) as RtPlayerFragment?
}
