// Stand-in for Salesforce's OAuth token endpoint (the login server), for trying the Ant tasks locally.
// Run: java stubs/LoginServer.java PORT CLIENT_ID CLIENT_SECRET REFRESH_TOKEN
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LoginServer {

    public static void main(String[] args) throws IOException {
        Map<String, String> expected = Map.of("grant_type", "refresh_token",
                "client_id", args[1], "client_secret", args[2], "refresh_token", args[3]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/services/oauth2/token", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            boolean granted = exchange.getRequestMethod().equals("POST")
                    && expected.entrySet().stream().allMatch(e -> e.getValue().equals(form.get(e.getKey())));
            if (granted) {
                String token = UUID.randomUUID().toString().replace("-", "");
                System.out.println("issued access_token " + token);
                // This stub's success reply carries only access_token, instance_url and
                // token_type, and points instance_url back at itself, whereas Salesforce's
                // refresh-token grant also returns fields such as id, issued_at and signature,
                // with instance_url naming the org's own instance.
                answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"instance_url\":\"http://127.0.0.1:"
                        + args[0] + "\",\"token_type\":\"Bearer\"}");
            } else {
                answer(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"authentication failure\"}");
            }
        });
        server.start();
        System.out.println("login server stand-in on http://127.0.0.1:" + args[0]);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
