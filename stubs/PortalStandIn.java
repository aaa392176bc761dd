// Stand-in for the sign-in service and billing portal that ActivityClient talks to, which can't
// be had here: a plain local server, JDK only. It serves a sign-in form at /signin, takes the mail
// address and password it was started with, and then serves the page file at /activity to that
// session alone.
//
//     java stubs/PortalStandIn.java <port> <mail> <password> <page file>

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PortalStandIn {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String mail = args[1];
        String password = args[2];
        byte[] page = Files.readAllBytes(Path.of(args[3]));
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        Set<String> sessions = ConcurrentHashMap.newKeySet();

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/signin", exchange -> {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if(exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = new HashMap<String, String>();
                for(String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    form.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length == 2 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
                }
                if(mail.equals(form.get("email")) && password.equals(form.get("password")) && tokens.remove(form.getOrDefault("token", ""))) {
                    String session = UUID.randomUUID().toString();
                    sessions.add(session);
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                    exchange.getResponseHeaders().add("Location", base + "/activity");
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                }
            }
            // A first visit or a failed sign-in: the form again, with a new token.
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, ("<html><body>\n"
                + "<form method=\"post\" action=\"" + base + "/signin\">\n"
                + "<input type=\"hidden\" name=\"token\" value=\"" + token + "\">\n"
                + "<input type=\"email\" name=\"email\" value=\"\">\n"
                + "<input type=\"password\" name=\"password\" value=\"\">\n"
                + "</form>\n</body></html>\n").getBytes(UTF_8));
        });
        server.createContext("/activity", exchange -> {
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            for(String cookie : (cookies == null ? "" : cookies).split(";")) {
                if(cookie.trim().startsWith("session=") && sessions.contains(cookie.trim().substring(8))) {
                    send(exchange, 200, page);
                    return;
                }
            }
            send(exchange, 403, "Forbidden\n".getBytes(UTF_8));
        });
        server.start();
        System.out.println("Portal stand-in: sign in at http://localhost:" + port + "/signin");
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

}
