/*
 * Stand-in for the resource server named in ServerConfig, which can't be reached from here: a
 * small HTTP server on 127.0.0.1 that answers GET with the bytes of a file under its folder and
 * 404 for anything missing. stubs/server holds a sample tree in the layout the manager reads.
 */
package com.zensatro.resourcemanager.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ResourceServer {

    private final HttpServer mServer;

    /** Serves root on the given port, or on a free one for port 0. */
    public ResourceServer(final File root, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", handler(root));
        mServer.start();
    }

    /** Answers GET with the bytes of the file under root, and 404 for anything missing. */
    public static HttpHandler handler(final File root) {
        return exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        };
    }

    /** The address to hand to ResourceManagerConfig.setServer. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }
}
