/*
 * Collects the options and trackinfo responses for a video and moves the controller to its next
 * video state. Each response is matched to its request by index. Both responses are stored on the
 * controller and reported to every listener before a state is chosen. An error from options comes
 * first, then an unconfirmed adult flag, and otherwise the stream is loaded. A failed batch
 * becomes a fatal error with a retry label.
 */
package ru.renritec.rutubeplayer.player.controller;

import java.util.Collections;
import java.util.List;

import ru.renritec.rutubeapi.network.executor.RtRequestListListener;
import ru.renritec.rutubeapi.network.request.base.BaseJsonRequest;
import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse;
import ru.renritec.rutubeapi.network.request.options.RtOptionsResponse;
import ru.renritec.rutubeapi.network.request.options.RtPlayOptionsRequest;
import ru.renritec.rutubeapi.network.request.trackinfo.RtPlayTrackinfoRequest;
import ru.renritec.rutubeapi.network.request.trackinfo.RtPlayTrackinfoResponse;
import ru.renritec.rutubeapi.network.utils.Source;
import ru.renritec.rutubeplayer.R;
import ru.renritec.rutubeplayer.player.controller.state.ControllerState;
import ru.renritec.rutubeplayer.player.controller.state.video.AdultWarningState;
import ru.renritec.rutubeplayer.player.controller.state.video.ObtainingManifestVideoState;
import ru.renritec.rutubeplayer.player.controller.state.video.VideoFatalErrorState;
import ru.renritec.rutubeplayer.ui.view.playercontrols.PlayerControlsError;

/**
 * Принимает ответы options и trackinfo, запрошенные в {@link RenritecPlayerController#playVideo},
 * сохраняет их в контроллере и решает, что дальше: ошибка из options, предупреждение 18+ или
 * загрузка потока. Написан на Java в пакете контроллера, чтобы видеть его protected-члены.
 */
class PlayVideoRequestListener implements RtRequestListListener {
    /**
     * The requests in the order they were sent; the position of each one identifies its response.
     */
    private final RenritecPlayerController controller;
    private final List<BaseJsonRequest<?>> requests;

    PlayVideoRequestListener(RenritecPlayerController controller, List<BaseJsonRequest<?>> requests) {
        this.controller = controller;
        this.requests = requests;
    }

    @Override
    public void onRequestsLoaded(List<? extends BaseJsonResponse> responses) {
        RtOptionsResponse options = null;
        RtPlayTrackinfoResponse trackinfo = null;
        // ответы идут в порядке запросов
        for (int i = 0; i < requests.size() && i < responses.size(); i++) {
            // Requests of any other type are skipped. options or trackinfo stay null if its
            // request is missing, or if there are fewer responses than requests.
            if (requests.get(i) instanceof RtPlayOptionsRequest) {
                options = (RtOptionsResponse) responses.get(i);
            } else if (requests.get(i) instanceof RtPlayTrackinfoRequest) {
                trackinfo = (RtPlayTrackinfoResponse) responses.get(i);
            }
        }
        // Stored first, so the controller holds both responses before listeners are notified and
        // the next state is chosen.
        controller.setOptionsResponse(options);
        controller.setTrackinfoResponse(trackinfo);
        for (IPlayerControllerListener listener : controller.getListeners()) {
            listener.onTrackinfoOptionsFinish(options, trackinfo);
        }

        PlayerControlsError error = controller.errorFromOptions();
        Source<Boolean> adultConfirmed = controller.isAdultConfirmedSource();
        // Example: no error, is_adult true and no confirmation source gives AdultWarningState. A
        // source returning true gives ObtainingManifestVideoState instead.
        if (error != null) {
            setState(new VideoFatalErrorState(error, null));
        } else if (Boolean.TRUE.equals(options.is_adult())
                && (adultConfirmed == null || !Boolean.TRUE.equals(adultConfirmed.get()))) {
            setState(new AdultWarningState());
        } else {
            // The state changes before showVideo, so the manifest state is already active when the
            // player starts.
            setState(new ObtainingManifestVideoState());
            controller.getPlayer().showVideo(controller.streamSpecFromOptions());
        }
    }

    @Override
    public void onRequestsFailed(Exception error) {
        String title = controller.getApplicationContext().getString(R.string.player_network_error);
        PlayerControlsError controlsError = new PlayerControlsError(title, false, null, null, "Попробовать снова", error);
        setState(new VideoFatalErrorState(controlsError, null));
    }

    private void setState(ControllerState state) {
        // Adds exactly one state and passes an empty removal list.
        controller.changeState(Collections.singletonList(state), Collections.emptyList());
    }
}
