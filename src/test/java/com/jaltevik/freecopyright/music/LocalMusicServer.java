package com.jaltevik.freecopyright.music;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Serves the stubs/ audio files on a free localhost port for the tests, with /page.html as an
 * HTML answer and /broken.wav as a file that is no audio.
 */
final class LocalMusicServer implements AutoCloseable {

    private final HttpServer server;

    LocalMusicServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = name.endsWith(".html") ? "<html></html>".getBytes()
                    : name.equals("broken.wav") ? "no audio".getBytes()
                    : Files.readAllBytes(Paths.get("stubs/music", name));
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/x-wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
