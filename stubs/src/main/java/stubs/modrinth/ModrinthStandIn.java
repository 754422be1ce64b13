// Stand-in for Modrinth's API, which can't be reached from here: an HTTP server on 127.0.0.1 that
// answers GET /v2/project/{project}/members and GET /v2/project/{project}/version with the files
// {folder}/{project}/members.json and {folder}/{project}/version.json as they are, and 404 for a
// project, file or path that it doesn't hold.
package stubs.modrinth;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModrinthStandIn {

    private static final Pattern PATH = Pattern.compile("/v2/project/([\\w-]+)/(members|version)");

    private ModrinthStandIn() {
    }

    /** Serves the folder on the port, or on a free one for port 0; the server tells which. */
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
            Path file = matcher.matches()
                    ? folder.resolve(matcher.group(1)).resolve(matcher.group(2) + ".json")
                    : null;
            if (!exchange.getRequestMethod().equals("GET") || file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** java -cp <stand-in jar> stubs.modrinth.ModrinthStandIn FOLDER PORT */
    public static void main(String[] args) throws IOException {
        int port = start(Path.of(args[0]), Integer.parseInt(args[1])).getAddress().getPort();
        System.out.println("Modrinth stand-in on http://127.0.0.1:" + port + "/v2/ serving " + args[0]);
    }
}
