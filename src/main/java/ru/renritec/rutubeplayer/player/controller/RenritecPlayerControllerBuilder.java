/*
 * Collects the dependencies of a playlist player controller through chained setters that each
 * return the builder. build() rejects null ids and fills each missing network executor, log
 * dispatcher or stats manager with a default aimed at a fixed https endpoint. It then registers
 * the dispatcher and the stats manager as controller listeners and links the stats manager back to
 * the new controller. The user agent reaches only these defaults, so setUserAgent has to be called
 * before build to affect them.
 */
package ru.renritec.rutubeplayer.player.controller;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.UUID;

import ru.renritec.rutubeapi.network.common.SCHEME;
import ru.renritec.rutubeapi.network.endpoint.RenritecEndpoint;
import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor;
import ru.renritec.rutubeapi.network.log.manager.RtLogManager;
import ru.renritec.rutubeapi.network.utils.Source;
import ru.renritec.rutubeplayer.player.controller.ads.AdLifecycleListener;
import ru.renritec.rutubeplayer.player.controller.ads.AdLifecycleListenerStub;
import ru.renritec.rutubeplayer.player.log.LogEventDispatcher;
import ru.renritec.rutubeplayer.player.stats.RtStatsManager;

public class RenritecPlayerControllerBuilder {
    private Context context;
    private RtNetworkExecutor networkExecutor;
    private Source<Boolean> isAdultConfirmedSource;
    private ArrayList<IPlayerControllerListener> listeners = new ArrayList<>();
    private LogEventDispatcher logEventDispatcher;
    private AdLifecycleListener adLifecycleListener;
    private RtPlayerConfigProvider playerConfigProvider;
    private Boolean showNavigationButtons = true;
    private RtStatsManager statsManager;
    private boolean playerAdsEnabled = true;
    private String guid;
    private String sessionGuid;
    private String userAgent = null;
    private String optionsReferrer = null;

    /**
     * Only the application context is kept, so the builder holds no Activity; a null context
     * throws here at getApplicationContext, before build's null check is reached.
     */
    public RenritecPlayerControllerBuilder(Context context, String guid, String sessionGuid) {
        this.context = context.getApplicationContext();
        this.guid = guid;
        this.sessionGuid = sessionGuid;
    }

    public RenritecPlayerControllerBuilder(Context context, String guid) {
        // Each builder made this way gets a fresh random session id, so two builders never share
        // one unless it is passed explicitly.
        this(context, guid, UUID.randomUUID().toString());
    }

    public RenritecPlayerControllerBuilder setNetworkExecutor(RtNetworkExecutor networkExecutor) {
        this.networkExecutor = networkExecutor;
        return this;
    }

    public RenritecPlayerControllerBuilder setIsAdultConfirmedSource(Source<Boolean> isAdultConfirmedSource) {
        this.isAdultConfirmedSource = isAdultConfirmedSource;
        return this;
    }

    /**
     * Listeners are appended in call order and duplicates are kept; build later appends the
     * dispatcher and stats manager after them.
     */
    public RenritecPlayerControllerBuilder addPlayerControllerListener(IPlayerControllerListener listener) {
        this.listeners.add(listener);
        return this;
    }

    public RenritecPlayerControllerBuilder setLogEventDispatcher(LogEventDispatcher logEventDispatcher) {
        this.logEventDispatcher = logEventDispatcher;
        return this;
    }

    public RenritecPlayerControllerBuilder setStatsManager(RtStatsManager statsManager) {
        this.statsManager = statsManager;
        return this;
    }

    public RenritecPlayerControllerBuilder setAdLifecycleListener(AdLifecycleListener adLifecycleListener) {
        this.adLifecycleListener = adLifecycleListener;
        return this;
    }

    public RenritecPlayerControllerBuilder setPlayerConfigProvider(RtPlayerConfigProvider playerConfigProvider) {
        this.playerConfigProvider = playerConfigProvider;
        return this;
    }

    public RenritecPlayerControllerBuilder setShowPlaylistNavigationButtons(Boolean showNavigationButtons) {
        this.showNavigationButtons = showNavigationButtons;
        return this;
    }

    public RenritecPlayerControllerBuilder setAdsEnabled(boolean playerAdsEnabled) {
        this.playerAdsEnabled = playerAdsEnabled;
        return this;
    }

    public RenritecPlayerControllerBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public RenritecPlayerControllerBuilder setOptionsReferrer(String referrer) {
        this.optionsReferrer = referrer;
        return this;
    }

    public RenritecPlayerPlaylistController build() {
        if (context == null) throw new IllegalStateException("Context must not be null");
        if (guid == null) throw new IllegalStateException("Guid must not be null");
        if (sessionGuid == null)
            throw new IllegalStateException("Session guid must not be null");

        // The default executor is created only when none was set, and it captures userAgent as it
        // stands at this moment.
        if (networkExecutor == null) {
            RenritecEndpoint endpoint = new RenritecEndpoint("renritec.ru", "api/", SCHEME.https);
            networkExecutor = new RtNetworkExecutor(context, endpoint, false, null, userAgent);
        }

        if (logEventDispatcher == null) {
            RenritecEndpoint endpoint = new RenritecEndpoint("log.renritec.ru", "dbg/player_stat", SCHEME.https);
            // The log endpoint gets its own executor in a local variable, so the controller's
            // executor field is left as set above.
            RtNetworkExecutor networkExecutor = new RtNetworkExecutor(context, endpoint, false, null, userAgent);
            RtLogManager rtLogManager = new RtLogManager(networkExecutor, guid, sessionGuid, 111111L);
            this.logEventDispatcher = new LogEventDispatcher(rtLogManager, "1.0",
                    Build.VERSION.RELEASE, false);
        }

        if (statsManager == null) {
            RenritecEndpoint endpoint = new RenritecEndpoint("renritec.ru", "api/", SCHEME.https);
            RtNetworkExecutor networkExecutor = new RtNetworkExecutor(context, endpoint, false, null, userAgent);
            statsManager = new RtStatsManager(networkExecutor);
        }

        // These two are appended to the builder's own list on every build call, so building twice
        // from one builder adds them a second time.
        this.listeners.add(logEventDispatcher);
        this.listeners.add(statsManager);

        // A stub stands in for a missing ad listener, so the controller always receives a non-null
        // one.
        if (this.adLifecycleListener == null) this.adLifecycleListener = new AdLifecycleListenerStub();

        RenritecPlayerPlaylistController controller = new RenritecPlayerPlaylistController(context, networkExecutor,
                isAdultConfirmedSource, listeners, adLifecycleListener, playerAdsEnabled, null,
                playerConfigProvider, guid, sessionGuid, optionsReferrer);
        // The stats manager can take the controller as its URL template handler only once the
        // controller exists, which is why this link is made after construction.
        statsManager.setUrlTemplateHandler(controller);
        controller.setShowNavigationButtons(showNavigationButtons);
        return controller;
    }
}
