// Stand-in for the game's web server (http://<directHost>/durak/log.aspx, trace.aspx,
// gallery.aspx, /adv/..., /gallery/NNN.jpg). It records every request and answers from its
// settings file; pictures and sounds are plain placeholders made on the fly.
// Run alone: java stubs/server/standin/WebServer.java [port] [settings file]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;

public final class WebServer {
    /** Every request, oldest first: its path under "path" and its query parameters, decoded. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    public final Properties settings;
    private final HttpServer http;

    private WebServer(HttpServer http, Properties settings) {
        this.http = http;
        this.settings = settings;
    }

    /** Starts on 127.0.0.1 at the port (0 picks a free one). */
    public static WebServer start(int port, Properties settings) throws IOException {
        WebServer server = new WebServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), settings);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The requests to a path with a0 = kind (null for any), oldest first. */
    public List<Map<String, String>> received(String path, String kind) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (received) {
            for (Map<String, String> r : received) {
                if (r.get("path").equals(path) && (kind == null || kind.equals(r.get("a0")))) found.add(r);
            }
        }
        return found;
    }

    private String setting(String key) {
        return settings.getProperty(key, "").replace("{self}", address());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> request = new LinkedHashMap<>();
        request.put("path", path);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) request.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        received.add(request);
        System.out.println("web " + request);
        byte[] reply;
        String type = "text/plain; charset=utf-8";
        if (path.equals("/durak/log.aspx") && "log".equals(request.get("a0"))) {
            reply = text("OK|" + setting("serverHost") + "|" + setting("directHost") + "|" + setting("status") + "|"
                    + setting("upgrade") + "|" + setting("message") + "|" + setting("best"));
        } else if (path.equals("/durak/log.aspx") && "feed".equals(request.get("a0"))) {
            reply = text(setting("feedback"));
        } else if (path.equals("/durak/log.aspx") || path.equals("/durak/trace.aspx")) {
            reply = text("OK");
        } else if (path.equals("/durak/gallery.aspx")) {
            reply = text(setting("gallery"));
        } else if (path.endsWith(".mp3")) {
            reply = silence();
            type = "audio/wav";
        } else if (path.startsWith("/adv/") || path.startsWith("/gallery/")) {
            reply = picture(path);
            type = "image/png";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A plain square in a colour taken from the path, so that pictures tell apart. */
    private static byte[] picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A tenth of a second of silence, 8 kHz mono. */
    private static byte[] silence() {
        int n = 800;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(text("RIFF"));
        le(out, 36 + n, 4);
        out.writeBytes(text("WAVEfmt "));
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.writeBytes(text("data"));
        le(out, n, 4);
        for (int i = 0; i < n; i++) out.write(128);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader in = new FileReader(args.length > 1 ? args[1] : "stubs/server/standin/web.properties", StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        WebServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, settings);
        System.out.println("web server stand-in on " + server.address());
    }
}
