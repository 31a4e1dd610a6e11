// Stand-in for the vendor's server (https://www.vendor.example/app/), which can't be had here. It
// serves, from its data folder, what the app asks for: the model tree built from flat node rows,
// the banner, the update XML and the files under models/. Start it with
//     java stubs/server/stubserver/StubServer.java [port] [data folder]
// and point the app at http://127.0.0.1:<port>/app/ (the system property server.url).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubServer {
    /** Node columns that Model3D holds as numbers; the others are text. */
    private static final Set<String> NUMBERS = Set.of("id", "pid", "bo", "sc", "vp", "ccw", "pfc", "pti", "tt", "pa", "cfc", "cti", "ca");
    private final HttpServer server;
    private final Path data;

    public StubServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        new StubServer(port, data).start();
        System.out.println("stand-in server at http://127.0.0.1:" + port + "/app/ serving " + data.toAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/app/".length());
        Path file = data.resolve(path).normalize();
        if (path.equals("model/models")) {
            send(exchange, 200, models().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("models/") && file.startsWith(data.normalize()) && Files.isRegularFile(file)) {
            byte[] body = Files.readAllBytes(file);
            if (path.endsWith(".json") || path.endsWith(".xml")) {
                // the data names the server's own address as {base}
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/app/";
                body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            }
            send(exchange, 200, body);
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The envelope {code, msg, obj}: the tree of the rows in nodes.tsv, each node's children under
     * "childs" in row order, the roots those whose pid is 0; code 404 when there are no rows.
     */
    private String models() throws IOException {
        Path rows = data.resolve("nodes.tsv");
        if (!Files.isRegularFile(rows)) {
            return "{\"code\":404,\"msg\":\"no models\",\"obj\":null}";
        }
        List<String> lines = Files.readAllLines(rows, StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split("\t");
        Map<String, List<Map<String, String>>> childrenByPid = new LinkedHashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) continue;
            String[] cells = line.split("\t", -1);
            Map<String, String> node = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                node.put(columns[i], i < cells.length ? cells[i] : "");
            }
            childrenByPid.computeIfAbsent(node.get("pid"), k -> new ArrayList<>()).add(node);
        }
        return "{\"code\":200,\"msg\":\"ok\",\"obj\":" + tree("0", childrenByPid) + "}";
    }

    private static String tree(String pid, Map<String, List<Map<String, String>>> childrenByPid) {
        List<String> nodes = new ArrayList<>();
        for (Map<String, String> node : childrenByPid.getOrDefault(pid, List.of())) {
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<String, String> cell : node.entrySet()) {
                String value = cell.getValue();
                if (NUMBERS.contains(cell.getKey())) {
                    value = value.isEmpty() ? "0" : value;
                } else {
                    value = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                }
                json.append('"').append(cell.getKey()).append("\":").append(value).append(',');
            }
            json.append("\"childs\":").append(tree(node.get("id"), childrenByPid)).append('}');
            nodes.add(json.toString());
        }
        return "[" + String.join(",", nodes) + "]";
    }
}
