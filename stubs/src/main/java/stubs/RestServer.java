// Stand-in for the REST server: a small HTTP server on loopback that answers GET .../addressbook
// with the JSON file it is given. Run: java stubs.RestServer PORT FILE.json
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RestServer {
    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            boolean found = "GET".equals(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().endsWith("/addressbook");
            byte[] body = found ? Files.readAllBytes(file) : "Not Found".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Server", "RestServer 1.0");
            exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("RestServer on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
