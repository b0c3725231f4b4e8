// Stand-in for the profile-lookup service (stubs/), on 127.0.0.1: GET <base><uuid> answers the UUID's
// profile from a profiles file (one `uuid name` a line), its id without dashes as the service gives it, or 404
// for an unknown UUID.
package lookup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ProfileLookupServer {
    /** Starts the server on the port (0 for any free one). */
    public static HttpServer start(Path profiles, int port) throws IOException {
        Map<String, String> names = new HashMap<>();
        for (String line : Files.readAllLines(profiles)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2) {
                names.put(fields[0], fields[1]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String uuid = path.substring(path.lastIndexOf('/') + 1);
            String name = names.get(uuid);
            if (name == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = ("{\"id\": \"" + uuid.replace("-", "") + "\", \"name\": \"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Arguments: the profiles file and the port. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Profile lookup stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
