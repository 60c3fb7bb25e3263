// Stand-in for the web panel. The real panel is a server that commands the TVs and is not rebuilt here:
// this one answers get_stream2.php as MainActivity reads it, takes the panel's own side as typed lines
// on stdin, and serves the placeholder media kept beside it (stream.wav, boot.png).
// Start it from the project's root: java stubs/panel/PanelStub.java [PORT]
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PanelStub {

    private static final Path MEDIA = Path.of("stubs", "panel");

    private final Map<String, String[]> tvs      = new ConcurrentHashMap<>(); // code → {stream, boot_image}
    private final Map<String, String>   commands = new ConcurrentHashMap<>(); // code → command not yet handed over
    /** Every path and query asked of the panel, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PanelStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The panel's side, one typed line: set CODE [STREAM_URL [BOOT_IMAGE_URL]], remove CODE, send CODE COMMAND. */
    public String type(String line) {
        String[] w = line.trim().split("\\s+");
        if (w.length >= 2 && w.length <= 4 && w[0].equals("set")) {
            tvs.put(w[1], new String[] {w.length > 2 ? w[2] : "", w.length > 3 ? w[3] : ""});
        } else if (w.length == 2 && w[0].equals("remove")) {
            tvs.remove(w[1]);
            commands.remove(w[1]);
        } else if (w.length == 3 && w[0].equals("send") && tvs.containsKey(w[1])) {
            commands.put(w[1], w[2]);
        } else {
            return "? set CODE [STREAM_URL [BOOT_IMAGE_URL]] | remove CODE | send CODE play|stop|reload|reset";
        }
        return "ok";
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestURI().toString());
        byte[] body;
        String type;
        Path file = MEDIA.resolve(path.substring(1));
        if (path.equals("/get_stream2.php")) {
            body = answer(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (path.matches("/[\\w-]+\\.(wav|png)") && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            type = path.endsWith(".wav") ? "audio/wav" : "image/png";
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String query) {
        String code = null;
        for (String p : query == null ? new String[0] : query.split("&")) {
            if (p.startsWith("code=")) code = URLDecoder.decode(p.substring(5), StandardCharsets.UTF_8);
        }
        String[] tv = code == null ? null : tvs.get(code);
        if (tv == null) return "{\"status\":\"not_registered\"}";
        String command = commands.remove(code);
        return "{\"status\":\"ok\",\"stream\":" + quote(tv[0]) + ",\"boot_image\":" + quote(tv[1])
                + ",\"command\":" + quote(command == null ? "" : command) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        PanelStub panel = new PanelStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("panel on http://127.0.0.1:" + panel.port() + "/");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) System.out.println(panel.type(line));
        }
    }
}
