/*
 * Serves fixed HTTP responses on a loopback port that the system picks, so tests can run downloads
 * and HEAD requests with no outside network. The constructor binds and starts the server at once.
 * url builds addresses from the port actually bound, and close stops the server with no grace
 * period. Requests run through handle on a cached thread pool, so the slow path does not hold up
 * other requests.
 */
package com.mitetro.murottal30juz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * The tests' own track host on a free loopback port: /track*.wav answers TRACK as audio/wav,
 * /slow.wav sends twenty kilobytes in a second, /page.html answers text/html and any other path
 * 404.
 */
final class AudioServer implements AutoCloseable {

    static final byte[] TRACK = new byte[3000];

    static {
        for (int i = 0; i < TRACK.length; i++) {
            // The bytes count up and wrap: index 255 holds -1 as a byte and index 256 holds 0
            // again, a known pattern for tests to compare.
            TRACK[i] = (byte) i;
        }
    }

    private final HttpServer server;

    AudioServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/page.html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // The length passed must match the bytes written: six, for the six-character body.
                exchange.sendResponseHeaders(200, 6);
                out.write("<html>".getBytes("UTF-8"));
            } else if (path.equals("/slow.wav")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, 20 * 1024);
                for (int i = 0; i < 20; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    // Twenty 1 KB writes, 50 ms apart, stretch the body over about a second.
                    Thread.sleep(50);
                }
            } else if (path.startsWith("/track") && path.endsWith(".wav")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                // A HEAD request gets -1, meaning no body is sent; a GET gets TRACK's full length.
                exchange.sendResponseHeaders(200, head ? -1 : TRACK.length);
                if (!head) {
                    out.write(TRACK);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, as a cancelled download does.
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
