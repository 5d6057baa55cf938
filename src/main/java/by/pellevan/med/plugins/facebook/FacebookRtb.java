package by.pellevan.med.plugins.facebook;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.AlreadyFinishedException;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.HandlerPromise;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.RtbPlugin;
import by.pellevan.med.plugins.RtbToken;

import com.facebook.ads.BidderTokenProvider;
import com.google.gson.JsonObject;

/**
 * Gives the Facebook bidder token, keyed by the network's name, for the server's auctions.
 */
final class FacebookRtb implements RtbPlugin {
    static final RtbPlugin.Factory factory = new RtbPlugin.Factory() {
        @Override
        public RtbPlugin create(PluginDeps pluginDeps) {
            return new FacebookRtb(pluginDeps);
        }
    };

    private final PluginDeps _deps;

    private FacebookRtb(PluginDeps deps) {
        _deps = deps;
    }

    @Override
    public PluginNetwork getNetwork() {
        return FacebookPlugin.pluginConfig.getPluginNetwork();
    }

    @Override
    public Future<RtbToken> getToken() {
        final HandlerPromise<RtbToken> promise = new HandlerPromise<>(_deps.handler);
        // The token is made on the library's thread, off the main thread.
        _deps.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject token = new JsonObject();
                    token.addProperty(getNetwork().toString(),
                            BidderTokenProvider.getBidderToken(_deps.contextReference.getAppContext()));
                    promise.resolve(new RtbToken(token));
                } catch (Exception e) {
                    try {
                        promise.reject(e);
                    } catch (AlreadyFinishedException ignore) {
                        // Only this runnable finishes the promise, so it is finished here already.
                    }
                }
            }
        });
        return promise.getFuture();
    }
}
