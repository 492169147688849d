/*
 * Answers HTTP requests on the loopback address from files of a data folder and from bodies posted
 * earlier, handing notes paths to NotesStore. handle decodes the raw path and query and applies
 * any method override. It then routes by method: writes go to the stored map and the store folder,
 * while reads go through find and the .signin check. Every exchange is closed in finally. start
 * must run before getBaseUrl, which reads the bound port from the server, so documents holding
 * {{base}} can only be read while the server is running.
 */
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the church platform's content API: the server the app loads its app structure, handler feeds,
 * web pages, images and media from, and posts notes, settings, play tracking, metrics, push registrations and
 * token exchanges to. It listens on the loopback address only.
 *
 * <p>Requests map to files of the data folder (system property {@code tca.server.data}, default
 * {@code stubs/content-server/data}):
 * <ul>
 * <li>GET/HEAD {@code /a/b} serves {@code data/a/b}, else the first file named {@code data/a/b.<ext>}; a folder
 * serves its {@code index.<ext>}. The content type follows the served file's extension.</li>
 * <li>With a query string, {@code data/a/b@<query>} (or {@code data/a/b@<query>.<ext>}) is tried first, then the
 * plain path; a '/' in the query is written '_'.</li>
 * <li>In text documents {@code {{base}}} stands for the base URL (ending in "/"), so the stored documents can
 * name pages, images and media on this server whatever its port: {@code {{base}}apps/SAMPLE/images/grid-1.png}.</li>
 * <li>POST/PUT/PATCH store the body under the path (and query), in memory and in the store folder (system property
 * {@code tca.server.store}, default a new temporary folder); later GETs of that path answer with it. The reply is
 * the data folder's document for that path when there is one (a token endpoint's answer), else the body stored.
 * A body naming a page ({@code {"items":{"page":2}}}, a paged feed) is answered from {@code data/a/b@page=2}.
 * DELETE drops what was stored. The header X-HTTP-Method-Override names the method a POST stands for.</li>
 * <li>A {@code .headers} document is answered as its lines say: {@code Status: N} and {@code Name: value} headers,
 * with no body. Under {@code data/links/<host>/} they stand for the link server that resolves the app's universal
 * links (the app's setting {@code tca.links.url} points at {@code <base>links/}): a redirect to the link's target,
 * or the {@code X-Sap-Short-Url} of a short link.</li>
 * <li>{@code /apps/<code>/notes[/<id>]}, when {@code data/apps/<code>/notes.json} exists: the notes list and the
 * notes the app creates, updates and deletes ({@link NotesStore}).</li>
 * <li>A folder holding a {@code .signin} file needs sign-in: its first line names the auth provider, the others
 * are the Authorization values it accepts; a GET without one of them answers 401 with the headers
 * {@code sap_auth_provider_id}, {@code sap_login_provider_ids} and {@code WWW-Authenticate}.</li>
 * <li>Anything else answers 404 (an unknown app code fails to load).</li>
 * </ul>
 */
public class ContentServer {

    /** A document: its content type and bytes. */
    private static final class Doc {
        final String type;
        final byte[] body;

        Doc(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private static final String HEADERS = "message/headers";

    private final int port;
    private final File dataDir;
    private final File storeDir;
    private static final Pattern PAGE = Pattern.compile("\"page\"\\s*:\\s*(\\d+)");

    private final Map<String, Doc> stored = new ConcurrentHashMap<>();
    private final NotesStore notes = new NotesStore();
    private HttpServer server;
    private ExecutorService executor;

    /** A server on the port of system property {@code tca.server.port} (0, the default, takes a free port). */
    public ContentServer() throws IOException {
        this(Integer.getInteger("tca.server.port", 0));
    }

    public ContentServer(int port) throws IOException {
        this(port, new File(System.getProperty("tca.server.data", "stubs/content-server/data")),
                System.getProperty("tca.server.store") != null ? new File(System.getProperty("tca.server.store"))
                        : Files.createTempDirectory("content-server-store").toFile());
    }

    public ContentServer(int port, File dataDir, File storeDir) {
        this.port = port;
        this.dataDir = dataDir;
        this.storeDir = storeDir;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // The app loads feeds and images side by side.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The base URL, ending in "/": {@code http://127.0.0.1:<port>/}. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last body the app posted or put to this path ("/a/b" or "/a/b@query"), as text; null when none. */
    public String getStored(String key) {
        Doc doc = stored.get(key);
        return doc == null ? null : new String(doc.body, StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Read from the raw request line: a path starting with "//" would parse as a host.
            String uri = exchange.getRequestURI().toString();
            int q = uri.indexOf('?');
            String path = URLDecoder.decode((q < 0 ? uri : uri.substring(0, q)).replaceAll("/{2,}", "/").replace("+", "%2B"),
                    StandardCharsets.UTF_8);
            String query = q < 0 ? null : uri.substring(q + 1);
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null)
                method = override.toUpperCase();

            Matcher notesPath = NotesStore.match(path);
            File notesSeed = notesPath == null ? null : dataFile(notesPath.group(1));
            if (notesSeed != null) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("content-server: " + method + " " + path + " (" + body.length() + " bytes)");
                String reply = notes.handle(method, notesPath.group(1), notesPath.group(2), body, getBaseUrl(),
                        new String(read(notesSeed).body, StandardCharsets.UTF_8));
                send(exchange, reply == null ? 404 : 200, new Doc("application/json; charset=utf-8",
                        reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8)));

            } else if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
                String key = key(path, query);
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                Doc posted = new Doc(type != null ? type : typeOf(path), exchange.getRequestBody().readAllBytes());
                stored.put(key, posted);
                File file = new File(storeDir, key);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), posted.body);
                System.out.println("content-server: " + method + " " + key + " (" + posted.body.length + " bytes)");

                // A paged request names its page in the body ({"items":{"page":2}}): answered from "path@page=2".
                Matcher page = PAGE.matcher(new String(posted.body, StandardCharsets.UTF_8));
                Doc reply = find(path, page.find() ? "page=" + page.group(1) : query, false);
                send(exchange, 200, reply != null ? reply : posted);

            } else if (method.equals("DELETE")) {
                String key = key(path, query);
                System.out.println("content-server: DELETE " + key);
                send(exchange, stored.remove(key) != null ? 200 : 404, new Doc("text/plain", new byte[0]));

            } else if (method.equals("GET") || method.equals("HEAD")) {
                Doc doc = find(path, query, true);
                String denied = doc == null ? null : signInDenied(path, exchange.getRequestHeaders().getFirst("Authorization"));
                if (denied != null) {
                    // "Sign in first": the headers name the provider to sign in with (ActionHandler reads them).
                    exchange.getResponseHeaders().set("sap_auth_provider_id", denied);
                    exchange.getResponseHeaders().set("sap_login_provider_ids", denied);
                    exchange.getResponseHeaders().set("WWW-Authenticate",
                            exchange.getRequestHeaders().containsKey("Authorization") ? "Bearer error=\"invalid_token\"" : "Bearer");
                    send(exchange, 401, new Doc("text/plain", new byte[0]));
                } else if (doc == null)
                    send(exchange, 404, new Doc("text/plain", new byte[0]));
                else if (doc.type.equals(HEADERS))
                    sendHeaders(exchange, doc);
                else
                    send(exchange, 200, doc);

            } else {
                send(exchange, 405, new Doc("text/plain", new byte[0]));
            }
        } finally {
            exchange.close();
        }
    }

    /** The document for the path with its query first, then without; stored bodies before data files. */
    private Doc find(String path, String query, boolean withStored) throws IOException {
        for (String key : query == null || query.isEmpty() ? new String[] { path } : new String[] { key(path, query), path }) {
            Doc doc = withStored ? stored.get(key) : null;
            if (doc != null)
                return doc;
            File file = dataFile(key);
            if (file != null)
                return read(file);
        }
        return null;
    }

    /**
     * The provider id when a {@code .signin} file in the path's folder or one above it (first line: the auth provider
     * id, further lines: the Authorization values accepted) does not accept the request's Authorization; else null.
     */
    private String signInDenied(String path, String authorization) throws IOException {
        for (File dir = new File(dataDir, path).getParentFile(); dir != null && dir.getCanonicalPath().startsWith(dataDir.getCanonicalPath());
                dir = dir.getParentFile()) {
            File marker = new File(dir, ".signin");
            if (marker.isFile()) {
                List<String> lines = Files.readAllLines(marker.toPath());
                return lines.subList(1, lines.size()).contains(authorization) ? null : lines.get(0).trim();
            }
        }
        return null;
    }

    private static String key(String path, String query) {
        return query == null || query.isEmpty() ? path : path + "@" + query.replace('/', '_');
    }

    /** data/key, or data/key.ext, or data/key/index.ext; null when none (or outside the data folder). */
    private File dataFile(String key) throws IOException {
        File file = new File(dataDir, key);
        if (!file.getCanonicalPath().startsWith(dataDir.getCanonicalPath()))
            return null;
        if (file.isFile())
            return file;
        File dir = file.isDirectory() ? file : file.getParentFile();
        String prefix = (file.isDirectory() ? "index" : file.getName()) + ".";
        File[] matches = dir.listFiles((d, name) -> name.startsWith(prefix) && new File(d, name).isFile());
        if (matches == null || matches.length == 0)
            return null;
        Arrays.sort(matches);
        return matches[0];
    }

    private Doc read(File file) throws IOException {
        String type = typeOf(file.getName());
        byte[] body = Files.readAllBytes(file.toPath());
        if (type.startsWith("text/") || type.contains("xml") || type.contains("json") || type.contains("javascript")) {
            String text = new String(body, StandardCharsets.UTF_8).replace("{{base}}", getBaseUrl());
            body = text.getBytes(StandardCharsets.UTF_8);
        }
        return new Doc(type, body);
    }

    private static String typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "xml": return "text/xml; charset=utf-8";
            case "rss": return "application/rss+xml; charset=utf-8";
            case "atom": return "application/atom+xml; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "html": case "htm": return "text/html; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            case "pdf": return "application/pdf";
            case "headers": return HEADERS;
            case "m3u8": return "application/vnd.apple.mpegurl";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange exchange, int status, Doc doc) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", doc.type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || doc.body.length == 0 ? -1 : doc.body.length);
        if (!head && doc.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(doc.body);
            }
        }
    }

    /** Answers a headers document: its status (200 unless a "Status" line says) and headers, no body. */
    private static void sendHeaders(HttpExchange exchange, Doc doc) throws IOException {
        int status = 200;
        for (String line : new String(doc.body, StandardCharsets.UTF_8).split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0)
                continue;
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Status"))
                status = Integer.parseInt(value);
            else
                exchange.getResponseHeaders().add(name, value);
        }
        exchange.sendResponseHeaders(status, -1);
    }

    /** Starts the server (port: system property {@code tca.server.port}, or the first argument) and prints its base URL. */
    public static void main(String[] args) throws IOException {
        ContentServer server = args.length > 0 ? new ContentServer(Integer.parseInt(args[0])) : new ContentServer();
        server.start();
        System.out.println(server.getBaseUrl());
    }
}
