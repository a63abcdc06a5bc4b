// Replacement for the carrier's account site, which can't be had here: the login that BuyPlanActivity
// goes through, over HTTPS on port 443 for the host it names (the app's JVM resolves that host to this
// machine through stubs/hosts). GET /login?l=.. answers a login form whose hidden _token is fresh and
// random, with a session cookie; POST /post_login accepts that token with its cookie and a known
// phone number, and answers the plan page.
//
// Usage: java -cp gson.jar AccountSite.java <api-data.json> <keystore.p12>

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountSite {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Session id to the token its login form carried. */
    private static final Map<String, String> SESSIONS = new HashMap<>();
    private static final Set<String> PHONES = new HashSet<>();

    public static void main(String[] args) throws Exception {
        for (JsonElement account : JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject().getAsJsonArray("accounts")) {
            PHONES.add(account.getAsJsonObject().get("msisdn").getAsString());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/login", AccountSite::login);
        server.createContext("/post_login", AccountSite::postLogin);
        server.start();
        System.out.println("Account site stand-in ready on https://myaccount.carrier.example (port 443)");
    }

    private static void login(HttpExchange exchange) throws IOException {
        String session = randomHex();
        String token = randomHex();
        SESSIONS.put(session, token);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; Secure; HttpOnly");
        answer(exchange, 200, "<form method=\"post\" action=\"/post_login\">"
                + "<input type=\"hidden\" name=\"_token\" value=\"" + token + "\">"
                + "<input name=\"phone\"><button>Sign in</button></form>");
    }

    private static void postLogin(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String session = null;
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("session=")) session = part.trim().substring("session=".length());
            }
        }
        String token = form.get("_token");
        if (session == null || token == null || !token.equals(SESSIONS.get(session)) || !PHONES.contains(form.get("phone"))) {
            answer(exchange, 403, "<p>Your session has expired. Please sign in again.</p>");
            return;
        }
        SESSIONS.remove(session);
        answer(exchange, 200, "<h1>Buy a plan</h1><p>Signed in as " + form.get("phone") + ".</p>");
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
