/*
 * Stand-in of the maker's API server (the real one is not served here): a small working server on
 * this machine's loopback address, answering the app's API (the table in the shared contracts) from
 * api-data.json and its own in-memory state. Every answer is HTTP 200 JSON, except the plain
 * payment page at pay/<paymentId>.
 */
package fr.belvoto.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ApiServer {
    /** System properties, shared by every class loader (Robolectric sandbox) of the JVM, like the running server. */
    private static final String LATEST_VERSION = "fr.belvoto.apiserver.latestVersion";
    private static final String STARTED = "fr.belvoto.apiserver.started.";

    private static boolean started;
    private static String prefix;
    private static String baseUrl;
    private static JsonObject data;
    private static final Map<String, JsonObject> usersByToken = new HashMap<>();
    private static final Set<String> creditedTokens = new HashSet<>();
    private static final Map<String, String> payments = new HashMap<>();
    private static final Map<String, Map<String, String>> paypalResults = new HashMap<>();
    private static final Map<String, String> registrationIds = new HashMap<>();
    private static final List<Map<String, String>> attributions = new ArrayList<>();
    private static int paymentCount;

    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** Starts the server at the port and path of the app's api_url setting, once per JVM. */
    public static synchronized void start(String apiUrl) {
        if (started) {
            return;
        }
        URI uri = URI.create(apiUrl);
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        prefix = path.endsWith("/") ? path : path + "/";
        baseUrl = uri.getScheme() + "://" + uri.getAuthority() + prefix;
        try (Reader reader = new InputStreamReader(ApiServer.class.getClassLoader()
                .getResourceAsStream("fr/belvoto/apiserver/api-data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement user : data.getAsJsonArray("users")) {
                usersByToken.put(user.getAsJsonObject().get("token").getAsString(), user.getAsJsonObject());
            }
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
            server.createContext(prefix, ApiServer::handle);
            server.start();
            System.setProperty(STARTED + uri.getPort(), "true");
            started = true;
        } catch (BindException e) {
            // Fine when a server started earlier in this JVM (another class loader) serves the port.
            if (System.getProperty(STARTED + uri.getPort()) == null) {
                throw new IllegalStateException("Port " + uri.getPort() + " already used by another program", e);
            }
            started = true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setLatestVersion(String version) {
        System.setProperty(LATEST_VERSION, version);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        long begin = System.nanoTime();
        String path = exchange.getRequestURI().getPath().substring(prefix.length());
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("images/")) {
            // the offers' background images: one plain placeholder picture
            try (java.io.InputStream picture = ApiServer.class.getResourceAsStream("offer.png")) {
                send(exchange, "image/png", picture.readAllBytes());
            }
            return;
        }
        if (path.startsWith("pay/")) {
            send(exchange, "text/html; charset=utf-8", payPage(path.substring(4)));
            return;
        }
        JsonObject api = new JsonObject();
        JsonObject fields = null;
        Refusal refusal = null;
        try {
            fields = answer(path, q);
        } catch (Refusal r) {
            refusal = r;
        }
        api.addProperty("ok", refusal == null ? 1 : 0);
        api.addProperty("at", System.currentTimeMillis() / 1000);
        api.addProperty("exec_duration", String.format(Locale.ROOT, "%.3f", (System.nanoTime() - begin) / 1e9));
        JsonObject body = new JsonObject();
        body.add("api", api);
        if (refusal != null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", refusal.code);
            error.addProperty("msg", refusal.getMessage());
            api.add("error", error);
        } else {
            for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                body.add(field.getKey(), field.getValue());
            }
        }
        send(exchange, "application/json; charset=utf-8", body.toString());
    }

    private static JsonObject answer(String path, Map<String, String> q) {
        JsonObject out = new JsonObject();
        if (q.get("token") != null && !path.equals("update") && !path.equals("chat/resources")) {
            user(q); // a session token that the server doesn't know is refused, except by the launch's first calls
        }
        switch (path) {
            case "products":
                boolean spg = "1".equals(q.get("spg"));
                out.add("products", inSection("products", q.get("section"), spg));
                out.add("offers", inSection("offers", q.get("section"), spg));
                break;
            case "purchases":
                purchase(q, out);
                break;
            case "consents":
                out.add("consent", data.get("consent"));
                break;
            case "update":
                String latest = System.getProperty(LATEST_VERSION, data.has("latestVersion") ? data.get("latestVersion").getAsString() : "1.0");
                boolean canUpdate = compareVersions(latest, q.get("version")) > 0;
                out.addProperty("canUpdate", canUpdate);
                out.addProperty("message", canUpdate ? "Une nouvelle version (" + latest + ") est disponible." : "Votre application est à jour.");
                out.addProperty("url", data.get("marketUrl").getAsString());
                break;
            case "chat/resources":
                out.add("texts", data.get("texts"));
                break;
            case "users/me":
                out.add("user", userJson(user(q)));
                break;
            case "users/registration_id":
                registrationIds.put(q.get("token"), q.get("registrationId"));
                break;
            case "attributions":
                if (q.get("referrer") == null) {
                    throw new Refusal(1002, "Paramètre manquant : referrer.");
                }
                attributions.add(q);
                System.out.println("API stand-in: attribution recorded: referrer=" + q.get("referrer")
                        + " clickTime=" + q.get("clickTime") + " installTime=" + q.get("installTime"));
                break;
            case "purchases/credit_card_mobile":
                if (product(q.get("productId")) == null) {
                    throw new Refusal(2004, "Produit inconnu.");
                }
                String paymentId = "PAY" + (++paymentCount);
                payments.put(paymentId, q.get("productId"));
                out.addProperty("paymentId", paymentId);
                out.addProperty("url", baseUrl + "pay/" + paymentId);
                break;
            case "purchases/braintree":
                throw new Refusal(2005, "Le paiement n'a pas abouti.");
            case "purchases/paypal":
                paypalResults.put(q.get("paymentId"), q);
                break;
            default:
                throw new Refusal(404, "Service inconnu : " + path);
        }
        return out;
    }

    private static void purchase(Map<String, String> q, JsonObject out) {
        JsonObject receipt = null;
        try {
            String json = new String(Base64.getMimeDecoder().decode(q.get("receipt")), StandardCharsets.UTF_8);
            receipt = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            // unreadable: refused below
        }
        JsonObject product = null;
        if (receipt != null) {
            product = product(q.get("productId"));
            product = product != null ? product : product(q.get("storeProductId"));
            product = product != null ? product : product(text(receipt, "productId"));
        }
        if (product == null || text(receipt, "purchaseToken") == null) {
            throw new Refusal(2004, "Reçu invalide ou produit inconnu.");
        }
        if (data.getAsJsonArray("refundedOrders").contains(new JsonPrimitive(String.valueOf(text(receipt, "orderId"))))) {
            throw new Refusal(2006, "Cet achat a été remboursé.");
        }
        if (creditedTokens.contains(text(receipt, "purchaseToken"))) {
            throw new Refusal(2003, "Ce reçu a déjà été crédité.");
        }
        JsonObject user = user(q);
        int credits = product.get("credits").getAsInt();
        creditedTokens.add(text(receipt, "purchaseToken"));
        user.addProperty("credits", user.get("credits").getAsInt() + credits);
        out.add("user", userJson(user));
        out.addProperty("message", "Vos " + credits + " crédits ont été ajoutés.");
    }

    private static JsonObject user(Map<String, String> q) {
        JsonObject user = usersByToken.get(q.get("token"));
        if (user == null) {
            throw new Refusal(1001, "Utilisateur inconnu, veuillez vous reconnecter.");
        }
        return user;
    }

    private static JsonObject userJson(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("token");
        return copy;
    }

    /** The product whose id or store product id is the given one, or null. */
    private static JsonObject product(String id) {
        for (JsonElement element : data.getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject();
            if (id != null && (id.equals(text(product, "id")) || id.equals(text(product, "storeProductId")))) {
                return product;
            }
        }
        return null;
    }

    /** Products or offers of a section (their groupId); the price only for SPG, the store fills it otherwise. */
    private static JsonArray inSection(String kind, String section, boolean spg) {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray(kind)) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if (section == null || section.equals(text(item, "groupId"))) {
                if (!spg) {
                    item.remove("price");
                }
                if (item.has("backgroundImageUrl")) {
                    item.addProperty("backgroundImageUrl", baseUrl + text(item, "backgroundImageUrl"));
                }
                list.add(item);
            }
        }
        return list;
    }

    private static String payPage(String paymentId) {
        JsonObject product = product(payments.get(paymentId));
        String text = product == null ? "<p>Paiement inconnu.</p>"
                : "<p>" + text(product, "title") + " : " + text(product, "price") + " " + text(product, "currencyCode") + "</p>"
                + "<p>Référence du paiement : " + paymentId + "</p>";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Paiement</title></head><body>"
                + "<h1>Paiement par carte</h1>" + text + "</body></html>";
    }

    /** Dotted version numbers compared part by part (missing or non-numeric parts count as 0). */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].trim().replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String text(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        send(exchange, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
