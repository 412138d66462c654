// Stand-in for the app's server: http on 127.0.0.1:80 and https on :443 for every host name, routing to Api and media files.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static StubServer sInstance;

    final Store store;
    final Api api;

    private StubServer(Store store) {
        this.store = store;
        this.api = new Api(store);
    }

    /** Starts the servers once per JVM and returns the running instance. */
    public static synchronized StubServer start() {
        if (sInstance != null)
            return sInstance;
        try {
            Store store = new Store(Path.of(System.getProperty("stub.seed", "stubs/server/seed.json")));
            StubServer server = new StubServer(store);
            int httpPort = Integer.getInteger("stub.http.port", 80);
            int httpsPort = Integer.getInteger("stub.https.port", 443);

            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newCachedThreadPool(daemon()));

            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", server::handle);
            https.setExecutor(Executors.newCachedThreadPool(daemon()));

            // Started from a daemon thread, the servers' dispatcher threads are daemons too and
            // never keep a test JVM alive; main() waits on its own.
            Thread starter = new Thread(() -> {
                http.start();
                https.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            sInstance = server;
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** The code the legacy messageSend last texted to this phone and not yet used, as the phone's owner reads it. */
    public String lastCode(String phone) {
        synchronized (store) {
            return store.vcodes.get(phone);
        }
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        };
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stub.keystore", "stubs/server/server.p12")))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- requests and replies ----

    /** An uploaded file of a multipart body. */
    static class Upload {
        String fileName;
        String contentType;
        byte[] data;
    }

    /** A parsed request: query, form, multipart or JSON fields in one map. */
    static class Req {
        String method;
        String rawPath;
        List<String> segments = new ArrayList<>();
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, Upload> files = new LinkedHashMap<>();
        JsonObject json;
        HttpExchange exchange;

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String str(String name) {
            String v = fields.get(name);
            if (v == null && json != null && json.has(name) && json.get(name).isJsonPrimitive())
                v = json.get(name).getAsString();
            return v;
        }

        int integer(String name, int fallback) {
            String v = str(name);
            try {
                return v == null ? fallback : (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    static class Reply {
        int status;
        String type;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8",
                    Api.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) {
        int status = 500;
        String note = "";
        try {
            Reply reply;
            try {
                reply = route(read(ex));
            } catch (Store.Fail f) {
                JsonObject o = new JsonObject();
                o.addProperty("message", f.getMessage());
                reply = Reply.json(f.status, o);
            }
            status = reply.status;
            send(ex, reply);
        } catch (Throwable t) {
            note = " " + t;
            try {
                JsonObject o = new JsonObject();
                o.addProperty("message", "服务器错误");
                send(ex, Reply.json(500, o));
            } catch (Throwable ignore) {
                // the reply was already under way
            }
        } finally {
            System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status + note);
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> e : reply.headers.entrySet())
            ex.getResponseHeaders().set(e.getKey(), e.getValue());
        if ("HEAD".equals(ex.getRequestMethod()) || reply.body.length == 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length);
            ex.getResponseBody().write(reply.body);
        }
    }

    private Reply route(Req req) {
        String path = req.rawPath;
        boolean get = req.method.equals("GET") || req.method.equals("HEAD");
        if (path.startsWith("/api/v3/"))
            return api.v3(req, req.segments.subList(2, req.segments.size()));
        if (path.equals("/index.php")) {
            String s = req.fields.getOrDefault("s", "");
            return api.legacy(req, s.substring(s.lastIndexOf('/') + 1));
        }
        if (get) {
            String lower = path.toLowerCase();
            if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
                return image(path);
            Integer audioId = store.audioByPath.get(path);
            if (audioId != null)
                return audio(req, audioId);
            JsonObject html = store.seed.getAsJsonObject("html");
            if (html.has(path))
                return new Reply(200, "text/html; charset=utf-8",
                        html.get(path).getAsString().getBytes(StandardCharsets.UTF_8));
        }
        throw new Store.Fail(404, "没有这个地址");
    }

    private Reply image(String path) {
        synchronized (store) {
            byte[] uploaded = store.uploads.get(path);
            if (uploaded != null)
                return new Reply(200, store.uploadTypes.get(path), uploaded);
        }
        return new Reply(200, "image/png", Media.png(path));
    }

    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d*)-(\\d*)$");

    /** The audio's WAV, whole or the one byte range asked for. */
    private Reply audio(Req req, int audioId) {
        JsonObject audio = store.audios.get(audioId);
        byte[] data = Media.wav(audioId, audio.get("seconds").getAsInt());
        int len = data.length;
        String range = req.header("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        Reply reply;
        if (m == null || !m.matches()) {
            reply = new Reply(200, "audio/wav", data);
        } else {
            long start, end;
            if (m.group(1).isEmpty()) {
                long suffix = m.group(2).isEmpty() ? 0 : Long.parseLong(m.group(2));
                start = Math.max(0, len - suffix);
                end = suffix == 0 ? -1 : len - 1;
            } else {
                start = Long.parseLong(m.group(1));
                end = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1);
            }
            if (start >= len || end < start) {
                reply = new Reply(416, "audio/wav", new byte[0]);
                reply.headers.put("Content-Range", "bytes */" + len);
            } else {
                reply = new Reply(206, "audio/wav", Arrays.copyOfRange(data, (int) start, (int) end + 1));
                reply.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
            }
        }
        reply.headers.put("Accept-Ranges", "bytes");
        return reply;
    }

    // ---- parsing ----

    private static Req read(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.exchange = ex;
        req.method = ex.getRequestMethod();
        req.rawPath = ex.getRequestURI().getRawPath();
        for (String s : req.rawPath.split("/", -1))
            req.segments.add(decode(s, false));
        if (!req.segments.isEmpty() && req.segments.get(0).isEmpty())
            req.segments.remove(0);
        parseForm(ex.getRequestURI().getRawQuery(), req.fields);

        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        String lower = type.toLowerCase();
        if (lower.startsWith("multipart/form-data")) {
            parseMultipart(body, type, req);
        } else if (lower.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.fields);
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                try {
                    req.json = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new Store.Fail(400, "请求格式错误");
                }
            } else
                parseForm(text, req.fields);
        }
        return req;
    }

    private static String decode(String s, boolean plusIsSpace) {
        return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq), true);
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
            into.put(key, value);
        }
    }

    private static void parseMultipart(byte[] body, String type, Req req) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find())
            throw new Store.Fail(400, "表单格式错误");
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next)
                break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            Map<String, String> h = new HashMap<>();
            for (String line : head.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    h.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String disposition = h.getOrDefault("content-disposition", "");
            String name = param(disposition, "name");
            String fileName = param(disposition, "filename");
            if (name != null) {
                if (fileName != null) {
                    Upload u = new Upload();
                    u.fileName = fileName;
                    u.contentType = h.get("content-type");
                    u.data = data;
                    req.files.put(name, u);
                } else {
                    req.fields.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String param(String disposition, String key) {
        Matcher m = Pattern.compile("(?:^|;)\\s*" + key + "=\"([^\"]*)\"").matcher(disposition);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
