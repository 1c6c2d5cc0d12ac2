// Stand-in for the cloud provisioning server (not the product's): a small HTTP server on localhost serving provisioning, themes, number confirmation and account refresh from files under stubs/cloud/.
package cz.dorvezo.cloud;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CloudServer {
    public static final int DEFAULT_PORT = 47800;

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(username|password|cloudId)}");
    private static HttpServer server;

    private CloudServer() {
    }

    public static synchronized int start(int port) {
        if (server == null) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                s.createContext("/", CloudServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "cloud-server");
                    t.setDaemon(true);
                    return t;
                }));
                // The dispatcher thread inherits daemon status from the thread that starts the server.
                Thread starter = new Thread(s::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                server = s;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = path.equals("/theme") || path.equals("/portal") ? "GET" : "POST";
            if (!List.of("/provisioning", "/theme", "/confirm", "/account", "/portal").contains(path)) {
                send(ex, 404, "not found");
            } else if (!ex.getRequestMethod().equals(method)) {
                send(ex, 405, "method not allowed");
            } else if (path.equals("/provisioning")) {
                Map<String, String> form = form(body(ex));
                String xml = provision(ex, form.get("cloudId"), form);
                if (xml != null) {
                    send(ex, 200, "application/xml; charset=utf-8", xml.getBytes(UTF_8));
                }
            } else if (path.equals("/account")) {
                String xml = provision(ex, form(ex.getRequestURI().getRawQuery()).get("cloudId"), form(body(ex)));
                if (xml != null) {
                    int start = xml.indexOf("<account>");
                    int end = xml.indexOf("</account>", start);
                    if (start < 0 || end < 0) {
                        send(ex, 404, "account not found");
                    } else {
                        send(ex, 200, xml.substring(start, end + "</account>".length()));
                    }
                }
            } else if (path.equals("/theme")) {
                theme(ex, form(ex.getRequestURI().getRawQuery()).get("name"));
            } else if (path.equals("/confirm")) {
                String number = form(body(ex)).getOrDefault("number", "").trim();
                if (phones().contains(number)) {
                    send(ex, 200, "OK");
                } else {
                    send(ex, 403, "The number " + number + " is not registered.");
                }
            } else {
                String query = ex.getRequestURI().getQuery();
                String page = "<html><body><p>" + escape(query == null ? "" : query) + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(UTF_8));
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, "bad request");
        } finally {
            ex.close();
        }
    }

    /** Checks the cloud id, lock and credentials; returns the substituted provisioning, or null after sending the error. */
    private static String provision(HttpExchange ex, String cloudId, Map<String, String> form) throws IOException {
        String id = cloudId == null ? "" : cloudId.endsWith("*") ? cloudId.substring(0, cloudId.length() - 1) : cloudId;
        Path dir = safe(id) ? root().resolve(id) : null;
        if (dir == null || !Files.isRegularFile(dir.resolve("provisioning.xml"))) {
            send(ex, 404, "cloud id not found");
            return null;
        }
        if (Files.exists(dir.resolve("locked"))) {
            send(ex, 423, "cloud id locked");
            return null;
        }
        Properties users = new Properties();
        Path usersFile = dir.resolve("users.properties");
        if (Files.isRegularFile(usersFile)) {
            try (Reader in = Files.newBufferedReader(usersFile, UTF_8)) {
                users.load(in);
            }
        }
        String username = form.getOrDefault("username", "");
        String password = form.getOrDefault("password", "");
        if (!password.equals(users.getProperty(username))) {
            send(ex, 403, "Wrong username or password");
            return null;
        }
        Map<String, String> values = Map.of("username", username, "password", password, "cloudId", id);
        return VARIABLE.matcher(Files.readString(dir.resolve("provisioning.xml"), UTF_8))
                .replaceAll(m -> Matcher.quoteReplacement(escape(values.get(m.group(1)))));
    }

    private static void theme(HttpExchange ex, String name) throws IOException {
        Path dir = safe(name) ? root().resolve("themes").resolve(name) : null;
        if (dir == null || !Files.isDirectory(dir)) {
            send(ex, 404, "theme not found");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        send(ex, 200, "application/zip", bytes.toByteArray());
    }

    private static List<String> phones() throws IOException {
        return Files.readAllLines(root().resolve("phones.txt"), UTF_8).stream()
                .map(line -> line.replaceFirst("#.*", "").trim())
                .filter(line -> !line.isEmpty())
                .toList();
    }

    private static Path root() {
        return Path.of(System.getProperty("cloud.data", "stubs/cloud"));
    }

    private static boolean safe(String name) {
        return name != null && !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), UTF_8);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.putIfAbsent(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
