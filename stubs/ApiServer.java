// Stand-in for the barcode API server, which can't be had here. Run: java stubs/ApiServer.java 8080
// GET /api/barcode answers 400 without a barcode, else the next web page URL for it, as the app
// reads it; other paths are 404. Prints the query and the Authorization header of each request.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println(query + " Authorization: " + exchange.getRequestHeaders().getFirst("Authorization"));
            Map<String, String> params = new HashMap<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    params.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
                }
            }
            String barcode = params.get("barcode");
            int status = 200;
            byte[] body = new byte[0];
            if (!exchange.getRequestURI().getPath().equals("/api/barcode")) {
                status = 404;
            } else if (barcode == null || barcode.isBlank()) {
                status = 400;
            } else {
                String url = "http://127.0.0.1:" + port + "/webview/barcode?code=" + encode(barcode);
                if (params.containsKey("lat") && params.containsKey("lng")) {
                    url += "&lat=" + encode(params.get("lat")) + "&lng=" + encode(params.get("lng"));
                }
                body = ("{\"next_url\": \"" + url + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
