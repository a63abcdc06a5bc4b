// Replacement for the carrier's JSON API, which can't be had here: one POST of a request object's
// JSON per call on http://localhost:18080/api, answered with the matching response object's fields.
// Its state starts from stubs/api-data.json and changes as requests come; it writes the login codes
// it sends to <run>/sms-outbox.txt (its stand-in for the text message) and each action logged to it
// (logAction requests, and the action each balance request carries) to <run>/actions.log.
//
// Usage: java -cp gson.jar ApiServer.java <api-data.json> <run folder>

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ApiServer {
    private static final int PORT = 18080;

    private final JsonObject _data;
    private final Path _run;
    private final SecureRandom _random = new SecureRandom();
    private final Map<String, JsonObject> _accounts = new HashMap<>();
    private final Map<String, JsonObject> _otherVendors = new HashMap<>();
    private final Map<String, JsonObject> _components = new HashMap<>();
    private final Map<String, JsonObject> _notices = new HashMap<>();
    private final Map<String, JsonObject> _promoCodes = new HashMap<>();
    /** Per number: the last code sent, the codes it logged in with, promo codes used, notices dismissed. */
    private final Map<String, String> _codesSent = new HashMap<>();
    private final Map<String, Set<String>> _codesLoggedIn = new HashMap<>();
    private final Map<String, Set<String>> _promoCodesUsed = new HashMap<>();
    private final Map<String, Set<String>> _noticesDismissed = new HashMap<>();

    public static void main(String[] args) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        ApiServer api = new ApiServer(data, Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api", exchange -> {
            JsonObject reply;
            try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                reply = api.handle(JsonParser.parseReader(body).getAsJsonObject());
            } catch (RuntimeException e) {
                reply = error(new JsonObject(), "1000", "Malformed request: " + e.getMessage());
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("API stand-in ready on http://localhost:" + PORT + "/api");
    }

    ApiServer(JsonObject data, Path run) {
        _data = data;
        _run = run;
        index(data, "accounts", "msisdn", _accounts);
        index(data, "other_vendors", "msisdn", _otherVendors);
        index(data, "components", "component_id", _components);
        index(data, "notices", "notice_id", _notices);
        index(data, "promo_codes", "code", _promoCodes);
    }

    private static void index(JsonObject data, String list, String key, Map<String, JsonObject> map) {
        for (JsonElement item : data.getAsJsonArray(list)) {
            map.put(item.getAsJsonObject().get(key).getAsString(), item.getAsJsonObject());
        }
    }

    JsonObject handle(JsonObject request) throws IOException {
        String type = text(request, "request_type");
        String msisdn = text(request, "msisdn");
        JsonObject reply = new JsonObject();
        reply.addProperty("response_type", type);
        reply.addProperty("transaction_id", text(request, "transaction_id"));

        for (String credential : new String[] {"api_username", "api_password", "api_token"}) {
            if (!_data.get(credential).getAsString().equals(text(request, credential))) {
                return error(reply, "1001", "Invalid API credentials.");
            }
        }
        JsonObject account = _accounts.get(msisdn);
        String minimum = account != null && account.has("min_apk_version") ? text(account, "min_apk_version") : text(_data, "min_apk_version");
        if (compareVersions(text(request, "apk_version"), minimum) < 0) {
            reply.addProperty("apk_deep_link", text(_data, "apk_deep_link"));
            return error(reply, "4000", "This version of the app is outdated.");
        }

        switch (type) {
            case "sendLoginCode":
                return sendLoginCode(reply, msisdn, account);
            case "login":
                return login(reply, msisdn, account, text(request, "login_code"));
            // Sent by the app's background components, which hold no login code: the device report
            // goes out before anyone logs in.
            case "logAction":
                logAction(request);
                return success(reply);
            case "updateTokenFCM":
                if (account == null) return error(reply, "1002", "Unknown number.");
                account.addProperty("fcm_token", text(request, "fcm_token"));
                return success(reply);
        }

        if (account == null || !_codesLoggedIn.getOrDefault(msisdn, Set.of()).contains(text(request, "login_code"))) {
            return error(reply, "3000", "Please log in again.");
        }
        switch (type) {
            case "getBalances":
                // The balance request carries the action that asked for it, with the last fix.
                JsonObject action = request.getAsJsonObject("action");
                if (action != null) {
                    action.addProperty("msisdn", msisdn);
                    logAction(action);
                }
                return getBalances(reply, account);
            case "promoCode":
                return promoCode(reply, msisdn, account, text(request, "promo_code"));
            case "verifyEmail":
                String email = text(request, "email");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return error(reply, "6000", "Please enter a valid email address.");
                }
                account.addProperty("email", email);
                account.addProperty("email_verified", true);
                return success(reply);
            case "getNotice":
                return getNotice(reply, msisdn, account);
            case "noticeDisplay":
                _noticesDismissed.computeIfAbsent(msisdn, k -> new HashSet<>()).add(text(request, "notice_id"));
                return success(reply);
            case "logCustomerInteraction":
                account.addProperty("days_since_last_activity", 0);
                return success(reply);
            case "getCashLocationsLatLng":
                return getCashLocations(reply, text(request, "latitude"), text(request, "longitude"));
            case "getPayslipUrl":
                reply.addProperty("payslip_url", text(account, "payslip_url"));
                return success(reply);
            case "getFAQs":
                String lang = "es".equals(text(request, "lang")) ? "es" : "en";
                reply.add("faqs", _data.getAsJsonObject("faqs").get(lang));
                return success(reply);
            default:
                return error(reply, "1000", "Unknown request type " + type + ".");
        }
    }

    private JsonObject sendLoginCode(JsonObject reply, String msisdn, JsonObject account) throws IOException {
        JsonObject vendor = _otherVendors.get(msisdn);
        if (vendor != null) {
            for (String field : new String[] {"campaign_copy", "campaign_button", "campaign_copy_spanish", "campaign_button_spanish", "campaign_offer_url"}) {
                reply.add(field, vendor.get(field));
            }
            return error(reply, "3000", "This number is with another carrier.");
        }
        if (account == null) {
            return error(reply, "1002", "This number is not a customer of ours.");
        }
        String code = String.format("%06d", _random.nextInt(1000000));
        _codesSent.put(msisdn, code);
        append("sms-outbox.txt", msisdn + " " + code);
        return success(reply);
    }

    private JsonObject login(JsonObject reply, String msisdn, JsonObject account, String code) {
        if (account == null || code == null || !code.equals(_codesSent.get(msisdn))) {
            return error(reply, "2000", "The code you entered is not valid.");
        }
        _codesSent.remove(msisdn);
        _codesLoggedIn.computeIfAbsent(msisdn, k -> new HashSet<>()).add(code);
        reply.addProperty("msisdn", msisdn);
        reply.addProperty("mvno_id", _data.get("mvno_id").getAsInt());
        reply.addProperty("lifeline_status", lifelineStatus(account));
        return success(reply);
    }

    private JsonObject getBalances(JsonObject reply, JsonObject account) {
        reply.addProperty("firstName", text(account, "first_name"));
        reply.addProperty("lastName", text(account, "last_name"));
        reply.addProperty("lifeline_status", lifelineStatus(account));
        reply.addProperty("email_verified_y_n", account.get("email_verified").getAsBoolean() ? "Y" : "N");
        reply.addProperty("days_since_last_activity", account.get("days_since_last_activity").getAsInt());
        reply.addProperty("apk_deep_link", text(_data, "apk_deep_link"));

        JsonObject total = new JsonObject();
        JsonArray plans = new JsonArray();
        String maxValidTo = null;
        for (String kind : new String[] {"TALK", "TEXT", "DATA"}) {
            String key = kind.toLowerCase(Locale.ROOT);
            long left = 0;
            long allotment = 0;
            boolean unlimited = false;
            for (JsonElement element : account.getAsJsonArray("plans")) {
                JsonObject plan = element.getAsJsonObject();
                if ("UNLTD".equals(text(plan, key + "_allotment"))) {
                    unlimited = true;
                } else {
                    left += plan.get(key).getAsLong();
                    allotment += plan.get(key + "_allotment").getAsLong();
                }
            }
            total.addProperty(kind, unlimited ? "UNLTD" : String.valueOf(left));
            total.addProperty(kind + "_ALLOTMENT", unlimited ? "UNLTD" : String.valueOf(allotment));
        }
        for (JsonElement element : account.getAsJsonArray("plans")) {
            JsonObject plan = element.getAsJsonObject();
            String validTo = text(plan, "valid_to");
            if (maxValidTo == null || validTo.compareTo(maxValidTo) > 0) {
                maxValidTo = validTo;
            }
            JsonObject balance = new JsonObject();
            balance.addProperty("VALIDTO", validTo);
            balance.addProperty("VALIDTO_DESC", "Expires");
            balance.addProperty("VALIDTO_DESC_SPANISH", "Vence");
            JsonArray balances = new JsonArray();
            balances.add(balance);
            JsonObject planBalance = new JsonObject();
            planBalance.addProperty("PLANCODE", text(plan, "code"));
            planBalance.addProperty("TARIFFNAME", text(plan, "name"));
            planBalance.add("BALANCES", balances);
            plans.add(planBalance);
        }
        // An account without plans has no expiry, which the API writes as a zero date.
        total.addProperty("MAX_VALIDTO", maxValidTo != null ? maxValidTo : "0000-00-00 00:00:00");
        JsonObject balances = new JsonObject();
        balances.add("TOTALBALANCE", total);
        balances.add("PLANBALANCES", plans);
        reply.add("balances", balances);

        JsonArray components = new JsonArray();
        for (JsonElement id : account.getAsJsonArray("components")) {
            components.add(_components.get(id.getAsString()));
        }
        reply.add("components", components);
        return success(reply);
    }

    /**
     * A known code adds its talk, text and data to the account's first plan, once per account.
     */
    private JsonObject promoCode(JsonObject reply, String msisdn, JsonObject account, String code) {
        JsonObject promo = code != null ? _promoCodes.get(code.trim().toUpperCase(Locale.ROOT)) : null;
        if (promo == null) {
            return error(reply, "5000", "That promo code is not valid.");
        }
        if (!_promoCodesUsed.computeIfAbsent(msisdn, k -> new HashSet<>()).add(text(promo, "code"))) {
            return error(reply, "5001", "You have already used this promo code.");
        }
        JsonObject plan = account.getAsJsonArray("plans").get(0).getAsJsonObject();
        for (String key : new String[] {"talk", "text", "data"}) {
            if (!"UNLTD".equals(text(plan, key + "_allotment"))) {
                long amount = promo.get(key).getAsLong();
                plan.addProperty(key, plan.get(key).getAsLong() + amount);
                plan.addProperty(key + "_allotment", plan.get(key + "_allotment").getAsLong() + amount);
            }
        }
        reply.addProperty("message", text(promo, "message"));
        reply.addProperty("effect", text(promo, "effect"));
        return success(reply);
    }

    private JsonObject getNotice(JsonObject reply, String msisdn, JsonObject account) {
        Set<String> dismissed = _noticesDismissed.getOrDefault(msisdn, Set.of());
        for (JsonElement id : account.getAsJsonArray("notices")) {
            if (!dismissed.contains(id.getAsString())) {
                reply.add("notice", _notices.get(id.getAsString()));
                break;
            }
        }
        return success(reply);
    }

    /**
     * The locations nearest the given point by great-circle distance, nearest first, in miles; none
     * farther than cash_locations_within_miles.
     */
    private JsonObject getCashLocations(JsonObject reply, String latitude, String longitude) {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(latitude);
            lng = Double.parseDouble(longitude);
        } catch (NullPointerException | NumberFormatException e) {
            return error(reply, "7000", "A location is needed to find cash locations.");
        }
        List<JsonObject> locations = new ArrayList<>();
        for (JsonElement element : _data.getAsJsonArray("cash_locations")) {
            JsonObject location = element.getAsJsonObject().deepCopy();
            double miles = miles(lat, lng, Double.parseDouble(text(location, "latitude")), Double.parseDouble(text(location, "longitude")));
            location.addProperty("distance", String.format(Locale.ROOT, "%.1f", miles));
            location.addProperty("miles", miles);
            if (miles <= _data.get("cash_locations_within_miles").getAsDouble()) locations.add(location);
        }
        locations.sort(Comparator.comparingDouble(location -> location.get("miles").getAsDouble()));
        JsonArray nearest = new JsonArray();
        for (JsonObject location : locations.subList(0, Math.min(locations.size(), _data.get("max_cash_locations").getAsInt()))) {
            location.remove("miles");
            nearest.add(location);
        }
        reply.add("cash_locations", nearest);
        return success(reply);
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    private static String lifelineStatus(JsonObject account) {
        return account.get("lifeline").getAsBoolean() ? "Y" : "N";
    }

    /**
     * Compares dotted version numbers part by part; a missing version counts as the oldest.
     */
    static int compareVersions(String version, String minimum) {
        if (version == null) return -1;
        String[] a = version.split("\\.");
        String[] b = minimum.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int difference = (i < a.length ? Integer.parseInt(a[i]) : 0) - (i < b.length ? Integer.parseInt(b[i]) : 0);
            if (difference != 0) return difference;
        }
        return 0;
    }

    private void logAction(JsonObject action) throws IOException {
        JsonObject logged = action.deepCopy();
        for (String secret : new String[] {"api_username", "api_password", "api_token", "login_code"}) {
            logged.remove(secret);
        }
        append("actions.log", logged.toString());
    }

    private void append(String file, String line) throws IOException {
        try (FileWriter writer = new FileWriter(_run.resolve(file).toFile(), StandardCharsets.UTF_8, true)) {
            writer.write(line + "\n");
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject success(JsonObject reply) {
        reply.addProperty("status", "success");
        reply.addProperty("error_code", "0");
        return reply;
    }

    private static JsonObject error(JsonObject reply, String code, String message) {
        reply.addProperty("status", "error");
        reply.addProperty("error_code", code);
        reply.addProperty("error_message", message);
        return reply;
    }
}
