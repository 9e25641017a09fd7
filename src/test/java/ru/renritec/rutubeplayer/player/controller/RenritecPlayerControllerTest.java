/*
 * Exercises RenritecPlayerPlaylistController: how changeState adds and removes states, pausing,
 * RtVideo equality, choosing a stream from the options response, building errors, and the
 * adult-warning branch of PlayVideoRequestListener. hasAllStates and hasAnyStates take Kotlin
 * class references, so a helper maps Java classes to them. Options responses are built by a helper
 * and set on the controller directly, so streamSpecFromOptions and errorFromOptions run without
 * any network. The controller is destroyed after each test.
 */
package ru.renritec.rutubeplayer.player.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renritec.rutubeapi.network.request.options.RtLiveStream;
import ru.renritec.rutubeapi.network.request.options.RtLiveStreams;
import ru.renritec.rutubeapi.network.request.options.RtOptionsResponse;
import ru.renritec.rutubeapi.network.request.streaminfo.RtStreamInfoResponse;
import ru.renritec.rutubeplayer.R;
import ru.renritec.rutubeplayer.model.RtStreamProtocol;
import ru.renritec.rutubeplayer.model.RtVideo;
import ru.renritec.rutubeplayer.player.RtVideoStreamSpec;
import ru.renritec.rutubeplayer.player.controller.exception.UnknownNetworkException;
import ru.renritec.rutubeplayer.player.controller.exception.VideoLoadingCustomException;
import ru.renritec.rutubeplayer.player.controller.state.ControllerState;
import ru.renritec.rutubeplayer.player.controller.state.ControllerType;
import ru.renritec.rutubeplayer.player.controller.state.ad.AdPlayingState;
import ru.renritec.rutubeplayer.player.controller.state.other.HiddenControlsState;
import ru.renritec.rutubeplayer.player.controller.state.pause.BackgroundState;
import ru.renritec.rutubeplayer.player.controller.state.pause.LostAudioFocusState;
import ru.renritec.rutubeplayer.player.controller.state.pause.PausedByAdState;
import ru.renritec.rutubeplayer.player.controller.state.pause.PausedByUserState;
import ru.renritec.rutubeplayer.player.controller.state.video.AdultWarningState;
import ru.renritec.rutubeplayer.player.controller.state.video.NoVideoState;
import ru.renritec.rutubeplayer.player.controller.state.video.ObtainingManifestVideoState;
import ru.renritec.rutubeplayer.player.controller.state.video.ObtainingOptionsState;
import ru.renritec.rutubeplayer.player.controller.state.video.VideoFatalErrorState;
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerControlsError;

