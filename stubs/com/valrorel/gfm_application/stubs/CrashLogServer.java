package com.valrorel.gfm_application.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the crash-log server that UploadLogWorker posts to (the address is the string
 * resource upload_log_url): a small HTTP server on 127.0.0.1 that stores each POSTed body as a
 * file in the folder it is given, named after the X-File-Name header.
 */
public class CrashLogServer {

    private final HttpServer server;

    public CrashLogServer(int port, File folder) throws IOException {
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload", exchange -> {
            int code = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                String name = exchange.getRequestHeaders().getFirst("X-File-Name");
                if (name == null || name.contains("/")) {
                    name = "upload_" + System.nanoTime() + ".log";
                }
                try (InputStream body = exchange.getRequestBody()) {
                    Files.write(new File(folder, name).toPath(), body.readAllBytes());
                }
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
