package ch.abacus.lib.net.proxy;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * HTTP server on 127.0.0.1 for the tests.
 */
final class LoopbackServer implements AutoCloseable {

    @Nonnull
    final HttpServer server;
    /** The context of all paths, served by the handler */
    @Nonnull
    final HttpContext context;

    /**
     * @param port the port, 0 for any free one
     */
    LoopbackServer(int port, @Nonnull HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        context = server.createContext("/", handler);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    /** @return the URL of the path on this server */
    @Nonnull
    String url(@Nonnull String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** Answers with the status and the body, none for 204. */
    static void respond(@Nonnull HttpExchange exchange, int status, @Nonnull String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
