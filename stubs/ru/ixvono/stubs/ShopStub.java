/*
 * STAND-IN for the shop's servers, for tests and local runs on this machine only: NOT the real
 * shop. It serves, from the small data file stubs/shop-data.json (read afresh on every start,
 * state kept in memory), the endpoints the app calls:
 *  - demo store API (StoreApi, over http, base URL http://127.0.0.1:<httpPort>/): v1/session, v1/me,
 *    v1/me/push-token, v1/products, v1/products/{id}/thumbnail, v1/delivery, v1/orders, v1/banners,
 *    v1/banners/{id}/events, v1/ad-inquiries;
 *  - the https hosts store.example, shop.example, updates.example, calc-stats.example (all on the
 *    https port; the path decides): app/banners.php, banner thumbnails, api/customer/v1/catalog.php,
 *    app/articles.php, app/release.php, app/usage.php.
 * Wire names are snake_case, as the app's Gson (LOWER_CASE_WITH_UNDERSCORES) reads them, except the
 * org.json readers (articles: publishedAt; release: version, changes/notes; usage: batch, opens).
 */
package ru.ixvono.stubs;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public final class ShopStub {
    /** Every request answers 503 while true. */
    public volatile boolean down;
    /** Requests whose path starts with one of these answer 503 (e.g. "/app/release.php", "/v1/orders"). */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Requests whose path starts with one of these are carried out, then answer 503 as if the reply were lost. */
    public final Set<String> replyLost = ConcurrentHashMap.newKeySet();
    /** The release served by app/release.php; change it to test "same" vs "newer" version. */
    public volatile String releaseVersion;
    public volatile List<String> releaseNotes;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern THUMB = Pattern.compile("/v1/products/([^/]+)/thumbnail");
    private static final Pattern EVENTS = Pattern.compile("/v1/banners/([^/]+)/events");
    private static final Pattern RESIZED = Pattern.compile("/upload/resize_cache/ixvono-product/([a-f0-9]{2})/([0-9]+)-([a-f0-9]{16})-240\\.webp");
    private static final Pattern SLUG = Pattern.compile("[a-z0-9-]{1,40}");

    private final JsonObject data;
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, Integer> stock = new HashMap<>();
    private final Map<String, JsonObject> delivery = new LinkedHashMap<>();
    private final Map<String, JsonObject> sections = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> catalog = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Object[]> byRequest = new HashMap<>(); // request_id -> {token, order}
    private final Map<String, JsonObject> inquiries = new LinkedHashMap<>();
    private final Map<String, JsonObject> events = new LinkedHashMap<>();
    private final Set<String> usageBatches = new HashSet<>();
    private final Map<String, Integer> usage = new TreeMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final long started = Instant.now().getEpochSecond();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    private static final class Session {
        String name = "Гость";
        boolean pushConsent;
        String pushToken;
        final List<JsonObject> orders = new ArrayList<>();
    }

    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private record Reply(int code, String type, byte[] body) {}

    private ShopStub(JsonObject data) {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            products.put(p.get("id").getAsString(), p);
            stock.put(p.get("id").getAsString(), p.get("stock").getAsInt());
        }
        for (JsonElement e : data.getAsJsonArray("delivery")) delivery.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("sections")) sections.put(e.getAsJsonObject().get("code").getAsString(), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("catalog")) catalog.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        JsonObject release = data.getAsJsonObject("release");
        releaseVersion = release.get("version").getAsString();
        releaseNotes = strings(release.getAsJsonArray("notes"));
    }

    // ---- start / stop ---------------------------------------------------------------------------

    /** Data from the system property shopstub.data, else stubs/shop-data.json, else ./shop-data.json. */
    public static ShopStub start(int httpPort, int httpsPort, String keystorePath, String keystorePassword) throws IOException {
        String given = System.getProperty("shopstub.data");
        Path path = given != null ? Paths.get(given) : Files.exists(Paths.get("stubs/shop-data.json")) ? Paths.get("stubs/shop-data.json") : Paths.get("shop-data.json");
        return start(path, httpPort, httpsPort, keystorePath, keystorePassword);
    }

    /** Port 0 picks a free port; httpsPort < 0 or a null keystore starts no https listener. */
    public static ShopStub start(Path dataFile, int httpPort, int httpsPort, String keystorePath, String keystorePassword) throws IOException {
        ShopStub stub = new ShopStub(JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject());
        stub.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "shop-stub"); t.setDaemon(true); return t; });
        InetSocketAddress any = new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort);
        if (httpPort >= 0) {
            stub.http = HttpServer.create(any, 0);
            stub.http.createContext("/", stub::exchange);
            stub.http.setExecutor(stub.pool);
            stub.http.start();
        }
        if (httpsPort >= 0 && keystorePath != null) {
            try {
                char[] pw = keystorePassword.toCharArray();
                KeyStore ks = KeyStore.getInstance(new File(keystorePath), pw);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                stub.https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
                stub.https.setHttpsConfigurator(new HttpsConfigurator(tls));
            } catch (GeneralSecurityException e) {
                stub.stop();
                throw new IOException("keystore " + keystorePath + ": " + e, e);
            }
            stub.https.createContext("/", stub::exchange);
            stub.https.setExecutor(stub.pool);
            stub.https.start();
        }
        return stub;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public int httpPort() { return http == null ? -1 : http.getAddress().getPort(); }
    public int httpsPort() { return https == null ? -1 : https.getAddress().getPort(); }
    /** The demo store API's base URL, the value for the build's API_URL. */
    public String apiUrl() { return "http://127.0.0.1:" + httpPort() + "/"; }

    // ---- what tests may inspect or change ---------------------------------------------------------

    public synchronized int stock(String productId) { return stock.getOrDefault(productId, -1); }
    public synchronized int orderCount() { return sessions.values().stream().mapToInt(s -> s.orders.size()).sum(); }
    public synchronized Map<String, Integer> usageTotals() { return new TreeMap<>(usage); }
    public synchronized int usageBatchCount() { return usageBatches.size(); }
    public synchronized List<JsonObject> inquiries() { return new ArrayList<>(inquiries.values()); }
    /** Forgets every issued token, so the app's stored one answers 401. */
    public synchronized void forgetSessions() { sessions.clear(); }
    /** How many requests came for "METHOD /path" (e.g. "POST /v1/orders"). */
    public int hits(String methodAndPath) { return hits.getOrDefault(methodAndPath, 0); }
    public void setRelease(String version, List<String> notes) { releaseVersion = version; releaseNotes = List.copyOf(notes); }

    // ---- dispatch ---------------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (down || failing.stream().anyMatch(path::startsWith)) throw new Fail(503, "service unavailable");
            synchronized (this) { reply = route(ex, method, path, query(ex.getRequestURI().getRawQuery()), body); }
            if (replyLost.stream().anyMatch(path::startsWith)) throw new Fail(503, "reply lost");
        } catch (Fail f) {
            reply = json(f.code, error(f.getMessage()));
        } catch (RuntimeException e) {
            reply = json(500, error(String.valueOf(e)));
        }
        // Counted once the reply is decided, so a test that sees the count sees the outcome too.
        hits.merge(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), 1, Integer::sum);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (reply.code == 204) {
            ex.sendResponseHeaders(204, -1);
        } else {
            ex.sendResponseHeaders(reply.code, reply.body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body) {
        Matcher m;
        switch (path) {
            case "/v1/session": only(method, "POST"); return json(200, session());
            case "/v1/me":
                if (method.equals("GET")) return json(200, profile(auth(ex)));
                only(method, "PUT"); return json(200, saveProfile(auth(ex), object(body)));
            case "/v1/me/push-token": only(method, "PUT"); return json(200, pushToken(auth(ex), object(body)));
            case "/v1/products": only(method, "GET"); return json(200, productPage(q));
            case "/v1/delivery": only(method, "GET"); return json(200, deliveryList());
            case "/v1/orders":
                if (method.equals("GET")) return json(200, orders(auth(ex)));
                only(method, "POST"); return json(200, placeOrder(auth(ex), object(body)));
            case "/v1/banners": only(method, "GET"); return json(200, banners(required(q, "category"), q.get("placement"), q.get("calculator_slug"), true));
            case "/v1/ad-inquiries": only(method, "POST"); return json(200, inquiry(auth(ex), object(body)));
            case "/app/banners.php": only(method, "GET"); return json(200, banners(required(q, "category"), required(q, "placement"), null, false));
            case "/api/customer/v1/catalog.php": only(method, "GET"); return json(200, q.containsKey("product") ? catalogProduct(q.get("product")) : catalogPage(q));
            case "/app/articles.php": only(method, "GET"); return json(200, articles());
            case "/app/release.php": only(method, "GET"); return json(200, release("1".equals(q.get("notes"))));
            case "/app/usage.php": only(method, "POST"); usageBatch(body); return new Reply(204, "text/plain", new byte[0]);
            case "/catalog/image.php": only(method, "GET"); return imageByQuery(q);
            default:
        }
        if ((m = THUMB.matcher(path)).matches()) {
            only(method, "GET");
            String id = m.group(1);
            if (!products.containsKey(id)) throw new Fail(404, "no such product");
            return png(id, 96);
        }
        if ((m = EVENTS.matcher(path)).matches()) { only(method, "POST"); return json(200, bannerEvent(auth(ex), m.group(1), object(body))); }
        if ((m = RESIZED.matcher(path)).matches()) {
            only(method, "GET");
            JsonObject p = catalog.get(Integer.parseInt(m.group(2)));
            if (p == null || !imagePath(p).equals(path)) throw new Fail(404, "no such image");
            return png("catalog-" + p.get("id").getAsString(), 240);
        }
        throw new Fail(404, "not found: " + path);
    }

    // ---- demo store API ---------------------------------------------------------------------------

    private JsonObject session() {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session());
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return o;
    }

    private Session auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Session s = header != null && header.startsWith("Bearer ") ? sessions.get(header.substring(7).trim()) : null;
        if (s == null) throw new Fail(401, "unknown or missing token");
        return s;
    }

    private static JsonObject profile(Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("name", s.name);
        o.addProperty("push_consent", s.pushConsent);
        return o;
    }

    private static JsonObject saveProfile(Session s, JsonObject in) {
        String name = str(in, "name");
        if (name == null || name.isBlank() || name.trim().length() > 80) throw new Fail(422, "name: 1 to 80 characters");
        JsonElement push = in.get("push_consent");
        if (push != null && !push.isJsonNull() && !(push.isJsonPrimitive() && push.getAsJsonPrimitive().isBoolean())) throw new Fail(422, "push_consent: boolean");
        s.name = name.trim();
        s.pushConsent = push != null && !push.isJsonNull() && push.getAsBoolean();
        return profile(s);
    }

    private static JsonObject pushToken(Session s, JsonObject in) {
        String token = str(in, "token");
        if (token == null || token.isBlank() || token.length() > 4096) throw new Fail(422, "token required");
        s.pushToken = token;
        JsonObject o = new JsonObject();
        o.addProperty("registered", true);
        return o;
    }

    private JsonArray productPage(Map<String, String> q) {
        int offset = whole(q.getOrDefault("offset", "0"), "offset");
        if (offset < 0) throw new Fail(400, "offset must not be negative");
        JsonArray page = new JsonArray();
        products.values().stream().skip(offset).limit(100).forEach(p -> {
            JsonObject o = p.deepCopy();
            o.addProperty("stock", stock.get(p.get("id").getAsString()));
            page.add(o);
        });
        return page;
    }

    private JsonArray deliveryList() {
        JsonArray a = new JsonArray();
        delivery.values().forEach(d -> a.add(d.deepCopy()));
        return a;
    }

    private static JsonArray orders(Session s) {
        JsonArray a = new JsonArray();
        for (int i = s.orders.size() - 1; i >= 0; i--) a.add(s.orders.get(i)); // newest first
        return a;
    }

    private JsonObject placeOrder(Session s, JsonObject in) {
        String requestId = str(in, "request_id");
        if (requestId == null || requestId.isBlank() || requestId.length() > 100) throw new Fail(422, "request_id required");
        Object[] seen = byRequest.get(requestId);
        if (seen != null) {
            if (seen[0] != s) throw new Fail(409, "request_id already used by another session");
            return (JsonObject) seen[1]; // the same order again: never placed twice
        }
        JsonElement items = in.get("items");
        if (items == null || !items.isJsonArray() || items.getAsJsonArray().isEmpty()) throw new Fail(422, "no order lines");
        Map<String, Integer> wanted = new LinkedHashMap<>();
        for (JsonElement e : items.getAsJsonArray()) {
            if (!e.isJsonObject()) throw new Fail(422, "bad order line");
            String id = str(e.getAsJsonObject(), "product_id");
            if (id == null || !products.containsKey(id)) throw new Fail(422, "unknown product: " + id);
            int quantity = count(e.getAsJsonObject().get("quantity"));
            if (quantity < 1) throw new Fail(422, "quantity must be at least 1");
            wanted.merge(id, quantity, Integer::sum);
        }
        JsonObject option = delivery.get(String.valueOf(str(in, "delivery_id")));
        if (option == null) throw new Fail(422, "unknown delivery: " + str(in, "delivery_id"));
        for (Map.Entry<String, Integer> w : wanted.entrySet())
            if (w.getValue() > stock.get(w.getKey())) throw new Fail(409, "only " + stock.get(w.getKey()) + " of " + w.getKey() + " in stock");
        long lines = 0;
        JsonArray receipt = new JsonArray();
        for (Map.Entry<String, Integer> w : wanted.entrySet()) {
            JsonObject p = products.get(w.getKey());
            long price = p.get("price_minor").getAsLong();
            lines += price * w.getValue();
            stock.merge(w.getKey(), -w.getValue(), Integer::sum);
            JsonObject line = new JsonObject();
            line.addProperty("product_id", w.getKey());
            line.addProperty("name", p.get("name").getAsString());
            line.addProperty("quantity", w.getValue());
            line.addProperty("price_minor", price);
            receipt.add(line);
        }
        long deliveryPrice = option.get("price_minor").getAsLong();
        JsonObject order = new JsonObject();
        order.addProperty("id", UUID.randomUUID().toString());
        order.addProperty("status", "demo_paid");
        order.addProperty("total_minor", lines + deliveryPrice);
        order.addProperty("delivery_minor", deliveryPrice);
        order.addProperty("delivery_id", option.get("id").getAsString());
        order.addProperty("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        order.add("items", receipt);
        s.orders.add(order);
        byRequest.put(requestId, new Object[] {s, order});
        return order;
    }

    private JsonObject inquiry(Session s, JsonObject in) {
        JsonObject kept = new JsonObject();
        for (String key : List.of("id", "placement", "name", "contact", "message")) {
            String v = str(in, key);
            // The name is optional, as in the app's dialog.
            if (v == null || (v.isBlank() && !key.equals("name")) || v.length() > 4000) throw new Fail(422, key + " required");
            kept.addProperty(key, v.trim());
        }
        inquiries.putIfAbsent(kept.get("id").getAsString(), kept); // a resent inquiry is kept once
        JsonObject o = new JsonObject();
        o.addProperty("id", kept.get("id").getAsString());
        o.addProperty("stored", true);
        return o;
    }

    private JsonObject bannerEvent(Session s, String bannerId, JsonObject in) {
        if (banner(bannerId) == null) throw new Fail(404, "no such banner");
        String id = str(in, "id"), kind = str(in, "kind");
        if (id == null || id.isBlank() || !("view".equals(kind) || "click".equals(kind))) throw new Fail(422, "id and kind (view or click) required");
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("banner_id", bannerId);
        e.addProperty("kind", kind);
        events.putIfAbsent(id, e);
        return e;
    }

    // ---- banners (v1/banners and app/banners.php) -------------------------------------------------

    private JsonObject banner(String id) {
        for (JsonElement e : data.getAsJsonArray("banners")) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private JsonArray banners(String category, String placement, String slug, boolean demo) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject();
            List<String> cats = strings(b.getAsJsonArray("categories")), places = strings(b.getAsJsonArray("placements")), slugs = strings(b.getAsJsonArray("calculator_slugs"));
            if (!category.equals("*") && !cats.contains(category) && !cats.contains("*")) continue;
            if (placement != null && !placement.equals("*") && !places.contains(placement)) continue;
            if (slug != null && !slugs.isEmpty() && !slugs.contains(slug)) continue;
            String image = null;
            if (b.has("image_product") && catalog.containsKey(b.get("image_product").getAsInt())) image = imagePath(catalog.get(b.get("image_product").getAsInt()));
            else if (b.has("image_demo")) image = "/catalog/image.php?w=240&id=" + b.get("image_demo").getAsString();
            JsonObject o = new JsonObject();
            for (String key : List.of("id", "title", "body", "product_id", "catalog_path")) o.add(key, b.has(key) ? b.get(key) : JsonNull.INSTANCE);
            o.addProperty("has_image", image != null || demo);
            o.addProperty("image_url", image);
            out.add(o);
        }
        return out;
    }

    private Reply imageByQuery(Map<String, String> q) {
        int w = whole(required(q, "w"), "w");
        String id = required(q, "id");
        boolean known = products.containsKey(id) || catalog.values().stream().anyMatch(p -> p.get("id").getAsString().equals(id) || p.get("code").getAsString().equals(id));
        if (w < 1 || w > 1000 || !known) throw new Fail(404, "no such image");
        return png(id, Math.min(w, 480));
    }

    // ---- catalog API (api/customer/v1/catalog.php) ------------------------------------------------

    private JsonObject catalogPage(Map<String, String> q) {
        String code = q.getOrDefault("section", "").trim(), text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        int page = whole(q.getOrDefault("page", "1"), "page"), size = data.get("catalog_page_size").getAsInt();
        if (page < 1) throw new Fail(400, "page starts at 1");
        JsonObject section = code.isEmpty() ? null : sections.get(code);
        if (!code.isEmpty() && section == null) throw new Fail(404, "no such section");
        JsonArray subsections = new JsonArray();
        if (text.isEmpty()) for (JsonObject s : sections.values()) if (Objects.equals(parent(s), code.isEmpty() ? null : code)) subsections.add(sectionJson(s));
        List<JsonObject> found = catalog.values().stream()
            .filter(p -> code.isEmpty() || strings(p.getAsJsonArray("sections")).stream().anyMatch(s -> within(s, code)))
            .filter(p -> text.isEmpty() || (p.get("name").getAsString() + " " + p.get("code").getAsString()).toLowerCase(Locale.ROOT).contains(text))
            .toList();
        JsonArray items = new JsonArray();
        found.stream().skip((long) (page - 1) * size).limit(size).forEach(p -> items.add(productJson(p)));
        JsonObject o = new JsonObject();
        o.add("sections", subsections);
        o.add("section", section == null ? JsonNull.INSTANCE : sectionJson(section));
        o.add("products", items);
        o.addProperty("next_page", (long) page * size < found.size() ? Integer.valueOf(page + 1) : null);
        return o;
    }

    private JsonObject catalogProduct(String code) {
        JsonObject p = catalog.values().stream().filter(c -> c.get("code").getAsString().equals(code)).findFirst().orElseThrow(() -> new Fail(404, "no such product"));
        JsonObject o = new JsonObject();
        o.add("product", productJson(p));
        return o;
    }

    private String parent(JsonObject section) {
        JsonElement p = section.get("parent");
        return p == null || p.isJsonNull() ? null : p.getAsString();
    }

    /** True when section code lies in (or is) ancestor. */
    private boolean within(String code, String ancestor) {
        for (String c = code; c != null; c = sections.containsKey(c) ? parent(sections.get(c)) : null) if (c.equals(ancestor)) return true;
        return false;
    }

    private static JsonObject sectionJson(JsonObject s) {
        JsonObject o = new JsonObject();
        o.addProperty("code", s.get("code").getAsString());
        o.addProperty("name", s.get("name").getAsString());
        return o;
    }

    private JsonObject productJson(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.get("id").getAsInt());
        o.addProperty("code", p.get("code").getAsString());
        o.addProperty("name", p.get("name").getAsString());
        JsonElement price = p.get("price"), left = p.get("stock");
        o.addProperty("price_label", price == null || price.isJsonNull() ? null : String.format(Locale.ROOT, "%,d", price.getAsLong()).replace(',', ' ') + " ₽");
        o.addProperty("available", left == null || left.isJsonNull() ? null : left.getAsInt() > 0);
        o.addProperty("image_path", imagePath(p));
        o.addProperty("description", p.has("description") ? p.get("description").getAsString() : null);
        if (p.has("path")) o.add("path", p.get("path"));
        else {
            StringBuilder path = new StringBuilder("/" + p.get("code").getAsString() + "/");
            for (String c = strings(p.getAsJsonArray("sections")).get(0); c != null; c = parent(sections.get(c))) path.insert(0, "/" + c);
            o.addProperty("path", "/catalog" + path);
        }
        return o;
    }

    private static String imagePath(JsonObject p) {
        String h = hex(p.get("code").getAsString());
        return "/upload/resize_cache/ixvono-product/" + h.substring(0, 2) + "/" + p.get("id").getAsInt() + "-" + h.substring(2, 18) + "-240.webp";
    }

    // ---- articles, release, usage -----------------------------------------------------------------

    private JsonArray articles() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject(), o = new JsonObject();
            o.addProperty("slug", a.get("slug").getAsString());
            o.addProperty("title", a.get("title").getAsString());
            o.addProperty("summary", a.has("summary") ? a.get("summary").getAsString() : "");
            o.addProperty("publishedAt", a.has("published_at") ? a.get("published_at").getAsLong() : started - a.get("age_hours").getAsLong() * 3600);
            list.add(o);
        }
        list.sort(Comparator.comparingLong((JsonObject o) -> o.get("publishedAt").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        list.stream().limit(40).forEach(out::add);
        return out;
    }

    /** Adds an article published at the given epoch second (tests: a "new article"). */
    public synchronized void addArticle(String slug, String title, String summary, long publishedAt) {
        JsonObject a = new JsonObject();
        a.addProperty("slug", slug);
        a.addProperty("title", title);
        a.addProperty("summary", summary);
        a.addProperty("published_at", publishedAt);
        data.getAsJsonArray("articles").add(a);
    }

    private JsonObject release(boolean withNotes) {
        JsonObject o = new JsonObject();
        o.addProperty("version", releaseVersion);
        if (withNotes) {
            JsonArray notes = new JsonArray();
            releaseNotes.forEach(notes::add);
            o.add("notes", notes);
            o.add("changes", notes.deepCopy()); // AppNews.kt reads "changes"; AppNews.2.kt's reader names "notes"
        }
        return o;
    }

    private void usageBatch(byte[] body) {
        JsonObject in = object(body);
        String batch = str(in, "batch");
        JsonElement opens = in.get("opens");
        if (batch == null || !batch.matches("[0-9a-fA-F-]{8,64}") || opens == null || !opens.isJsonObject() || opens.getAsJsonObject().isEmpty()) throw new Fail(422, "batch and opens required");
        Map<String, Integer> counts = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : opens.getAsJsonObject().entrySet()) {
            int n = count(e.getValue());
            if (!SLUG.matcher(e.getKey()).matches() || n < 1 || n > 2000) throw new Fail(422, "bad count for " + e.getKey());
            counts.put(e.getKey(), n);
        }
        if (usageBatches.add(batch)) counts.forEach((k, n) -> usage.merge(k, n, Integer::sum)); // a resent batch counts once
    }

    // ---- helpers ----------------------------------------------------------------------------------

    private static void only(String method, String allowed) {
        if (!method.equals(allowed)) throw new Fail(405, "method not allowed");
    }

    private static JsonObject object(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (JsonParseException ignored) {
        }
        throw new Fail(400, "a JSON object is expected");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
    }

    private static int whole(String s, String name) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, name + " must be a whole number");
        }
    }

    /** A whole JSON number, else -1. */
    private static int count(JsonElement e) {
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return -1;
        try {
            return new java.math.BigDecimal(e.getAsString()).intValueExact();
        } catch (ArithmeticException | NumberFormatException x) {
            return -1;
        }
    }

    private static String required(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) throw new Fail(400, key + " required");
        return v;
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) a.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            q.putIfAbsent(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String hex(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x & 255));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** A small generated PNG: a disc in a colour taken from the id on a light ground. */
    private static Reply png(String id, int size) {
        int color = Integer.parseInt(hex(id).substring(0, 6), 16) & 0x7f7f7f;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        double r = size * 0.4, c = (size - 1) / 2.0;
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, Math.hypot(x - c, y - c) <= r ? color : 0xf4efe6);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }

    /** Manual start: ShopStub [httpPort=8080] [httpsPort=8443] [keystore.jks] [password]. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080, httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        ShopStub stub = start(httpPort, httpsPort, args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : "changeit");
        System.out.println("ShopStub (stand-in, not the real shop): API_URL=" + stub.apiUrl() + (stub.httpsPort() > 0 ? ", https on 127.0.0.1:" + stub.httpsPort() : ", no https (no keystore)"));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        Thread.currentThread().join();
    }
}
