// Replacement for the carrier's account site, which can't be had here: the login that BuyPlanActivity
// goes through, over HTTPS on port 443 for the host it names (the app's JVM resolves that host to this
// machine through stubs/hosts). GET /login?l=.. answers a login form whose hidden _token is fresh and
// random, with a session cookie; POST /post_login accepts that token with its cookie and a known
// phone number, and answers the plan page. It speaks HTTP/1.1 itself, one request per connection,
// since the JDK's HTTP server would rename the Set-Cookie header that the app looks up by name.
//
// Usage: java -cp gson.jar AccountSite.java <api-data.json> <keystore.p12>

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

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

        SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Account site stand-in ready on https://myaccount.carrier.example (port 443)");
        while (true) {
            try (Socket socket = server.accept()) {
                handle(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                System.out.println("Connection failed: " + e);
            }
        }
    }

    private static void handle(InputStream in, OutputStream out) throws IOException {
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            String[] header = line.split(":", 2);
            headers.put(header[0].trim().toLowerCase(Locale.ROOT), header.length > 1 ? header[1].trim() : "");
        }
        String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
        String path = requestLine[1].split("\\?")[0];

        if (requestLine[0].equals("GET") && path.equals("/login")) {
            String session = randomHex();
            String token = randomHex();
            SESSIONS.put(session, token);
            answer(out, "200 OK", "Set-Cookie: session=" + session + "; Path=/; Secure; HttpOnly\r\n",
                    "<form method=\"post\" action=\"/post_login\">"
                    + "<input type=\"hidden\" name=\"_token\" value=\"" + token + "\">"
                    + "<input name=\"phone\"><button>Sign in</button></form>");
        } else if (requestLine[0].equals("POST") && path.equals("/post_login")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] parts = pair.split("=", 2);
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String session = null;
            for (String cookie : headers.getOrDefault("cookie", "").split(";")) {
                if (cookie.trim().startsWith("session=")) session = cookie.trim().substring("session=".length());
            }
            String token = form.get("_token");
            if (session == null || token == null || !token.equals(SESSIONS.get(session)) || !PHONES.contains(form.get("phone"))) {
                answer(out, "403 Forbidden", "", "<p>Your session has expired. Please sign in again.</p>");
                return;
            }
            SESSIONS.remove(session);
            answer(out, "200 OK", "", "<h1>Buy a plan</h1><p>Signed in as " + form.get("phone") + ".</p>");
        } else {
            answer(out, "404 Not Found", "", "<p>Not found.</p>");
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void answer(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] bytes = ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }
}
