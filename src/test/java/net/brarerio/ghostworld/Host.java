package net.brarerio.ghostworld;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.norroro.network.volley.Network;

import net.brarerio.ghostworld.account.AccountTab;

import org.robolectric.Robolectric;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/** What the tests need of the host: the server replacement, and time passing on the main thread. */
public final class Host {
    private Host() {
    }

    public static void startServer() {
        stubserver.StubServer.start();
    }

    /** The server replacement up, no account left from an earlier test, and the shell shown. */
    public static HomeActivity home() {
        startServer();
        Network.sCommonHeaders.clear();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Logs in through the login page of the account slot, as a user does. */
    public static void login(HomeActivity home, String account, String password) {
        home.findViewById(R.id.iv_tab4).performClick();
        ((EditText) home.findViewById(R.id.et_name)).setText(account);
        ((EditText) home.findViewById(R.id.et_password)).setText(password);
        home.findViewById(R.id.tv_login).performClick();
        if (!waitFor(() -> home.getTab(3) instanceof AccountTab, 10000)) {
            throw new AssertionError("login failed: " + account);
        }
    }

    /** The title of the page the shell shows. */
    public static String title(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.tv_title)).getText().toString();
    }

    /** A server on a free port for replies the server replacement never gives (each request on its own thread): its address. */
    public static String serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio.wav";
    }

    public static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Resumes (url, file) a file holding a third of some bytes from a server that ignores Range and sends them whole: the file must hold them once. */
    public static void resumeWhereRangeIsIgnored(BiConsumer<String, File> resume) throws IOException {
        byte[] whole = new byte[3000];
        new Random(13).nextBytes(whole);
        String url = serve(ex -> reply(ex, 200, whole));
        File f = File.createTempFile("part", ".wav");
        Files.write(f.toPath(), Arrays.copyOf(whole, 1000));
        resume.accept(url, f);
        org.junit.Assert.assertArrayEquals(whole, Files.readAllBytes(f.toPath()));
    }

    /** Runs the main looper (network replies arrive there) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Runs the action while requests whose path ends with the given text meet a dead proxy, as with no network. */
    public static void offline(String pathEnd, Runnable action) {
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPath().endsWith(pathEnd)
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            action.run();
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    /** The logged-in account's balance as the server has it. */
    public static int coins() {
        int[] coins = {-1};
        Network.request("https://app.example/api/v3/coins/all",
                (JSONObject json, Map<String, String> headers, VolleyError error) -> coins[0] = json.optInt("my_total_coins"));
        if (!waitFor(() -> coins[0] != -1, 10000)) {
            throw new AssertionError("no balance");
        }
        return coins[0];
    }
}
