// Stand-in for the developer's web servers named in the app (developer.example, policies.example,
// server.example), which can't be reached from here. It serves the files of a folder by host and
// path (ROOT/<host>/<path>, ROOT defaults to stubs/server/www) on 127.0.0.1, as an HTTP proxy: the
// app's HttpURLConnection reaches it through the JVM settings http.proxyHost=127.0.0.1 and
// http.proxyPort=PORT, with no change to its URLs. Start: StubServer PORT [ROOT].
package com.solsavia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubServer {

    /**
     * Starts serving root on the loopback address; port 0 takes a free port (see getAddress()).
     */
    public static HttpServer start(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A proxy request names the host in its URI; a direct one in its Host header.
                URI uri = exchange.getRequestURI();
                String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
                File file = new File(new File(root, String.valueOf(host).replaceFirst(":\\d+$", "")), uri.getPath());
                boolean found = file.isFile()
                        && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);

                byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type",
                        file.getName().endsWith(".xml") ? "text/xml; charset=utf-8" : "text/html; charset=utf-8");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server/www"));
        System.out.println("Stub server listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
