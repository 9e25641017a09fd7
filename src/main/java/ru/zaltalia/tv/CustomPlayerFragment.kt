/*
 * Builds the playlist player controller this fragment uses. It derives a stable uid from the
 * device's ANDROID_ID and sets fixed user-agent and referrer strings. It also sets an
 * adult-confirmation source that answers false, a fixed controller config, an empty adult-button
 * handler and playlist navigation buttons. The controller is returned straight from the builder.
 */
package ru.zaltalia.tv

import android.content.Context
import android.provider.Settings
import java.nio.charset.Charset
import java.util.UUID
import ru.renritec.rutubeapi.network.utils.Source
import ru.renritec.rutubeplayer.player.controller.ControllerConfig
import ru.renritec.rutubeplayer.player.controller.IPlayerEmptyListener
import ru.renritec.rutubeplayer.player.controller.RtPlayerConfigProvider
import ru.renritec.rutubeplayer.player.controller.RenritecPlayerControllerBuilder
import ru.renritec.rutubeplayer.player.controller.RenritecPlayerPlaylistController
import ru.renritec.rutubeplayer.ui.fragment.RtPlayerFragment

class CustomPlayerFragment : RtPlayerFragment() {
    override fun onCreatePresenter(context: Context): RenritecPlayerPlaylistController {
        // Can be null, which is why orEmpty is applied below.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A name-based UUID gives the same uid for the same ANDROID_ID across launches. Some
        // emulators and test hosts have no ANDROID_ID; an empty one stands in for it.
        val uid = UUID.nameUUIDFromBytes(androidId.orEmpty().toByteArray(Charset.forName("utf8"))).toString()
        return RenritecPlayerControllerBuilder(context, uid)
            .setUserAgent("ru.zaltalia.mobile")
            .setOptionsReferrer("ru.zaltalia.mobile")
            .setIsAdultConfirmedSource(object : Source<Boolean> {
                // Returns false every time it is asked.
                override fun get(): Boolean {
                    return false
                }
            })
            .setPlayerConfigProvider(object : RtPlayerConfigProvider {
                override fun provideControllerConfig(): ControllerConfig {
                    return ControllerConfig(15, -15, true, null)
                }
            })
            .addPlayerControllerListener(object : IPlayerEmptyListener() {
                // Left empty, so tapping the adult button triggers nothing here.
                override fun onIsAdultButtonClick() {

                }
            })
            .setShowPlaylistNavigationButtons(true)
            .build()
    }
}
