/*
 * Stand-in for the AfriCallShop server, which cannot be had here: a small working replacement serving exactly the
 * requests the app makes (HTTP with com.sun.net.httpserver, socket.io with netty-socketio), read the way
 * shared/inventory/server.md describes, on the state it keeps in memory from data.json (Store).
 *
 * Run by itself: main(), ports from the system properties africallshop.server and africallshop.socket (defaults
 * http://localhost:8900 and http://localhost:8901). Tests call start() once per run, reset() between tests, and read
 * the codes it "sends" with lastCode(), a balance with balance() and the app sockets of a login with listening(), and
 * push a pop-up to a login's sockets with popup().
 * Those go through /stub/... requests, so they also reach a stub started by another class loader (another
 * Robolectric sandbox) or by hand.
 */
package org.linphone.stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.handler.ClientHead;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.corundumstudio.socketio.transport.NamespaceClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    /** One request: its form and query parameters, and the address the client used to reach the server. */
    static final class Req {
        final String method;
        final Map<String, String> params;
        final String base;

        Req(String method, Map<String, String> params, String base) {
            this.method = method;
            this.params = params;
            this.base = base;
        }

        String get(String name) {
            return params.get(name);
        }

        boolean has(String name) {
            return params.containsKey(name);
        }
    }

    /** One answer: HTTP status, content type and body. */
    static final class Reply {
        final int code;
        final String type;
        final String body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", value.toString());
        }

        static Reply text(String body) {
            return new Reply(200, "text/plain; charset=utf-8", body);
        }

        static Reply status(int code, String body) {
            return new Reply(code, "text/plain; charset=utf-8", body);
        }

        static Reply html(String body) {
            return new Reply(200, "text/html; charset=utf-8", body);
        }
    }

    interface Route {
        Reply handle(Req req) throws Exception;
    }

    private static boolean started;

    final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;
    private final SocketIOServer io;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private StubServer(int httpPort, int socketPort) throws Exception {
        store.load();
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.createContext("/", this::serve);
        Configuration config = new Configuration();
        config.setPort(socketPort);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        new AccountApi(store).register(routes);
        new ShopApi(store).register(routes);
        routes.put("/stub/reset", r -> {
            store.load();
            return Reply.text("OK");
        });
        routes.put("/stub/code", r -> {
            String code = store.outbox.get(r.get("to"));
            return code == null ? Reply.status(404, "") : Reply.text(code);
        });
        routes.put("/stub/listening", r ->
                Reply.text(String.valueOf(io.getRoomOperations(r.get("login")).getClients().size())));
        routes.put("/stub/balance", r -> {
            Store.Account a = store.find(r.get("login"));
            return a == null ? Reply.status(404, "") : Reply.text(String.valueOf(a.balance));
        });
        routes.put("/stub/popup", r -> {
            io.getRoomOperations(r.get("login")).sendEvent(r.get("login"),
                    Map.of("action", "show_popup", "title", r.get("title"), "body", r.get("body")));
            return Reply.text("OK");
        });
        listenOnSocket();
    }

    // ── Test-facing API ──────────────────────────────────────────────────────

    /** Starts the stub on the ports of africallshop.server / africallshop.socket, once; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        try {
            StubServer s = new StubServer(port(serverUrl()), port(socketUrl()));
            try {
                s.io.start();
            } catch (RuntimeException e) {
                s.http.stop(0);
                throw e;
            }
            s.http.start();
            System.out.println("[stub server] AfriCallShop stand-in on " + serverUrl() + ", socket.io on " + socketUrl());
        } catch (BindException e) {
            // Already served, by this stub started in another class loader of the same run: use that one.
            System.out.println("[stub server] " + serverUrl() + " already in use: using the stub found there");
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
        started = true;
    }

    /** Puts the state back to data.json (accounts, balances, histories, outbox). */
    public static void reset() {
        ask("/stub/reset", "");
    }

    /** The last code "sent" to an e-mail address or a phone number (any form), null when none. */
    public static String lastCode(String address) {
        String to = address.contains("@") ? address.toLowerCase(Locale.ROOT) : Store.e164(address);
        return ask("/stub/code", "to=" + URLEncoder.encode(String.valueOf(to), StandardCharsets.UTF_8));
    }

    /** The balance of an account, in its currency. */
    public static double balance(String login) {
        String b = ask("/stub/balance", "login=" + URLEncoder.encode(login, StandardCharsets.UTF_8));
        if (b == null) throw new IllegalArgumentException("no account " + login);
        return Double.parseDouble(b);
    }

    /** How many app sockets listen for that login (joined with "system"). */
    public static int listening(String login) {
        return Integer.parseInt(ask("/stub/listening", "login=" + URLEncoder.encode(login, StandardCharsets.UTF_8)));
    }

    /** Pushes a pop-up to the app sockets of that login, as the server does ({"action":"show_popup",…}). */
    public static void popup(String login, String title, String body) {
        ask("/stub/popup", "login=" + URLEncoder.encode(login, StandardCharsets.UTF_8) + "&title="
                + URLEncoder.encode(title, StandardCharsets.UTF_8) + "&body=" + URLEncoder.encode(body, StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("[stub server] demo account: demo@africallshop.example / demo1234; Ctrl-C stops it");
        new CountDownLatch(1).await();
    }

    private static String ask(String path, String query) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + path + "?" + query).openConnection();
            c.setRequestMethod("POST");
            int code = c.getResponseCode();
            if (code == 404) return null;
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("stub server unreachable at " + serverUrl(), e);
        }
    }

    static String serverUrl() {
        return System.getProperty("africallshop.server", "http://localhost:8900");
    }

    static String socketUrl() {
        return System.getProperty("africallshop.socket", "http://localhost:8901");
    }

    private static int port(String url) {
        return URI.create(url).getPort();
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equals(ex.getRequestMethod())) {
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            Req req = new Req(ex.getRequestMethod(), params, "http://" + (host != null ? host : "localhost"));
            Route route = routes.get(ex.getRequestURI().getPath());
            if (route == null) {
                reply = Reply.status(404, "not found");
            } else {
                synchronized (store) {
                    reply = route.handle(req);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, "error");
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ── socket.io ────────────────────────────────────────────────────────────

    /**
     * "system" {login}: the socket listens for that login (joins its room). The stub emits {@code <login>}
     * {"action":"update_balance",…} to that room whenever the account's balance changes, and
     * "force_logout_<login>" to all of the login's sockets on "logout_all_devices" {login}.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void listenOnSocket() {
        io.addEventListener("system", Map.class, (client, data, ack) -> {
            Object login = ((Map) data).get("login");
            if (login != null) client.joinRoom(login.toString());
        });
        io.addEventListener("logout_all_devices", Map.class, (client, data, ack) -> {
            Object login = ((Map) data).get("login");
            if (login != null) {
                io.getRoomOperations(login.toString()).sendEvent("force_logout_" + login, data);
            }
        });
        // A websocket probe: the client holds its packets back until its pending poll ends. An engine.io server ends
        // it with a noop, again every 100 ms until the upgrade; netty-socketio sends one, which can reach the client
        // before it pauses polling, and its next poll would then wait for the ping 25 s later.
        io.addPingListener(client -> {
            ClientHead head = ((NamespaceClient) client).getBaseClient();
            ScheduledFuture<?>[] noops = new ScheduledFuture<?>[1];
            noops[0] = timer.scheduleAtFixedRate(() -> {
                if (head.getCurrentTransport() != Transport.POLLING || !head.isConnected()) noops[0].cancel(false);
                else head.send(new Packet(PacketType.NOOP, head.getEngineIOVersion()), Transport.POLLING);
            }, 100, 100, TimeUnit.MILLISECONDS);
        });
        store.balanceListener = a -> {
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("action", "update_balance");
            msg.put("balance", store.money(a.balance, a.currency));
            msg.put("currency", a.currency);
            msg.put("pass", "0");
            msg.put("minused", "0");
            msg.put("maxused", "120");
            for (String login : a.logins()) {
                io.getRoomOperations(login).sendEvent(login, msg);
            }
        };
    }

    /** A JSON object of name/value pairs; null values become "". */
    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
