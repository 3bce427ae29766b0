/*
 * Stand-in for the input method's download server, which can't be had here.
 * GET /QQinput/download/dl?... answers 302 to an .apk path on the same host; GET of that path sends the
 * given file with its Content-Length; anything else is 404.
 * Run: java stubs/ApkServer.java <port> <apk file>   (the app reaches it on port 80 through stubs/hosts)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ApkServer {
    static final String APK_PATH = "/QQinput/download/QQInput.apk";

    public static HttpServer start(int port, File apk) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, apk));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File apk) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
        } else if (path.equals("/QQinput/download/dl")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().set("Location", "http://" + host + APK_PATH);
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

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ApkServer on port " + args[0] + " serving " + args[1]);
    }
}
