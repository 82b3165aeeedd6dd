/*
 * A stand-in for the game's backend, for local runs and tests; NOT the real server.
 * The SDK's https://*.example hosts are pointed at 127.0.0.1 by stubs/hosts (-Djdk.net.hosts.file) and the
 * certificate made by stubs/make-keys.sh is trusted through the JVM's trust store options. This class only
 * speaks HTTPS: it reads the form or multipart body of each request and hands it to Backend, which answers
 * from its in-memory state with the JSON shape the SDK's callers parse. Plain JDK, no libraries.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServer {

    private static HttpsServer server;

    /** Starts the stand-in on 127.0.0.1:443; a second call does nothing. Its threads are daemons. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            char[] password = System.getProperty("standin.password", "standin").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-worker");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", GameServer::handle);
            // the dispatcher thread takes its daemon flag from the thread that starts it
            Thread starter = new Thread(s::start, "standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("standin: listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** One request: host, path parts, fields (query, form or multipart) and uploaded files. */
    static final class Request {
        String host;
        String[] path;
        final Map<String, String> fields = new HashMap<>();
        final List<Upload> files = new ArrayList<>();

        String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }

        String path(int i) {
            return i < path.length ? path[i] : "";
        }
    }

    static final class Upload {
        String field, name, type;
        byte[] data;
    }

    /** An answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static void handle(HttpExchange exchange) {
        try {
            Request request = new Request();
            String host = exchange.getRequestHeaders().getFirst("Host");
            request.host = host == null ? "localhost" : host.replaceFirst(":443$", "");
            request.path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/+");
            for (int i = 0; i < request.path.length; i++) {
                request.path[i] = URLDecoder.decode(request.path[i], StandardCharsets.UTF_8);
            }
            parseForm(exchange.getRequestURI().getRawQuery(), request.fields);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, request);
            } else {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), request.fields);
            }
            Reply reply;
            synchronized (Backend.class) {
                reply = Backend.answer(request);
            }
            System.out.println("standin: " + exchange.getRequestMethod() + " " + request.host
                    + exchange.getRequestURI().getPath() + " -> " + reply.status);
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.status == 302) {
                exchange.getResponseHeaders().set("Location", new String(reply.body, StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String contentType, Request request) {
        String boundary = contentType.replaceFirst("(?i).*boundary=", "").replaceAll("^\"|\"?(;.*)?$", "");
        // ISO-8859-1 keeps one char per byte, so the file bytes come back unchanged
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || part.startsWith("--")) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName == null) {
                request.fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            } else {
                Upload upload = new Upload();
                upload.field = name;
                upload.name = new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?i)content-type:\\s*([^\\r\\n]*)").matcher(headers);
                upload.type = type.find() ? type.group(1).trim() : "";
                upload.data = bytes;
                request.files.add(upload);
            }
        }
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** Small JSON writer: Map, List, String, Number, Boolean, null; non-ASCII written as \\u escapes. */
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(first ? "" : ",");
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                sb.append(first ? "" : ",");
                first = false;
                write(sb, item);
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    /** An ordered map from name, value pairs. */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    private GameServer() {
    }
}
