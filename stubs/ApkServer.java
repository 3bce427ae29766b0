/*
 * Stand-in for the input method's download server, which can't be had here.
 * GET /QQinput/download/dl?... answers 302 to an .apk path on the same host and scheme; GET of that path
 * sends the given file with its Content-Length; anything else is 404. Over HTTPS its key is the JVM's
 * javax.net.ssl.keyStore.
 * Run: java -Djavax.net.ssl.keyStore=<p12> -Djavax.net.ssl.keyStorePassword=<pass> stubs/ApkServer.java <port> <apk file> [http]
 * (the app reaches it over HTTPS on port 443 through stubs/hosts)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class ApkServer {
    static final String APK_PATH = "/QQinput/download/QQInput.apk";

    public static HttpServer start(int port, File apk, boolean https) throws IOException, NoSuchAlgorithmException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        HttpServer server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
        if (https) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        }
        String scheme = https ? "https://" : "http://";
        server.createContext("/", exchange -> answer(exchange, apk, scheme));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File apk, String scheme) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
        } else if (path.equals("/QQinput/download/dl")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().set("Location", scheme + host + APK_PATH);
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals(APK_PATH) && apk.isFile()) {
            byte[] bytes = Files.readAllBytes(apk.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]), !(args.length > 2 && args[2].equals("http")));
        System.out.println("ApkServer on port " + args[0] + " serving " + args[1]);
    }
}
