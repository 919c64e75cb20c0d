/*
 * Stand-in for the SDKs' backends (the ad SDK's API, the placement and recommendation servers):
 * a small HTTP server on 127.0.0.1 and a free port. A request for /a/b is answered with the
 * file a_b.json beside this class (stubs/backend/), or by a route set in code; every request
 * is logged and kept. Bodies of the paths in ENCODED are decoded with the SDK's UpDecode.
 * Answers of the paths in ENCODED_REPLIES are encoded the same way.
 * Ad SDK endpoints: /event (analytics events; answer event.json), /ip/zone (the IP's zone),
 * /ads/config (the ad config: placements, network units, offers), /abtest/config,
 * /online/config (the online config, an encoded answer), /sdk/config (EU check), /gdpr (privacy
 * status upload and validation config).
 */
package backend;

import com.sm.up.decode.UpDecode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class BackendServer {
    public static final File FILES = new File("stubs/backend");
    /** Paths whose request bodies the SDK encodes with UpDecode. */
    public static final Set<String> ENCODED = new HashSet<>(Arrays.asList("/event", "/ads/config", "/online/config", "/gdpr"));
    /** Paths whose answers the SDK decodes with UpDecode. */
    public static final Set<String> ENCODED_REPLIES = new HashSet<>(Arrays.asList("/online/config"));

    public static class Request {
        /** text: the body, decoded for the paths in ENCODED. */
        public final String method, path, query, body, text;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.text = ENCODED.contains(path) ? UpDecode.decodeTextForString(body, null) : body;
        }
    }

    /** An answer with a status other than 200. */
    public static class Reply {
        public final int status;
        public final String body;

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, Function<Request, Object>> routes = new ConcurrentHashMap<>();
    public final List<Request> received = new CopyOnWriteArrayList<>();

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start() {
        try {
            return new BackendServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers path with what the function gives: a String (200), a Reply, or null (404). */
    public void route(String path, Function<Request, Object> answer) {
        routes.put(path, answer);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Request req = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        received.add(req);
        System.out.println("[backend] " + req.method + " " + ex.getRequestURI() + (req.body.isEmpty() ? "" : " " + req.text));
        Function<Request, Object> route = routes.get(path);
        Object answer = route != null ? route.apply(req) : file(path);
        Reply reply = answer instanceof Reply ? (Reply) answer
                : answer == null ? new Reply(404, "") : new Reply(200, ENCODED_REPLIES.contains(path)
                ? UpDecode.encodeTextForString(answer.toString(), null) : answer.toString());
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String file(String path) throws IOException {
        File f = new File(FILES, path.replaceAll("^/+", "").replace('/', '_') + ".json");
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }
}
