// Stand-in for the report backend that ReportTask posts to (its default address can't be had here).
// Run: java stubs/ReportServer.java <port> [aesKey]. It listens on 127.0.0.1, undoes Base64+AES
// when it has a key and Base64+gzip when the body is gzip, prints each record of the JSON array with
// the request's headers, and answers {"code":"00000"}; a body it can't decode gets code "40000".
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReportServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String key = args.length > 1 ? args[1] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, key));
        server.start();
        System.out.println("report server on 127.0.0.1:" + port + (key != null ? " with an AES key" : ""));
    }

    private static void handle(HttpExchange exchange, String key) {
        String code = "00000";
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " headers " + exchange.getRequestHeaders().entrySet());
            String json = decode(body, key);
            if (!json.startsWith("[")) {
                throw new IllegalArgumentException("not a JSON array: " + json);
            }
            for (String record : splitRecords(json)) {
                System.out.println("  record " + record);
            }
        } catch (Exception e) {
            System.out.println("  undecodable body: " + e);
            code = "40000";
        }
        try {
            byte[] reply = ("{\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (Exception e) {
            System.out.println("  reply failed: " + e);
        }
        System.out.flush();
    }

    private static String decode(String body, String key) throws Exception {
        String text = body.trim();
        if (key != null && !text.startsWith("[")) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            text = new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        }
        if (!text.startsWith("[")) {
            byte[] raw = Base64.getDecoder().decode(text);
            if (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
                try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                    text = new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return text;
    }

    /** The top-level objects of a JSON array, by bracket depth outside strings. */
    private static java.util.List<String> splitRecords(String json) {
        java.util.List<String> records = new java.util.ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (depth == 1 && c == '{') {
                    start = i;
                }
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
                if (depth == 1 && c == '}') {
                    records.add(json.substring(start, i + 1));
                }
            }
        }
        return records;
    }
}
