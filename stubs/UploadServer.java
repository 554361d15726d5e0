/*
 * Stand-in for the app's photo upload server, which can't be had here; run it on localhost as
 * `java stubs/UploadServer.java PORT DIR`. It takes a multipart/form-data POST, stores each file
 * part in DIR under the file name it came with and answers {"success":true,"fileId":"<stored name>"};
 * a request without a file part gets {"success":false}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        Path dir = Files.createDirectories(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> reply(exchange, store(exchange, dir)));
        server.start();
        System.out.println("UploadServer: http://localhost:" + args[0] + "/ storing into " + dir);
    }

    // stores the file parts, returns the last stored name or null when there was none
    private static String store(HttpExchange exchange, Path dir) throws java.io.IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.contains("boundary=")) return null;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char and back, so file bytes survive the string handling
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String stored = null;
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            Matcher name = FILE_NAME.matcher(part.substring(0, headersEnd));
            if (!name.find()) continue;
            String content = part.substring(headersEnd + 4, part.length() - 2);
            stored = Paths.get(name.group(1)).getFileName().toString();
            Files.write(dir.resolve(stored), content.getBytes(StandardCharsets.ISO_8859_1));
            System.out.println("UploadServer: stored " + stored + " (" + content.length() + " bytes)");
        }
        return stored;
    }

    private static void reply(HttpExchange exchange, String stored) throws java.io.IOException {
        byte[] json = (stored != null ? "{\"success\":true,\"fileId\":\"" + stored + "\"}" : "{\"success\":false}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
