// Stand-in for the maker's mediation server (an ad service that is not rebuilt): a small HTTP
// server on 127.0.0.1 that answers the library's waterfall requests from the waterfalls and
// network configs a run gives it, takes RTB hellos and log reports, prints them and keeps them.
// The wire format is the one ServerFacade's javadoc describes.
package mediationserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Start with {@link #fromFile} or {@link #fromJson} (port 0 takes any free port), point the
 * library at {@link #getBaseUrl()}, {@link #stop()} at the end. The data is an answer-shaped JSON:
 * {"waterfalls": [...], "networks": [...]}; a waterfall's "rtbAuction" (without adm) is answered
 * only once a hello brought a token of its network, with a new rtbAuctionId and an adm made from
 * that token. Each request, whatever its status, gets the current waterfalls it names (all when it
 * names none); unknown ones are left out.
 */
public final class MediationServer {
    private final HttpServer _server;
    private final JsonObject _data;
    private final HashMap<String, String> _tokens = new HashMap<>();
    private final ArrayList<JsonObject> _waterfallRequests = new ArrayList<>();
    private final ArrayList<JsonObject> _hellos = new ArrayList<>();
    private final ArrayList<JsonObject> _reports = new ArrayList<>();
    private int _auctionCount = 0;

    public static MediationServer fromFile(int port, String path) throws IOException {
        return fromJson(port, new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static MediationServer fromJson(int port, String json) throws IOException {
        return new MediationServer(port, JsonParser.parseString(json).getAsJsonObject());
    }

    private MediationServer(int port, JsonObject data) throws IOException {
        _data = data;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        _server.createContext("/waterfalls", new Endpoint() {
            @Override
            JsonObject answer(JsonObject request) {
                return answerWaterfalls(request);
            }
        });
        _server.createContext("/rtb/hello", new Endpoint() {
            @Override
            JsonObject answer(JsonObject request) {
                return takeHello(request);
            }
        });
        _server.createContext("/reports", new Endpoint() {
            @Override
            JsonObject answer(JsonObject request) {
                synchronized (MediationServer.this) {
                    _reports.add(request);
                }
                return new JsonObject();
            }
        });
        _server.start();
        System.out.println("[MediationServer] listening on " + getBaseUrl());
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    public synchronized List<JsonObject> getWaterfallRequests() {
        return new ArrayList<>(_waterfallRequests);
    }

    public synchronized List<JsonObject> getHellos() {
        return new ArrayList<>(_hellos);
    }

    public synchronized List<JsonObject> getReports() {
        return new ArrayList<>(_reports);
    }

    // -------------------------------------------------------------------------
    // Answers
    // -------------------------------------------------------------------------

    private synchronized JsonObject answerWaterfalls(JsonObject request) {
        _waterfallRequests.add(request);
        HashSet<String> asked = new HashSet<>();
        if (request.has("waterfalls")) {
            for (JsonElement item : request.getAsJsonArray("waterfalls")) {
                asked.add(item.getAsJsonObject().get("waterfallSid").getAsString());
            }
        }

        JsonArray waterfalls = new JsonArray();
        if (_data.has("waterfalls")) {
            for (JsonElement element : _data.getAsJsonArray("waterfalls")) {
                JsonObject waterfall = element.getAsJsonObject().deepCopy();
                if (!asked.isEmpty() && !asked.contains(waterfall.get("waterfallSid").getAsString())) {
                    continue;
                }
                if (waterfall.has("rtbAuction")) {
                    JsonObject auction = waterfall.getAsJsonObject("rtbAuction");
                    String token = _tokens.get(auction.get("networkId").getAsString());
                    if (token == null) {
                        waterfall.remove("rtbAuction");
                    } else {
                        _auctionCount++;
                        auction.addProperty("rtbAuctionId", "auction-" + _auctionCount);
                        auction.addProperty("adm", "bid-" + _auctionCount + ":" + token);
                    }
                }
                waterfalls.add(waterfall);
            }
        }

        JsonObject answer = new JsonObject();
        answer.add("waterfalls", waterfalls);
        answer.add("networks", _data.has("networks") ? _data.get("networks").deepCopy() : new JsonArray());
        return answer;
    }

    private synchronized JsonObject takeHello(JsonObject request) {
        _hellos.add(request);
        if (request.has("rtb")) {
            for (java.util.Map.Entry<String, JsonElement> entry : request.getAsJsonObject("rtb").entrySet()) {
                JsonElement token = entry.getValue();
                _tokens.put(entry.getKey(), token.isJsonPrimitive() ? token.getAsString() : token.toString());
            }
        }
        return new JsonObject();
    }

    private abstract static class Endpoint implements HttpHandler {
        abstract JsonObject answer(JsonObject request);

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            int code = 200;
            String answer;
            try {
                String body = readAll(exchange.getRequestBody());
                System.out.println("[MediationServer] " + exchange.getRequestURI().getPath() + " <- " + body);
                if (!"POST".equals(exchange.getRequestMethod())) {
                    code = 405;
                    answer = "{}";
                } else {
                    answer = answer(JsonParser.parseString(body).getAsJsonObject()).toString();
                }
            } catch (RuntimeException e) {
                code = 400;
                answer = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
            }
            System.out.println("[MediationServer] " + exchange.getRequestURI().getPath() + " -> " + code + " " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * java mediationserver.MediationServer <port> <waterfalls.json>: serves until killed.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.out.println("usage: MediationServer <port> <waterfalls.json>");
            return;
        }
        fromFile(Integer.parseInt(args[0]), args[1]);
    }
}
