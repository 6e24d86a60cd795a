/*
 * Stand-in for the help server api.sos-help.example, which can't be had here: a small HTTPS server on
 * 127.0.0.1:443 that takes the app's GET requests on /sos/location and /sos/message, records and prints
 * each one (path and headers, the message decoded) and answers 200; any other path gets 404. Its
 * certificate is made by the build (target/stub.p12); the hosts file beside it points the app's fixed
 * host at this machine.
 * Run by hand from the project's root: java stubs/HelpServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HelpServer {

    /** One request as it arrived: its path, and its headers looked up by name whatever their case. */
    public static final class Request {
        public final String path;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Request(String path) {
            this.path = path;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public HelpServer() throws Exception {
        char[] password = "sosstub".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stub.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
        int status = 200;
        if (path.equals("/sos/location") || path.equals("/sos/message")) {
            Request request = new Request(path);
            exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name, values.get(0)));
            // The app sends the message percent-encoded as UTF-8.
            request.headers.computeIfPresent("msg", (name, value) -> URLDecoder.decode(value, StandardCharsets.UTF_8));
            requests.add(request);
            System.out.println(exchange.getRequestMethod() + " " + path + " " + request.headers);
        } else {
            body = "not found".getBytes(StandardCharsets.UTF_8);
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new HelpServer();
        System.out.println("help-server stand-in listening on https://127.0.0.1:443");
    }
}
