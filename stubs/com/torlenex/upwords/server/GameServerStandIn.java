/*
 * A stand-in for the game's own REST server, written from the app's requests (RestMonkey,
 * NetworkConnector3). The real server is not rebuilt: this is a plain in-memory HTTP/1.1 server on
 * 127.0.0.1 (a JDK ServerSocket; com.sun.net.httpserver can't be used because it answers
 * "//path" with 404 before any handler runs, and the app's URLs have a double slash) that answers every path RestMonkey calls with the JSON its
 * parsers read: {"ok":{...}} for success, {"e":{"m":"<code>"}} for an error, {"cue":"1"} when a
 * random game is queued, {"newuser":{...}} from /googleLogin and a top-level RevenueCat-style
 * answer from /adjust_virtual_currency. Scalar values are strings, as the parsers cast them.
 *
 * Start it with: java -cp <classes> com.torlenex.upwords.server.GameServerStandIn [port]
 * (default port 8099), then point the app at it with -Dupwords.server=http://127.0.0.1:<port>/
 * Tests use start(0) / url() / stop() and lastCode(email) for the mailed verification codes.
 */
package com.torlenex.upwords.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameServerStandIn {

    private static ServerSocket serverSocket;
    private static ExecutorService executor;
    private static final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private static ServerState state;
    private static final Map<String, Route> routes = new HashMap<>();

    static {
        AccountRoutes.register(routes);
        GameRoutes.register(routes);
        ExtraRoutes.register(routes);
    }

    private GameServerStandIn() {
    }

    /** One request handler: returns the whole JSON answer (already wrapped in ok/e). */
    interface Route {
        Object handle(ServerState s, Req r) throws Fail;
    }

    /** Thrown by a handler to answer {"e":{"m":code}}. */
    static final class Fail extends Exception {
        final String code;

        Fail(String code) {
            super(code);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        start(port);
        System.out.println("Game server stand-in listening on " + url());
        // the server's threads are daemons; main keeps the process alive until it is killed
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Starts a fresh, empty server on 127.0.0.1; port 0 picks a free port. Returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        if (serverSocket != null) {
            stop();
        }
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ExecutorService ex = Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable, "game-server-stand-in");
            t.setDaemon(true);
            return t;
        });
        state = new ServerState();
        state.baseUrl = "http://127.0.0.1:" + ss.getLocalPort();
        serverSocket = ss;
        executor = ex;
        ex.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket socket = ss.accept();
                    ex.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return ss.getLocalPort();
    }

    public static synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closed
            }
            for (Socket open : connections) {
                try {
                    open.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            executor.shutdownNow();
            serverSocket = null;
            executor = null;
        }
    }

    public static synchronized int port() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** The URL to give the app, ending in '/' like the app's own server setting. */
    public static synchronized String url() {
        return serverSocket == null ? null : state.baseUrl + "/";
    }

    /** The last verification code "mailed" to this address, or null. */
    public static String lastCode(String email) {
        ServerState s = state;
        if (s == null || email == null) return null;
        synchronized (s) {
            return s.mailedCodes.get(email.trim().toLowerCase());
        }
    }

    /** The last password "mailed" by /resetPass to this address, or null. */
    public static String lastPassword(String email) {
        ServerState s = state;
        if (s == null || email == null) return null;
        synchronized (s) {
            return s.mailedPasswords.get(email.trim().toLowerCase());
        }
    }

    /** Registers a promo code for /redeem (type e.g. "token", value e.g. "10"); it can be redeemed once. */
    public static void addRedeemCode(String code, String type, String value) {
        ServerState s = state;
        synchronized (s) {
            s.redeemCodes.put(ServerState.md5Upper(code + "+SALT_PLACEHOLDER"), new String[]{type, value});
        }
    }

    /** Adds a news item for /getAndroidNews (the newest is served). */
    public static void addNews(String title, String story) {
        ServerState s = state;
        synchronized (s) {
            s.news.add(new String[]{title, story});
        }
    }

    /** How many times players have reported the player with this nick (/reportPlayer). */
    public static int reportsAgainst(String nick) {
        ServerState s = state;
        synchronized (s) {
            ServerState.User u = s.byNick(nick);
            return u == null ? 0 : u.reports;
        }
    }

    /** The polling interval (seconds) /pollGamesGUID tells the app; 20 unless a test shortens it. */
    public static void setPollingRate(int seconds) {
        GameRoutes.pollingRate = seconds;
    }

    /** Moves the server's clock forward, for tests of day-based streaks and challenge expiry. */
    public static void advanceClock(long seconds) {
        ServerState s = state;
        synchronized (s) {
            s.clockOffset += seconds;
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** One connection: requests are answered in turn until the client closes it. */
    private static void serve(Socket socket) {
        connections.add(socket);
        try (Socket sock = socket) {
            sock.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                Req r = Req.read(in, out);
                if (r == null) return;
                answer(r, out);
                if (r.close) return;
            }
        } catch (IOException | RuntimeException e) {
            if (!(e instanceof SocketException) && !(e instanceof java.net.SocketTimeoutException)) {
                e.printStackTrace();
            }
        } finally {
            connections.remove(socket);
        }
    }

    private static void answer(Req r, OutputStream out) throws IOException {
        ServerState s = state;
        // the connectivity check RestMonkey makes, when the setting upwords.connectivityCheck points it here
        if (r.path.equals("/generate_204")) {
            send(out, 204, "text/plain", new byte[0], r.close);
            return;
        }
        if (r.path.startsWith("/profileImage/")) {
            byte[] photo;
            synchronized (s) {
                photo = s.photoFor(r.path.substring("/profileImage/".length()));
            }
            if (photo == null) {
                send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), r.close);
            } else {
                send(out, 200, "image/jpeg", photo, r.close);
            }
            return;
        }
        Route route = routes.get(r.path);
        Object answer;
        int status = 200;
        if (route == null) {
            status = 404;
            answer = err("unknownPath");
        } else {
            synchronized (s) {
                try {
                    answer = route.handle(s, r);
                } catch (Fail f) {
                    answer = err(f.code);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 500;
                    answer = err("serverError");
                }
            }
        }
        send(out, status, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8), r.close);
    }

    private static void send(OutputStream out, int status, String type, byte[] body, boolean close) throws IOException {
        String reason = status == 200 ? "OK" : (status == 404 ? "Not Found" : "Error");
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + (close ? "Connection: close\r\n" : "")
                + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static Map<String, Object> ok(Map<String, ?> body) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", body);
        return m;
    }

    static Map<String, Object> ok() {
        return ok(new LinkedHashMap<String, Object>());
    }

    static Map<String, Object> err(String code) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("m", code);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("e", e);
        return m;
    }

    // ---------------------------------------------------------------------------------------------
    // JSON writing (requests carry no JSON, so only a writer is needed)

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object v : (Collection<?>) o) {
                if (!first) sb.append(',');
                first = false;
                write(sb, v);
            }
            sb.append(']');
        } else {
            quote(sb, o.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    // ---------------------------------------------------------------------------------------------

    /** A parsed request: normalised path, query + form fields (repeatable), multipart file parts. */
    static final class Req {
        String path;
        boolean close;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        /** First value of a field, or null. */
        String p(String name) {
            List<String> v = params.get(name);
            return (v == null || v.isEmpty()) ? null : v.get(0);
        }

        /** First value, or def when missing or empty. */
        String p(String name, String def) {
            String v = p(name);
            return (v == null || v.isEmpty()) ? def : v;
        }

        List<String> all(String name) {
            List<String> v = params.get(name);
            return v == null ? new ArrayList<String>() : v;
        }

        /** Reads one request from the connection, or returns null when the client has closed it. */
        static Req read(InputStream in, OutputStream out) throws IOException {
            String requestLine = line(in);
            while (requestLine != null && requestLine.isEmpty()) requestLine = line(in);
            if (requestLine == null) return null;
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) throw new IOException("bad request line: " + requestLine);
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            Req r = new Req();
            String version = parts.length > 2 ? parts[2] : "HTTP/1.0";
            String connection = headers.getOrDefault("connection", "").toLowerCase(Locale.ROOT);
            r.close = connection.equals("close") || (version.equals("HTTP/1.0") && !connection.equals("keep-alive"));
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                body = readChunked(in);
            } else {
                body = readFully(in, Integer.parseInt(headers.getOrDefault("content-length", "0")));
            }

            // The app's server URL ends in '/' and its paths start with '/', so slashes are collapsed.
            String target = parts[1];
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int slash = target.indexOf('/', target.indexOf("//") + 2);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int qm = target.indexOf('?');
            String path = qm < 0 ? target : target.substring(0, qm);
            path = decode(path).replaceAll("/+", "/");
            if (path.isEmpty()) path = "/";
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            r.path = path;
            if (qm >= 0) r.parseForm(target.substring(qm + 1));

            String type = headers.get("content-type");
            if (body.length > 0 && type != null) {
                String lower = type.toLowerCase(Locale.ROOT);
                if (lower.startsWith("application/x-www-form-urlencoded")) {
                    r.parseForm(new String(body, StandardCharsets.UTF_8));
                } else if (lower.startsWith("multipart/form-data")) {
                    r.parseMultipart(type, body);
                }
            }
            return r;
        }

        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') break;
                if (c != '\r') b.write(c);
            }
            if (c == -1 && b.size() == 0) return null;
            return b.toString(StandardCharsets.ISO_8859_1);
        }

        private static byte[] readFully(InputStream in, int length) throws IOException {
            byte[] body = new byte[length];
            int off = 0;
            while (off < length) {
                int n = in.read(body, off, length - off);
                if (n < 0) throw new IOException("body cut short");
                off += n;
            }
            return body;
        }

        private static byte[] readChunked(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                String size = line(in);
                if (size == null) throw new IOException("chunk cut short");
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    for (String t = line(in); t != null && !t.isEmpty(); t = line(in)) {
                        // trailers are ignored
                    }
                    return out.toByteArray();
                }
                out.write(readFully(in, n));
                line(in);
            }
        }

        private void parseForm(String raw) {
            if (raw == null) return;
            for (String piece : raw.split("&")) {
                if (piece.isEmpty()) continue;
                int eq = piece.indexOf('=');
                String k = eq < 0 ? piece : piece.substring(0, eq);
                String v = eq < 0 ? "" : piece.substring(eq + 1);
                params.computeIfAbsent(decode(k), x -> new ArrayList<>()).add(decode(v));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        private void parseMultipart(String type, byte[] body) {
            int bi = type.indexOf("boundary=");
            if (bi < 0) return;
            String boundary = type.substring(bi + 9).trim();
            int semi = boundary.indexOf(';');
            if (semi >= 0) boundary = boundary.substring(0, semi);
            if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                boundary = boundary.substring(1, boundary.length() - 1);
            }
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0) break;
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd + 4);
                if (next < 0) break;
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
                String name = headerValue(headers, "name");
                if (name != null) {
                    if (headers.contains("filename=")) {
                        files.put(name, content);
                    } else {
                        params.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next + 2;
            }
        }

        private static String headerValue(String headers, String key) {
            int i = headers.indexOf(" " + key + "=\"");
            if (i < 0) i = headers.indexOf(";" + key + "=\"");
            if (i < 0) return null;
            int from = i + key.length() + 3;
            int to = headers.indexOf('"', from);
            return to < 0 ? null : headers.substring(from, to);
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
