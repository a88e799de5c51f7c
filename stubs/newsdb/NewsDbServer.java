// Stand-in for the app's realtime database (https://news-db.example/), which can't be had here.
// A small server that speaks the legacy Firebase client's websocket protocol over TLS: it greets,
// answers listens with the current value, stores puts and pushes every change to each connection
// that listens to that path, and acks every request. The JSON tree lives in memory, starting from
// stubs/data.json; paths are the app's top-level children ("/Titulo", "/key", ...).
package newsdb;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class NewsDbServer extends WebSocketServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Map<String, Object> tree;
    private final Map<String, Set<WebSocket>> listeners = new HashMap<String, Set<WebSocket>>();
    private final CountDownLatch started = new CountDownLatch(1);
    private Exception failure;

    @SuppressWarnings("unchecked")
    public NewsDbServer(int port) throws Exception {
        super(new InetSocketAddress("127.0.0.1", port));
        tree = JSON.readValue(new File("stubs/data.json"), Map.class);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream p12 = new FileInputStream("stubs/server.p12")) {
            keys.load(p12, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        setReuseAddr(true);
    }

    /** Starts listening and waits until the port is bound; throws when it can't be. */
    public void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
            throw new IllegalStateException("stand-in database did not start", failure);
        }
    }

    /** The server's own copy of a top-level child. */
    public synchronized Object get(String child) {
        return tree.get(child);
    }

    /** Writes a top-level child, as a client's put does, and pushes it to its listeners. */
    public synchronized void set(String child, Object value) {
        if (value == null) tree.remove(child); else tree.put(child, value);
        // Only connections listening on exactly this path get the change, while the Firebase
        // Realtime Database also notifies listeners on parent and child paths.
        Set<WebSocket> conns = listeners.get("/" + child);
        if (conns != null) for (WebSocket c : conns) push(c, "/" + child);
    }

    private synchronized void push(WebSocket conn, String path) {
        send(conn, "d", map("a", "d", "b", map("p", path, "d", tree.get(path.substring(1)))));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        send(conn, "c", map("t", "h", "d", map("ts", System.currentTimeMillis(), "v", "5",
                "h", "news-db.example", "s", UUID.randomUUID().toString())));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(WebSocket conn, String message) {
        if (!message.startsWith("{")) return; // "0": the client's keep-alive
        try {
            Map<String, Object> d = (Map<String, Object>) JSON.readValue(message, Map.class).get("d");
            Map<String, Object> b = (Map<String, Object>) d.get("b");
            String action = (String) d.get("a");
            String path = b == null ? null : (String) b.get("p");
            synchronized (this) {
                // Only listen and put change anything; other actions, such as unlisten or merge,
                // are acked with ok but have no effect, unlike the Firebase Realtime Database,
                // which carries them out.
                if ("q".equals(action)) {
                    if (!listeners.containsKey(path)) listeners.put(path, new HashSet<WebSocket>());
                    listeners.get(path).add(conn);
                    push(conn, path);
                } else if ("p".equals(action)) {
                    set(path.substring(1), b.get("d"));
                }
            }
            send(conn, "d", map("r", d.get("r"), "b", map("s", "ok", "d", map())));
        } catch (Exception e) {
            throw new IllegalStateException("bad frame: " + message, e);
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (Set<WebSocket> conns : listeners.values()) conns.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static void send(WebSocket conn, String type, Map<String, Object> data) {
        if (!conn.isOpen()) return;
        try {
            conn.send(JSON.writeValueAsString(map("t", type, "d", data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
