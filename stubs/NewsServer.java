/*
 * Stand-in for the app's news server, which is not to be had: a small working replacement that serves
 * stubs/news.txt and the pictures beside it under /bamservice/index.php/data/. Every answer is computed
 * from the request and that data. Start it from the project's root:
 *   java stubs/NewsServer.java --port 18080 --trial 30 --version 1.0.0 --update-url URL --info TEXT
 * The billing stand-in (extend) always answers unpaid; only test code sets `paid`.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public final class NewsServer {

    public static volatile boolean paid;
    public static final List<String> phones = new ArrayList<>();
    public static final Map<String, Copy> copies = new ConcurrentHashMap<>();
    private static final String DIR = "stubs/";
    private static final String[] MESSAGES = {"", "Hôm nay là ngày dùng thử cuối cùng. Gia hạn để đọc tiếp?",
            "Thời gian dùng thử đã hết. Gia hạn để đọc tiếp.", "Bản sao này bị từ chối."};

    static final class Copy {
        String rid = UUID.randomUUID().toString().substring(0, 8);
        long registered = System.currentTimeMillis();
        String version;
        boolean paid;
    }

    private static Map<String, String> options;
    private static List<String[]> records;

    public static HttpServer start(String... args) throws IOException {
        options = new HashMap<>(Map.of("--port", "18080", "--trial", "30", "--version", "1.0.0", "--update-url", "http://localhost/mnews.jad"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        records = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(DIR + "news.txt"))) {
            if (!line.startsWith("#")) {
                records.add(line.split("\\|"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(options.get("--port"))), 0);
        server.createContext("/bamservice/index.php/data/", NewsServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args);
        System.out.println("news server replacement on port " + options.get("--port"));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/bamservice/index.php/data/".length()).split("/");
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        System.out.println(String.join("/", path) + " " + form);
        byte[] out = answer(path, form);
        exchange.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) {
            exchange.getResponseBody().write(out);
        }
        exchange.close();
    }

    private static byte[] answer(String[] path, Map<String, String> form) throws IOException {
        Copy copy = copies.get(form.getOrDefault("copy_id", ""));
        String rid = form.getOrDefault("rid", form.get("token"));
        switch (path[0]) {
        case "getid":
            String id = "C" + (copies.size() + 1);
            copy = new Copy();
            copy.version = form.getOrDefault("version", "0");
            copies.put(id, copy);
            return xml("config", "<copy_id>" + id + "</copy_id><rid>" + copy.rid + "</rid>" + status(copy, copy.rid));
        case "sendphone":
            boolean valid = copy != null && form.getOrDefault("phone", "").matches("[0-9]{9,15}");
            if (valid) {
                phones.add(form.get("phone"));
            }
            return text(valid ? "1" : "0");
        }
        if (copy == null && !path[0].equals("getimage")) {
            return text("2");
        }
        StringBuilder body = new StringBuilder();
        switch (path[0]) {
        case "getmessage":
            if (newer(options.get("--version"), copy.version)) {
                body.append("<message><type>1</type><value>").append(escape(options.get("--update-url"))).append("</value></message>");
            }
            if (options.containsKey("--info")) {
                body.append("<message><type>2</type><value>").append(escape(options.get("--info"))).append("</value></message>");
            }
            return xml("messages", body.toString());
        case "getcatalog":
            for (String[] r : records) {
                if (r[0].equals("C")) {
                    body.append("<category><id>").append(r[1]).append("</id><title>").append(escape(r[2])).append("</title></category>");
                }
            }
            return xml("catalog", status(copy, rid) + body);
        case "getnews":
            for (String[] r : records) {
                if (r[0].equals("A") && r[2].equals(path[1])) {
                    body.append("<article><id>").append(r[1]).append("</id><title>").append(escape(r[5])).append("</title><summary>")
                            .append(escape(r[6])).append("</summary><date>").append(r[3]).append("</date><images>")
                            .append(r[4].equals("-") ? 0 : 1).append("</images></article>");
                }
            }
            return xml("news", body.toString());
        case "getcontent":
            String[] article = article(path[1]);
            return article == null ? null : xml("article", "<content>" + escape(article[7].replace("\\n", "\n")) + "</content>");
        case "getimage":
            article = article(path[1]);
            return article == null || article[4].equals("-") ? null : picture(article[4], Integer.parseInt(path[3]), Integer.parseInt(path[4]));
        case "extend":
            copy.paid = paid;
            return text(paid ? "1" : "0");
        }
        return null;
    }

    private static String status(Copy copy, String rid) {
        long days = (System.currentTimeMillis() - copy.registered) / 86400000L;
        int trial = Integer.parseInt(options.get("--trial"));
        int status = !copy.rid.equals(rid) ? 3 : copy.paid || days < trial - 1 ? 0 : days < trial ? 1 : 2;
        return "<status>" + status + "</status><limit>" + (status == 0 ? 0 : 3) + "</limit><message>" + MESSAGES[status] + "</message>";
    }

    private static boolean newer(String version, String than) {
        String[] a = version.split("\\.");
        String[] b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static String[] article(String id) {
        return records.stream().filter(r -> r[0].equals("A") && r[1].equals(id)).findFirst().orElse(null);
    }

    private static byte[] picture(String file, int width, int height) throws IOException {
        BufferedImage source = ImageIO.read(new File(DIR + file));
        double scale = Math.min((double) width / source.getWidth(), (double) height / source.getHeight());
        int w = Math.max(1, (int) (source.getWidth() * scale));
        int h = Math.max(1, (int) (source.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        scaled.getGraphics().drawImage(source.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        return png.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] xml(String root, String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">" + body + "</" + root + ">").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
