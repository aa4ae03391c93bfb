/*
 * Stand-in for the release server (GitHub's releases API and its downloads), which no test or run
 * may reach. It serves, on 127.0.0.1 at a free port, /repos/examplemaker/Precursor/releases in
 * the shape that Versions.newest reads, made from the APK files in a folder: the tag from the
 * file name (precursor-<tag>.apk), prerelease for an alpha or beta tag, the size from the file,
 * and a browser_download_url back at this server, which serves the files themselves.
 * Updater is pointed here through its "updateServer" setting.
 */
package releaseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReleaseServer implements AutoCloseable {
    private static final String RELEASES = "/repos/examplemaker/Precursor/releases";
    private final HttpServer server;
    private final File folder;
    private final AtomicInteger releaseRequests = new AtomicInteger();

    private ReleaseServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(RELEASES, this::releases);
        server.createContext("/download/", this::download);
        server.start();
    }

    public static ReleaseServer start(File folder) throws IOException {
        return new ReleaseServer(folder);
    }

    /** The address to put in Updater's "updateServer" setting. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int releaseRequests() {
        return releaseRequests.get();
    }

    private void releases(HttpExchange exchange) throws IOException {
        releaseRequests.incrementAndGet();
        JSONArray list = new JSONArray();
        File[] files = folder.listFiles((dir, name) -> name.startsWith("precursor-") && name.endsWith(".apk"));
        try {
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName();
                String tag = "v" + name.substring("precursor-".length(), name.length() - ".apk".length());
                list.put(new JSONObject().put("tag_name", tag)
                        .put("draft", false)
                        .put("prerelease", tag.contains("-alpha") || tag.contains("-beta"))
                        .put("body", "## Precursor " + tag)
                        .put("html_url", address() + "/releases/" + tag)
                        .put("assets", new JSONArray().put(new JSONObject().put("name", name)
                                .put("size", file.length())
                                .put("browser_download_url", address() + "/download/" + name))));
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
