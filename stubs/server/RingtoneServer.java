// Stand-in for the ringtone server, which can't be had here: it serves the files of one folder
// over HTTP on this machine, a file's name being its path, with the JDK's HttpServer.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class RingtoneServer {
    private final HttpServer httpServer;

    public RingtoneServer(int port, final File folder) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(1);
                File file = new File(folder, name);
                if (name.contains("/") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream body = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), body);
                    }
                }
                exchange.close();
            }
        });
        httpServer.start();
    }
}
