/*
 * Serves a few fixed routes on a loopback JDK HttpServer, bound to a free port chosen at creation;
 * start then puts that port in a system property for ExampleHostsRedirect. Each handler parses a
 * URL-encoded form body, dropping pairs with no '=' or an empty name. Every reply has status 200,
 * even a "nok" contact reply. Contact messages are kept in a list guarded by its own lock, and
 * getMessages returns a copy.
 */
package example.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small working replacement of the maker's server (https://apps.example and
 * https://service.example), on 127.0.0.1 for runs and tests; ExampleHostsRedirect sends the app's
 * addresses here. POST /ping/mic answers question + 1; POST /ourapps/mic lists the apps of
 * stubs/server/ourapps.json; POST /contact/mic keeps the message it gets; GET /icon.png serves a
 * placeholder icon.
 */
public class ExampleServer {
    private final HttpServer server;
    private final List<Map<String, String>> messages = new ArrayList<>();

    public ExampleServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ping/mic", exchange -> {
            Map<String, String> form = readForm(exchange);
            int question = Integer.parseInt(form.get("question"));
            reply(exchange, "{\"status\": \"ok\", \"answer\": \"" + (question + 1) + "\"}");
        });
        server.createContext("/ourapps/mic", exchange -> {
            readForm(exchange);
            String apps = new String(Files.readAllBytes(Paths.get("stubs/server/ourapps.json")), StandardCharsets.UTF_8);
            reply(exchange, "{\"status\": \"ok\", \"apps\": " + apps + "}");
        });
        server.createContext("/contact/mic", exchange -> {
            Map<String, String> form = readForm(exchange);
            boolean complete = form.get("name") != null && form.get("mail") != null && form.get("message") != null;
            if (complete) {
                synchronized (messages) {
                    messages.add(form);
                }
            }
            reply(exchange, "{\"status\": \"" + (complete ? "ok" : "nok") + "\"}");
        });
        server.createContext("/icon.png", exchange -> reply(exchange, "image/png",
                Files.readAllBytes(Paths.get("stubs/server/icon.png"))));
    }

    /**
     * Starts serving, and points ExampleHostsRedirect at this server.
     */
    public void start() throws IOException {
        server.start();
        ExampleHostsRedirect.install();
        System.setProperty(ExampleHostsRedirect.PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The contact messages received so far, each with its form fields.
     */
    public List<Map<String, String>> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        reply(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
