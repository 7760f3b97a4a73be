// Stand-in for the mod's backend: an HTTP server on loopback serving the files of a folder at the
// backend's addresses. HEAD or GET / answers 200 (reachability); GET /api/capes/applied/<name>.png
// and /api/capes/null.png serve the file at that path in the folder; GET
// /api/skins/get-skins.php?uuid=<uuid> serves api/skins/<uuid>.png. 404 for what the folder lacks.
// Usage: BackendServer <port> <folder>
package backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public final class BackendServer {

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            Path file = folder.resolve(path.substring(1));
            if (query != null && query.startsWith("uuid=")) {
                file = file.resolveSibling(query.substring("uuid=".length()) + ".png");
            }
            byte[] body = path.equals("/") ? new byte[0] : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            boolean head = exchange.getRequestMethod().equals("HEAD");
            System.out.println("[Backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (body == null ? 404 : 200));

            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, head || body.length == 0 ? -1 : body.length);
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("[Backend] stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + Path.of(args[1]).toAbsolutePath());
    }

    private BackendServer() {}
}
