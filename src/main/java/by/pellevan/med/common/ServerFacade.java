package by.pellevan.med.common;

import androidx.annotation.Nullable;

import by.pellevan.med.LogLevel;
import by.pellevan.med.async.AlreadyFinishedException;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.HandlerPromise;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.network.WaterfallRequest;
import by.pellevan.med.network.WaterfallResponse;
import by.pellevan.med.privacy.Device;
import by.pellevan.med.rtb.RtbManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Talks to the mediation server: JSON over HTTP POST to the base URL given at start. The requests
 * run one after another on a thread of their own; their futures resolve on the library handler.
 *
 * <p>Every request body carries {"appKey": app key, "deviceOs": Device.getOsVersion(),
 * "deviceName": Device.getDeviceModel()} plus the fields below. An answer other than HTTP 2xx is a
 * failure.</p>
 * <ul>
 * <li>{@code POST <base>/waterfalls}: {"waterfalls": [{"waterfallSid": "w1", "status":
 *     "initial" | "refresh" | "failed", "lineitemSid": consumed line item (refresh only)}]}; an
 *     empty list asks for all the app's waterfalls. Answer:
 *     <pre>
 * {"waterfalls": [{"waterfallSid": "w1", "adType": "Interstitial" | "Rewarded" | "Banner",
 *                  "walkStrategy": {"suspend": "Bottom" | "FullCircle",
 *                                   "resume": "FromLatestItem" | "FromTopItem" | "FromSpecificItem",
 *                                   "fromItemSid": "li1"},
 *                  "lineItems": [{"lineitemSid": "li1", "networkId": "AppLovin", "placementId": "p1"}],
 *                  "rtbAuction": {"rtbAuctionId": "a1", "rtbOrder": 0, "lineitemSid": "rtb1",
 *                                 "networkId": "Facebook", "placementId": "p2", "adm": "bid"}}],
 *  "networks": [{"networkId": "AppLovin", "configs": {"appId": "..."}}]}</pre>
 *     walkStrategy defaults to Bottom / FromTopItem; rtbAuction is there only when a bid won.</li>
 * <li>{@code POST <base>/rtb/hello}: {"rtb": {"Facebook": "bidder token", ...}}; 2xx resolves
 *     true.</li>
 * <li>{@code POST <base>/reports}: {"reports": [entry]}, one ServerLog entry.</li>
 * </ul>
 */
public final class ServerFacade {
    private static final int TIMEOUT_MS = 15 * 1000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final String PATH_WATERFALLS = "/waterfalls";
    private static final String PATH_RTB_HELLO = "/rtb/hello";
    private static final String PATH_REPORTS = "/reports";

    private final Registry _registry;
    private final String _appKey;
    @Nullable
    private final String _serverBaseUrl;
    /**
     * One thread means requests go out one after another in the order they were made. Being a
     * daemon thread, it does not keep the process alive.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "SayMed-server");
            thread.setDaemon(true);
            return thread;
        }
    });
    @Nullable
    private volatile RtbManager _rtbManager;

    public ServerFacade(Registry registry, String appKey, @Nullable String serverBaseUrl) {
        _registry = registry;
        _appKey = appKey;
        _serverBaseUrl = serverBaseUrl;
    }

    /**
     * Once set (after its init), each waterfall answer also updates the RTB auctions.
     */
    public void setRtbManager(RtbManager rtbManager) {
        _rtbManager = rtbManager;
    }

    // -------------------------------------------------------------------------
    // Requests
    // -------------------------------------------------------------------------