/** S1/S4/S6/S8: the controller's state rules, the stream chosen from options and the errors built from them. */
@RunWith(RobolectricTestRunner.class)
public class RenritecPlayerControllerTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts from a fresh
     * controller, which begins in NoVideoState as the first assertion shows.
     */
    private final RenritecPlayerPlaylistController controller =
            new RenritecPlayerControllerBuilder(RuntimeEnvironment.getApplication(), "guid").build();

    @After
    public void tearDown() {
        controller.onDestroy();
    }

    @SafeVarargs
    private static List<KClass<? extends ControllerState>> k(Class<? extends ControllerState>... classes) {
        return Arrays.stream(classes).<KClass<? extends ControllerState>>map(JvmClassMappingKt::getKotlinClass).toList();
    }

    /**
     * Adds the given states and removes none, since the removal list is empty.
     */
    private void add(ControllerState... states) {
        controller.changeState(Arrays.asList(states), List.of());
    }

    /**
     * Builds an options response with the given balancer, an optional single live stream, the
     * given detail and the given HTTP code. Its token, "token", is the value the DASH case later
     * expects back as the DRM token.
     */
    private void options(RtOptionsResponse.RtVideoBalancer balancer, String liveUrl, RtOptionsResponse.RtOptionsDetail detail,
                         int code) {
        RtLiveStreams live = liveUrl == null ? null : new RtLiveStreams(List.of(new RtLiveStream(liveUrl, true)));
        RtOptionsResponse r = new RtOptionsResponse(balancer, "token", live, detail, null, null, null, null, null, null, null);
        r.setHttpCode(code);
        controller.setOptionsResponse(r);
    }

    /** changeState: group replacement, an active class kept, removal by class, what an error and NoVideoState cancel. */
    @Test
    public void changeStateRules() {
        assertTrue(controller.hasAllStates(k(NoVideoState.class)));
        // Adding ObtainingOptionsState drops NoVideoState, so the starting state is replaced
        // rather than kept alongside.
        add(new ObtainingOptionsState());
        assertTrue(controller.hasAllStates(k(ObtainingOptionsState.class)));
        assertFalse(controller.hasAnyStates(k(NoVideoState.class)));

        PausedByUserState first = new PausedByUserState();
        add(first, new HiddenControlsState());
        // The PAUSE group ends with three states. The PausedByUserState that was already active
        // stays as the original instance (assertSame), and a second one of the same class is not
        // added.
        add(new PausedByUserState(), new BackgroundState(), new LostAudioFocusState());
        assertEquals(3, controller.findStatesByType(ControllerType.PAUSE).size());
        assertSame(first, controller.findStatesByType(ControllerType.PAUSE).get(0));
        // Removal goes by class; NoVideoState is in the removal list but not active, and that
        // causes no failure.
        controller.changeState(List.of(), k(PausedByUserState.class, NoVideoState.class));
        assertFalse(controller.hasAnyStates(k(PausedByUserState.class)));

        add(new PausedByUserState());
        // Adding the fatal error removes PausedByUserState, HiddenControlsState and
        // ObtainingOptionsState but keeps BackgroundState and LostAudioFocusState.
        add(new VideoFatalErrorState(new PlayerControlsError("", false, null, null, null, new Exception()), null));
        assertTrue(controller.hasAllStates(k(VideoFatalErrorState.class, BackgroundState.class, LostAudioFocusState.class)));
        assertFalse(controller.hasAnyStates(k(PausedByUserState.class, HiddenControlsState.class, ObtainingOptionsState.class)));

        add(new AdPlayingState(), new PausedByAdState());
        // NoVideoState removes the ad states and the error but keeps BackgroundState.
        add(new NoVideoState());
        assertTrue(controller.hasAllStates(k(NoVideoState.class, BackgroundState.class)));
        assertFalse(controller.hasAnyStates(k(AdPlayingState.class, PausedByAdState.class, VideoFatalErrorState.class)));
    }

    /** S8: setPaused(true) pauses as the user does, setPaused(false) lifts the pauses; S7: videos equal by id hash alike. */
    @Test
    public void setPausedAndVideoIdentity() {
        add(new ObtainingOptionsState());
        controller.setPaused(true);
        assertTrue(controller.isPaused());
        controller.setPaused(false);
        assertFalse(controller.isPaused());
        // Two videos with the same id "a" and a different second argument collapse to one entry in
        // a HashSet, so equals and hashCode depend on the id alone.
        RtVideo a = new RtVideo("a", 0f, null, null, null, null, null, null, null, null, null, null, null, java.util.Map.of());
        assertEquals(1, new HashSet<>(List.of(a, new RtVideo("a", 0.5f, null, null, null, null, null, null, null, null, null,
                null, null, java.util.Map.of()))).size());
    }

    /** The stream: DRM DASH with its stream info, else the VOD HLS, else the first live HLS; none for a failed response. */
    @Test
    public void choosesStreamFromOptions() {
        // With "dash" in the balancer and stream info set, the spec uses the stream-info URL, the
        // DASH protocol and the options token as the DRM token.
        options(new RtOptionsResponse.RtVideoBalancer("vod.m3u8", "dash"), "live.m3u8", null, 200);
        controller.setStreamInfoResponse(new RtStreamInfoResponse("stream.mpd"));
        RtVideoStreamSpec spec = controller.streamSpecFromOptions();
        assertEquals(Arrays.asList("stream.mpd", RtStreamProtocol.DASH, "token"),
                Arrays.asList(spec.getUrl(), spec.getProtocol(), spec.getDrmToken()));
        // Without stream info, the choice falls back to the VOD m3u8 URL over HLS.
        controller.setStreamInfoResponse(null);
        assertEquals("vod.m3u8", controller.streamSpecFromOptions().getUrl());
        assertEquals(RtStreamProtocol.HLS, controller.streamSpecFromOptions().getProtocol());
        // With no balancer, the first live URL is used, the controller reports live, and a 200
        // response builds no error.
        options(null, "live.m3u8", null, 200);
        assertEquals("live.m3u8", controller.streamSpecFromOptions().getUrl());
        assertTrue(controller.isLive());
        assertNull(controller.errorFromOptions());
        // An HTTP 404 gives no spec, even though a balancer is present.
        options(new RtOptionsResponse.RtVideoBalancer("vod.m3u8", null), null, null, 404);
        assertNull(controller.streamSpecFromOptions());
    }

    /** errorFromOptions: the server's text with its link and picture, else the generic network error. */
    @Test
    public void errorsFromOptions() {
        // The server detail's text, link text and picture are copied into the error, which has no
        // button text and wraps a VideoLoadingCustomException.
        options(null, null, new RtOptionsResponse.RtOptionsDetail(List.of(new RtOptionsResponse.RtOptionsLanguage(
                "Лимит", " ", "Подробнее")), "limit.png", "https://renritec.ru/limits/"), 200);
        PlayerControlsError error = controller.errorFromOptions();
        assertEquals(Arrays.asList("Лимит", true, "Подробнее", "limit.png", null), Arrays.asList(error.getDescriptionText(),
                error.getUrlUnderline(), error.getUrlText(), error.getImageUrl(), error.getButtonText()));
        assertTrue(error.getException() instanceof VideoLoadingCustomException);

        // A 500 response with no detail gives the generic network-error string, no link text, and
        // an UnknownNetworkException.
        options(new RtOptionsResponse.RtVideoBalancer("vod.m3u8", null), null, null, 500);
        error = controller.errorFromOptions();
        assertEquals(controller.getApplicationContext().getString(R.string.player_network_error), error.getDescriptionText());
        assertNull(error.getUrlText());
        assertTrue(error.getException() instanceof UnknownNetworkException);
    }

    /** S5: options of an adult video show the warning unless the host confirms the age. */
    @Test
    public void adultWarningUnlessConfirmed() {
        // A second controller whose age-confirmation source always returns true.
        RenritecPlayerPlaylistController confirmed = new RenritecPlayerControllerBuilder(RuntimeEnvironment.getApplication(),
                "guid").setIsAdultConfirmedSource(() -> true).build();
        for (RenritecPlayerController c : List.of(controller, confirmed)) {
            // Per the S5 case, the final true marks the video as adult.
            RtOptionsResponse r = new RtOptionsResponse(new RtOptionsResponse.RtVideoBalancer(
                    "https://media.stand-in.example/hls/a0d1c2b3e4f5061728394a5b6c7d8e9f/master.m3u8", null),
                    null, null, null, null, null, null, null, null, null, true);
            r.setHttpCode(200);
            // Feeds the response straight into the listener's onRequestsLoaded, as if the
            // play-options request had returned it.
            new PlayVideoRequestListener(c, List.of(new ru.renritec.rutubeapi.network.request.options.RtPlayOptionsRequest(
                    "a0d1c2b3e4f5061728394a5b6c7d8e9f", "r", java.util.Map.of(), "g"))).onRequestsLoaded(List.of(r));
        }
        // The unconfirmed controller stops at the warning, while the confirmed one goes straight
        // on to fetching the manifest.
        assertTrue(controller.hasAllStates(k(AdultWarningState.class)));
        assertTrue(confirmed.hasAllStates(k(ObtainingManifestVideoState.class)));
        assertFalse(confirmed.hasAnyStates(k(AdultWarningState.class)));
        // confirmed is not the field, so tearDown would not destroy it; it has to be destroyed
        // here.
        confirmed.onDestroy();
    }
}
