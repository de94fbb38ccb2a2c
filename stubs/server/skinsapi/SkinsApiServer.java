// Stand-in for the skins API server (/project/skinsapi.php), which can't be had here: a small
// working replacement that keeps its own skin records and counters and computes every answer to
// the five act values the app sends from them. JDK only.
// Run: java stubs/server/skinsapi/SkinsApiServer.java PORT   (serves http://127.0.0.1:PORT/)
package skinsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringJoiner;
import java.util.stream.IntStream;

/**
 * handle splits the raw query on & and =, URL-decodes each value, drops pairs with no key, and
 * hands the map to answer, which switches on act. The likes and downloads arrays are seeded from
 * the id in the constructor; the likes and downloads acts raise them, and get_new and
 * get_top_likes_new read them. Every reply is sent with HTTP status 200, and an error shows only
 * in the JSON body: an id that is out of range or not a number gives a response of 404, and an
 * unknown act gives 400.
 */
public class SkinsApiServer {

    /** Ids 0 to 11277, the range the app asks for. */
    public static final int SKINS = 11278;

    private final int[] likes = new int[SKINS];
    private final int[] downloads = new int[SKINS];
    private final Random random = new Random();
    private final HttpServer server;

    public SkinsApiServer(int port) throws IOException {
        for (int id = 0; id < SKINS; id++) {
            likes[id] = id * 7919 % 1000;
            downloads[id] = id * 104729 % 5000;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/project/skinsapi.php", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SkinsApiServer stub = new SkinsApiServer(Integer.parseInt(args[0]));
        System.out.println("Skins API stub on http://127.0.0.1:" + stub.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = answer(query).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> query) {
        int id = number(query.get("id"));
        boolean known = id >= 0 && id < SKINS;
        int limit = Math.max(0, number(query.get("limit")));
        switch (query.getOrDefault("act", "")) {
            case "get_new":
                return known ? record(id) : "{\"response\":\"404\"}";
            case "likes":
                if (!known) return "{\"response\":\"404\"}";
                likes[id]++;
                return "{\"response\":\"200\"}";
            case "downloads":
                if (!known) return "{\"response\":\"404\"}";
                downloads[id]++;
                return "{\"response\":\"200\"}";
            case "get_top_likes_new": {
                StringJoiner list = new StringJoiner(",", "[", "]");
                IntStream.range(0, SKINS).boxed()
                        .sorted((a, b) -> likes[b] != likes[a] ? likes[b] - likes[a] : a - b)
                        .limit(limit)
                        .forEach(top -> list.add("{\"id\":\"" + top + "\"}"));
                return list.toString();
            }
            case "get_skins_for_background": {
                StringJoiner list = new StringJoiner(",", "[", "]");
                for (int i = 0; i < limit; i++) {
                    list.add("{\"image\":\"" + image(random.nextInt(SKINS)) + "\"}");
                }
                return list.toString();
            }
            default:
                return "{\"response\":\"400\"}";
        }
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String record(int id) {
        return "{\"id\":\"" + id + "\",\"likes\":\"" + likes[id] + "\",\"downloads\":\"" + downloads[id]
                + "\",\"views\":\"" + (id * 31 % 9000 + 100) + "\",\"comment\":\"Skin " + id
                + "\",\"author\":\"author" + id % 97 + "\",\"date\":\"" + LocalDate.of(2021, 1, 1).plusDays(id % 1500)
                + "\",\"hash\":\"" + String.format("%08x", id * 0x9E3779B1) + "\",\"image\":\"" + image(id) + "\"}";
    }

    /**
     * A skin made from the id: ids 3n are classic 64x64, 3n+1 slim 64x64, 3n+2 legacy 64x32.
     * Every face of the base layer is painted; even ids also get a hat band.
     */
    public static String image(int id) {
        boolean legacy = id % 3 == 2;
        int arm = id % 3 == 1 ? 3 : 4;
        BufferedImage skin = new BufferedImage(64, legacy ? 32 : 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = skin.createGraphics();
        Color body = Color.getHSBColor(id * 0.618f % 1f, 0.7f, 0.8f);
        Color legs = body.darker();
        paintBox(g, new Color(224, 172, 105), 0, 0, 8, 8, 8);
        paintBox(g, body, 16, 16, 8, 12, 4);
        paintBox(g, body.brighter(), 40, 16, arm, 12, 4);
        paintBox(g, legs, 0, 16, 4, 12, 4);
        if (!legacy) {
            paintBox(g, body.brighter(), 32, 48, arm, 12, 4);
            paintBox(g, legs, 16, 48, 4, 12, 4);
        }
        g.setColor(Color.WHITE);
        g.fillRect(9, 11, 2, 1);
        g.fillRect(13, 11, 2, 1);
        if (id % 2 == 0) {
            g.setColor(legs);
            g.fillRect(32, 8, 32, 2);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(skin, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** Paints the six faces of a box (width w, height h, depth d) laid out from (u, v). */
    private static void paintBox(Graphics2D g, Color color, int u, int v, int w, int h, int d) {
        g.setColor(color);
        g.fillRect(u + d, v, 2 * w, d);
        g.fillRect(u, v + d, 2 * (w + d), h);
    }
}