    /**
     * Asks for the waterfalls; the answer is stored in the config (and the RTB auctions) before
     * the future resolves. A failure only rejects the future.
     */
    public Future<FetchResult> fetchWaterfalls(List<WaterfallRequest> requests) {
        final HandlerPromise<FetchResult> promise = new HandlerPromise<>(_registry.handler);
        // The body is built now on the caller's thread, so later changes to the requests do not
        // reach what is sent.
        final JsonObject body = newBody();
        JsonArray waterfalls = new JsonArray();
        for (WaterfallRequest request : requests) {
            waterfalls.add(request.toJson());
        }
        body.add(DefaultFields.waterfalls, waterfalls);

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final WaterfallResponse response;
                try {
                    Answer answer = post(PATH_WATERFALLS, body);
                    if (!answer.isSuccess()) {
                        // Turns a non-2xx answer into an exception so that it takes the same
                        // reject path as a network or parse error.
                        throw new IOException("Waterfall request failed with HTTP " + answer._code);
                    }
                    response = WaterfallResponse.fromJson(answer._body);
                } catch (final Exception e) {
                    ConsoleLog.log(LogLevel.Warning, "Waterfall request failed: " + e);
                    // Rejecting is posted to the library handler, so the future always finishes on
                    // that thread.
                    _registry.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            reject(promise, e);
                        }
                    });
                    return;
                }
                _registry.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Storing runs on the library thread. If the RTB update throws after the
                        // config took the answer, the future is rejected, but the config keeps the
                        // answer.
                        try {
                            _registry.config.setWaterfalls(response);
                            RtbManager rtbManager = _rtbManager;
                            if (rtbManager != null) {
                                rtbManager.setWaterfalls(response);
                            }
                        } catch (Exception e) {
                            reject(promise, e);
                            return;
                        }
                        try {
                            // This promise is finished only here, so the exception is not
                            // expected.
                            promise.resolve(new FetchResult(response));
                        } catch (AlreadyFinishedException e) {
                            // only finished here
                        }
                    }
                });
            }
        });
        return promise.getFuture();
    }

    /**
     * Sends the merged RTB tokens; resolves true when the server took them, false when it
     * answered otherwise, and rejects when it could not be reached.
     */
    public Future<Boolean> helloRtb(JsonObject tokens) {
        final HandlerPromise<Boolean> promise = new HandlerPromise<>(_registry.handler);
        final JsonObject body = newBody();
        // The copy keeps later changes to the caller's tokens out of the body, which is sent later
        // on the executor thread.
        body.add(DefaultFields.rtb, tokens.deepCopy());

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A non-2xx answer resolves false; only an exception (no URL, I/O, timeout)
                    // rejects.
                    final boolean success = post(PATH_RTB_HELLO, body).isSuccess();
                    _registry.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                promise.resolve(success);
                            } catch (AlreadyFinishedException e) {
                                // only finished here
                            }
                        }
                    });
                } catch (final Exception e) {
                    ConsoleLog.log(LogLevel.Warning, "RTB hello failed: " + e);
                    _registry.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            reject(promise, e);
                        }
                    });
                }
            }
        });
        return promise.getFuture();
    }

    /**
     * Sends one log entry and forgets it. A failure goes to the console only, never back to the
     * server log.
     */
    public void report(JsonObject entry) {
        final JsonObject body = newBody();
        JsonArray reports = new JsonArray();
        // The copy keeps the caller's later changes out of the queued body.
        reports.add(entry.deepCopy());
        body.add(DefaultFields.reports, reports);

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Answer answer = post(PATH_REPORTS, body);
                    if (!answer.isSuccess()) {
                        // Going through ServerLog here would send another report, which could loop
                        // while the server is down.
                        ConsoleLog.log(LogLevel.Warning, "Report was refused with HTTP " + answer._code);
                    }
                } catch (Exception e) {
                    ConsoleLog.log(LogLevel.Warning, "Report failed: " + e);
                }
            }
        });
    }

    // -------------------------------------------------------------------------
    // HTTP
    // -------------------------------------------------------------------------

    private JsonObject newBody() {
        JsonObject body = new JsonObject();
        body.addProperty(DefaultFields.requestAppKey, _appKey);
        body.addProperty(DefaultFields.deviceOs, Device.getOsVersion());
        body.addProperty(DefaultFields.deviceName, Device.getDeviceModel());
        return body;
    }

    private Answer post(String path, JsonObject body) throws IOException {
        // Without a URL every request fails, so fetches and hellos reject and reports are only
        // logged.
        if (_serverBaseUrl == null || _serverBaseUrl.isEmpty()) {
            throw new IOException("No server URL is set");
        }
        // Removes one trailing slash: a base of "x/" becomes "x", so the path gives
        // "x/waterfalls".
        String base = _serverBaseUrl.endsWith("/") ? _serverBaseUrl.substring(0, _serverBaseUrl.length() - 1) : _serverBaseUrl;
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.toString().getBytes(UTF_8);
            // The length is the UTF-8 byte count, not the character count. A fixed length lets the
            // body stream without being buffered.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            // getInputStream throws on 4xx and 5xx, so the error stream is read instead; it may be
            // null when there is no body, which gives "".
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Answer(code, in == null ? "" : readAll(in));
        } finally {
            // Frees the connection even when writing or reading throws.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), UTF_8);
        } finally {
            // The stream is closed even if reading fails.
            in.close();
        }
    }

    /**
     * Rejects the promise, ignoring one that is already finished.
     */
    private static <T> void reject(HandlerPromise<T> promise, Exception e) {
        try {
            promise.reject(e);
        } catch (AlreadyFinishedException ignored) {
            // only finished here
        }
    }

    private static final class Answer {
        final int _code;
        final String _body;

        Answer(int code, String body) {
            _code = code;
            _body = body;
        }

        boolean isSuccess() {
            // Only 200 to 299 count as success; redirects and errors do not.
            return _code >= 200 && _code < 300;
        }
    }

    // -------------------------------------------------------------------------
    // Result
    // -------------------------------------------------------------------------

    /**
     * A waterfall answer that was stored.
     */
    public static final class FetchResult {
        private final WaterfallResponse _response;

        FetchResult(WaterfallResponse response) {
            _response = response;
        }

        public WaterfallResponse getResponse() {
            return _response;
        }
    }
}
