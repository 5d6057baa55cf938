/*
 * Collects real-time bidding tokens from every registered adapter and sends them to the server in
 * a hello request. Tokens arrive asynchronously; each one marks the set as updated and schedules a
 * short-delay send so tokens arriving close together share one request. rtbHello allows one
 * request at a time; a failure re-marks the tokens and retries after a delay, and an hourly timer
 * forces a resend. The flags _tokensUpdated and _requestInProgress coordinate these paths.
 */
package by.pellevan.med.rtb;

import androidx.annotation.NonNull;

import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.Registry;
import by.pellevan.med.common.RunnableRealTimer;
import by.pellevan.med.plugins.RtbAdapter;
import by.pellevan.med.plugins.RtbToken;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

public class RtbSession {
    /**
     * One hour in milliseconds, 60 * 60 * 1000 = 3,600,000, used as the refresh period.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private static final long RTB_HELLO_RETRY_DELAY = 4 * 1000;

    private final Registry _registry;
    private final RunnableRealTimer _refreshTimer;
    private final ArrayList<RtbToken> _tokens = new ArrayList<>();
    /**
     * Set when the server has not yet received the current token set; rtbHello sends only while
     * this is true.
     */
    private boolean _tokensUpdated = false;
    private boolean _requestInProgress = false;

    public RtbSession(Registry registry) {
        _registry = registry;
        // The timer marks the tokens updated so the resend is not skipped, then restarts itself to
        // repeat every HOUR.
        _refreshTimer = new RunnableRealTimer(_registry, HOUR, new Runnable() {
            @Override
            public void run() {
                _tokensUpdated = true;
                rtbHello();
                _refreshTimer.start();
            }
        });
        start();
    }

    private void start() {
        for (final RtbAdapter adapter : RtbAdapter.getList(_registry)) {
            adapter.getToken().then(new Mapping<RtbToken, Void>() {
                @Override
                public Result<Void> map(RtbToken token) {
                    addToken(token);
                    return result();
                }

                @Override
                public Result<Void> recover(Exception e) {
                    _registry.serverLog.logError(adapter.getNetwork(), -401,
                            "Can't get rtb token for " + adapter.getNetwork().toString(),
                            e, "RtbSession.start.recover");
                    return result();
                }
            });
        }
        _refreshTimer.start();
    }

    private void addToken(RtbToken token) {
        _tokens.add(token);
        _tokensUpdated = true;
        _registry.handler.postDelayed(_rtbHelloOp, 10); // Tokens arriving together end up in one request
    }

    private final Runnable _rtbHelloOp = new Runnable() {
        @Override
        public void run() {
            rtbHello();
        }
    };

    private final Runnable _helloRoutine = new Runnable() {
        @Override
        public void run() {
            JsonObject tokensJson = mergeTokens();

            _registry.server.helloRtb(tokensJson).then(new Mapping<Boolean, Void>() {
                @Override
                public Result<Void> map(Boolean success) {
                    if (success != Boolean.TRUE) {
                        // A false or null answer takes the same path as an exception: clear the
                        // in-flight flag, mark the tokens updated and retry after
                        // RTB_HELLO_RETRY_DELAY.
                        return recover(null);
                    }
                    _requestInProgress = false;
                    // Tokens that arrived while the request was in flight left _tokensUpdated set,
                    // so this call sends them now; otherwise it returns without a request.
                    rtbHello();
                    return result();
                }

                @Override
                public Result<Void> recover(Exception e) {
                    _requestInProgress = false;
                    _tokensUpdated = true;
                    rtbHelloRetry();
                    return result();
                }
            });
        }
    };

    private void rtbHello() {
        // Skips when nothing changed, a request is in flight or no token exists; the in-flight
        // case is picked up again when that request finishes.
        if (!_tokensUpdated) {
            return;
        }
        if (_requestInProgress) {
            return;
        }
        if (_tokens.isEmpty()) {
            return;
        }
        _requestInProgress = true;
        _tokensUpdated = false;
        // Drops any pending batched send, since this call already sends the latest token set.
        _registry.handler.removeCallbacks(_rtbHelloOp);
        _registry.connectivity.runWhenConnected(_helloRoutine);
    }

    private void rtbHelloRetry() {
        _registry.handler.postDelayed(_rtbHelloOp, RTB_HELLO_RETRY_DELAY);
    }

    @NonNull
    private JsonObject mergeTokens() {
        // Every request carries all tokens gathered so far, flattened into one object; if two
        // tokens share a key, the later token's value replaces the earlier one.
        JsonObject tokensJson = new JsonObject();
        for (RtbToken token : _tokens) {
            for (Map.Entry<String, JsonElement> entry : token.getJsonToken().entrySet()) {
                tokensJson.add(entry.getKey(), entry.getValue());
            }
        }
        return tokensJson;
    }
}
