// Stand-in for the game's server (not rebuilt here), JDK only: serves the plain files of a data folder
// (config, packs, levels, one level by id) and takes the app's posts (results, unlocks, boosters, log lines),
// recording them in memory and printing one line for each. A fast-round result (level 9999) raises the world
// highscore that the config then serves.
// Run alone: java stubs/server/GameServer.java [port] [data folder]   (defaults 8080 and stubs/server/data)
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    private final Path mData;
    private final HttpServer mServer;
    private long mWorldHighscore = -1;
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

    public GameServer(int port, Path data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public int start() {
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized long getWorldHighscore() {
        return mWorldHighscore;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                record(path.substring(1), parseForm(body));
                reply(exchange, 200, "{\"ok\":true}");
            } else if (path.matches("/(config|packs|levels)")) {
                reply(exchange, 200, serve(path.substring(1) + ".json"));
            } else if (path.matches("/level/\\d+")) {
                reply(exchange, 200, serve("level/" + path.substring(7) + ".json"));
            } else {
                reply(exchange, 404, "{}");
            }
        } catch (IOException e) {
            reply(exchange, 404, "{}");
        }
    }

    private synchronized String serve(String file) throws IOException {
        String text = Files.readString(mData.resolve(file));
        if (file.equals("config.json") && mWorldHighscore >= 0) {
            text = text.replaceFirst("\"worldhighscore\"\\s*:\\s*\\d+", "\"worldhighscore\": " + mWorldHighscore);
        }
        return text;
    }

    private synchronized void record(String kind, Map<String, String> form) throws IOException {
        String line = kind + " " + form;
        posts.add(line);
        System.out.println("GameServer: " + line);
        if (kind.equals("result") && "9999".equals(form.get("levelnr"))) {
            if (mWorldHighscore < 0) {
                String config = Files.readString(mData.resolve("config.json"));
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"worldhighscore\"\\s*:\\s*(\\d+)").matcher(config);
                mWorldHighscore = m.find() ? Long.parseLong(m.group(1)) : 0;
            }
            mWorldHighscore = Math.max(mWorldHighscore, Long.parseLong(form.get("score")));
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        new GameServer(port, data).start();
        System.out.println("GameServer: serving " + data + " on 127.0.0.1:" + port);
    }
}
