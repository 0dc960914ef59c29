/*
 * Each request is handled on the pool's threads by handle, which merges the query and any
 * form-encoded body into one parameter map. A request whose "METHOD /path" is held waits on its
 * latch. Then route builds the JSON answer while holding the server's monitor, and a null answer
 * falls through to serveFile for a file from data/www or a page built from the catalogue. The
 * catalogue, users, bookmarks and config live in this instance's memory and are read and changed
 * under that same monitor, so one request's change is finished before the next route runs. A route
 * is held only when hold was called before handle looks it up, and release wakes the requests
 * waiting on it. JSON answers, HTML files, built pages and error texts all go out with "{{base}}"
 * replaced by url.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the app talks to and that cannot be reached here: the config host
 * (GET /{bundleId}.json), the geolocation host (sypexgeo GET /json/), the app's backend API
 * (/api/..., /parser/site), the other-apps host (.../appList/{id}) and the VK API (/method/...).
 * It also serves the pages, images and videos its data names (data/www, plus pages built from the
 * catalogue for site and article addresses). Every answer is computed from the data files in
 * stubs/server/data and from what the client sent; changes are kept in memory per instance.
 * "{{base}}" in the data stands for this server's own address.
 */
public class StubServer {
    private static final String BASE = "{{base}}";
    private static final Pattern CATEGORY_SUB = Pattern.compile("/api/category/([^/]+)/(feed|vkGroup)");
    private static final Pattern APP_LIST = Pattern.compile(".*/appList/([^/]+)/?");
    private static final Pattern CONFIG = Pattern.compile("/[^/]+\\.json");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String url;
    private final Path www;
    private final boolean log;

    private final JsonObject config;
    private final JsonObject geo;
    private final JsonObject vk;
    private final JsonObject otherApps;
    /** Categories with their sites as the app last changed them; items are kept apart. */
    private final JsonArray categories;
    private final Map<String, JsonArray> itemsBySite = new HashMap<>();
    private final Map<String, JsonObject> sitesById = new HashMap<>();
    private final Map<String, JsonObject> usersByDevice = new LinkedHashMap<>();
    private final Map<String, JsonObject> bookmarks = new LinkedHashMap<>();
    private JsonObject lastUser;
    private int nextId = 1;
    /** Routes ("METHOD /path") whose requests wait, unanswered, until released; and those waiting now. */
    private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
    private final Set<String> waiting = ConcurrentHashMap.newKeySet();

    private StubServer(int port, Path data, boolean log) throws IOException {
        this.www = data.resolve("www").toAbsolutePath().normalize();
        this.log = log;
        config = read(data.resolve("config.json")).getAsJsonObject();
        geo = read(data.resolve("geo.json")).getAsJsonObject();
        vk = read(data.resolve("vk.json")).getAsJsonObject();
        otherApps = read(data.resolve("otherApps.json")).getAsJsonObject();
        categories = read(data.resolve("catalog.json")).getAsJsonObject().getAsJsonArray("categories");
        List<JsonObject> refs = new ArrayList<>();
        for (JsonObject cat : objects(categories)) {
            for (JsonObject site : objects(cat.getAsJsonArray("sites"))) {
                JsonElement items = site.remove("items");
                if (items != null) {
                    itemsBySite.put(str(site, "id"), items.getAsJsonArray());
                }
                if (site.has("title")) {
                    sitesById.put(str(site, "id"), site.deepCopy());
                } else {
                    refs.add(site);
                }
            }
        }
        // A site given by id alone takes the other fields of the site defined with that id.
        for (JsonObject ref : refs) {
            JsonObject def = sitesById.get(str(ref, "id"));
            if (def != null) {
                merge(ref, def, false);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts on a free port of 127.0.0.1, reading the data from stubs/server/data (or -Dstubserver.data). */
    public static StubServer start() throws IOException {
        return new StubServer(0, Paths.get(System.getProperty("stubserver.data", "stubs/server/data")),
                Boolean.getBoolean("stubserver.log"));
    }

    /** The server's address, e.g. http://127.0.0.1:PORT (no trailing slash). */
    public String url() {
        return url;
    }

    /** Changes a value of the config answer (from data/config.json) for the requests that follow, e.g. to turn ads on. */
    public synchronized void setConfig(String name, Number value) {
        config.addProperty(name, value);
    }

    /** Makes the requests to this route (e.g. "DELETE /api/bookmark") wait until {@link #release} of it. */
    public void hold(String route) {
        holds.put(route, new CountDownLatch(1));
    }

    /** Whether a request to this route is waiting. */
    public boolean holding(String route) {
        return waiting.contains(route);
    }

    /** Lets the waiting requests to this route go on; each is answered from the data as it is then. */
    public void release(String route) {
        CountDownLatch hold = holds.remove(route);
        if (hold != null) {
            hold.countDown();
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server alone. Arguments: [port] [data folder]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = Paths.get(args.length > 1 ? args[1] : System.getProperty("stubserver.data", "stubs/server/data"));
        System.out.println("Stub server at " + new StubServer(port, data, true).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                q.putAll(params(body));
            }
            CountDownLatch hold = holds.get(method + " " + path);
            if (hold != null) {
                waiting.add(method + " " + path);
                hold.await();
                waiting.remove(method + " " + path);
            }
            JsonElement answer;
            synchronized (this) {
                answer = route(method, path, q, body);
            }
            if (answer != null) {
                send(ex, 200, "application/json; charset=utf-8", text(gson.toJson(answer)));
            } else {
                code = serveFile(ex, path);
            }
        } catch (Exception e) {
            code = 500;
            send(ex, code, "text/plain; charset=utf-8", text(String.valueOf(e)));
        } finally {
            if (log) {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
            }
            ex.close();
        }
    }

    /** Returns the JSON answer of an API route, or null when the path names no route. */
    private JsonElement route(String method, String path, Map<String, String> q, String body) {
        Matcher m;
        if (path.equals("/json/") || path.equals("/json")) {
            return geo();
        } else if (path.startsWith("/method/")) {
            return vkMethod(path.substring("/method/".length()), q);
        } else if ((m = APP_LIST.matcher(path)).matches()) {
            return otherApps(m.group(1).trim());
        } else if (path.equals("/parser/site")) {
            return feedEnvelope(sitesByRss(q.get("site")), false);
        } else if ((m = CATEGORY_SUB.matcher(path)).matches() && method.equals("GET")) {
            if (m.group(2).equals("vkGroup")) {
                return feedEnvelope(sitesByRss(m.group(1)), false);
            }
            JsonObject cat = category(m.group(1));
            return cat == null ? envelope(null, "unknown category " + m.group(1)) : feedEnvelope(visibleSites(cat), true);
        } else if (CONFIG.matcher(path).matches()) {
            JsonObject c = config.deepCopy();
            c.addProperty("domin", url + "/");
            return c;
        }
        switch (method + " " + path) {
            case "POST /api/user/auth":
                return auth(parse(body).getAsJsonObject());
            case "PUT /api/user/pushToken":
                return pushToken(str(parse(body).getAsJsonObject(), "token"));
            case "GET /api/category":
                return categoriesAnswer();
            case "PUT /api/category/reorder":
                return reorder(parse(body).getAsJsonObject());
            case "POST /api/category/migrateShowcase":
                return migrateShowcase(parse(body).getAsJsonArray());
            case "PUT /api/site":
                return updateSites(parse(body).getAsJsonObject());
            case "GET /api/site/search":
                return search(q.get("query"));
            case "POST /api/bookmark/create":
                JsonObject bookmark = addBookmark(parse(body).getAsJsonObject());
                JsonObject created = envelope(one(bookmark), null);
                created.add("objectId", bookmark.get("id"));
                return created;
            case "POST /api/bookmark/migrate":
                JsonArray added = new JsonArray();
                for (JsonObject b : objects(parse(body).getAsJsonArray())) {
                    added.add(addBookmark(b));
                }
                return envelope(added, null);
            case "GET /api/bookmark":
                JsonArray list = new JsonArray();
                bookmarks.values().stream().sorted(Comparator.comparingInt(b -> num(b, "order", 0))).forEach(list::add);
                return envelope(list, null);
            case "DELETE /api/bookmark":
                JsonArray ids = parse(body).getAsJsonObject().getAsJsonArray("bookmark_ids");
                if (ids == null) {
                    return envelope(null, "bookmark_ids missing");
                }
                JsonArray removed = new JsonArray();
                for (JsonElement id : ids) {
                    JsonObject b = bookmarks.remove(id.getAsString());
                    if (b != null) {
                        removed.add(b);
                    }
                }
                return envelope(removed, null);
            default:
                return null;
        }
    }

    /**
     * Sypex Geo locates the caller by IP address and also returns fields such as ip and region.
     * This answers every caller with the same country and city from geo.json, plus a null error.
     */
    private JsonObject geo() {
        JsonObject g = new JsonObject();
        g.add("country", geo.get("country"));
        g.add("city", geo.get("city"));
        g.add("error", null);
        return g;
    }

    /** Hands out ids for the country named in the request; an unknown country is an error. */
    private JsonObject auth(JsonObject sent) {
        String country = str(sent, "country");
        JsonObject found = null;
        for (JsonObject c : objects(geo.getAsJsonArray("countries"))) {
            if (country != null && str(c, "name").equalsIgnoreCase(country.trim())) {
                found = c;
            }
        }
        if (found == null) {
            return envelope(null, "unknown country " + country);
        }
        String device = String.valueOf(str(sent, "deviceId"));
        JsonObject user = usersByDevice.get(device);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("userId", usersByDevice.size() + 1);
            usersByDevice.put(device, user);
        }
        merge(user, sent, true);
        user.add("countryId", found.get("countryId"));
        user.add("packageId", found.get("packageId"));
        lastUser = user;
        JsonObject r = envelope(new JsonArray(), null);
        r.add("countryId", found.get("countryId"));
        r.add("packageId", found.get("packageId"));
        r.add("userId", user.get("userId"));
        return r;
    }

    private JsonObject pushToken(String token) {
        if (lastUser == null) {
            return envelope(null, "not authorized");
        }
        if (token == null || token.isEmpty()) {
            return envelope(null, "token missing");
        }
        lastUser.addProperty("token", token);
        return envelope(new JsonArray(), null);
    }

    private JsonObject categoriesAnswer() {
        JsonObject showcase = showcase();
        JsonArray out = new JsonArray();
        for (JsonObject cat : objects(categories)) {
            JsonObject c = cat.deepCopy();
            boolean isShowcase = cat == showcase;
            c.addProperty("showcase", isShowcase);
            c.addProperty("isShowcase", isShowcase);
            // false marks a site that has a copy in the showcase, as the app keeps it
            for (JsonObject site : objects(c.getAsJsonArray("sites"))) {
                site.addProperty("onVisibleShowcase", isShowcase || showcase == null
                        || site(showcase, str(site, "id")) == null);
            }
            out.add(c);
        }
        return envelope(out, null);
    }

    private JsonObject reorder(JsonObject body) {
        for (JsonObject sent : objects(body.getAsJsonArray("categories"))) {
            JsonObject cat = category(str(sent, "id"));
            if (cat == null) {
                return envelope(null, "unknown category " + str(sent, "id"));
            }
            if (sent.has("order")) {
                cat.add("order", sent.get("order"));
            }
            if (sent.has("visible")) {
                cat.add("visible", sent.get("visible"));
            }
        }
        return envelope(new JsonArray(), null);
    }

    /** Applies the site changes (action insert, update or delete) sent for one category. */
    private JsonObject updateSites(JsonObject body) {
        JsonObject cat = category(str(body, "id"));
        if (cat == null) {
            return envelope(null, "unknown category " + str(body, "id"));
        }
        JsonArray sent = body.getAsJsonArray("sites");
        if (sent == null && body.has("visible")) {
            cat.add("visible", body.get("visible"));
        }
        JsonArray sites = cat.getAsJsonArray("sites");
        for (JsonObject s : objects(sent)) {
            String id = str(s, "id");
            JsonObject current = site(cat, id);
            if ("delete".equals(str(s, "action"))) {
                if (current != null) {
                    sites.remove(current);
                }
            } else if (current != null) {
                merge(current, s, true);
            } else {
                sites.add(newSite(id, s));
            }
        }
        return envelope(new JsonArray(), null);
    }

    /** Puts the sites of the app's old showcase into the showcase category, after its own sites. */
    private JsonObject migrateShowcase(JsonArray sent) {
        JsonObject showcase = showcase();
        if (showcase == null) {
            return envelope(null, "no showcase category");
        }
        int order = 0;
        for (JsonObject site : objects(showcase.getAsJsonArray("sites"))) {
            order = Math.max(order, num(site, "order", 0));
        }
        for (JsonObject s : objects(sent)) {
            String id = str(s, "id");
            if (id == null || site(showcase, id) == null) {
                JsonObject site = newSite(id != null ? id : "u" + nextId++, s);
                site.addProperty("order", ++order);
                showcase.getAsJsonArray("sites").add(site);
            }
        }
        return envelope(new JsonArray(), null);
    }

    /** A site for a category: the known site with that id, or a new one, with the sent fields over it. */
    private JsonObject newSite(String id, JsonObject sent) {
        JsonObject def = sitesById.get(id);
        JsonObject site = def != null ? def.deepCopy() : new JsonObject();
        merge(site, sent, true);
        site.addProperty("id", id);
        if (!site.has("visible")) {
            site.addProperty("visible", true);
        }
        if (!site.has("mobileUrl") && site.has("url")) {
            site.add("mobileUrl", site.get("url"));
        }
        if (def == null) {
            sitesById.put(id, site.deepCopy());
        }
        return site;
    }

    /** Sites of the catalogue whose name or address contains the query, each site once. */
    private JsonObject search(String query) {
        JsonArray out = new JsonArray();
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<String> seen = new ArrayList<>();
        JsonObject showcase = showcase();
        List<JsonObject> cats = objects(categories);
        cats.sort(Comparator.comparing(c -> c == showcase));
        for (JsonObject cat : cats) {
            for (JsonObject site : objects(cat.getAsJsonArray("sites"))) {
                String id = str(site, "id");
                String text = (str(site, "title") + " " + str(site, "url") + " " + str(site, "mobileUrl"))
                        .replace(BASE, url).toLowerCase(Locale.ROOT);
                if (!needle.isEmpty() && text.contains(needle) && !seen.contains(id)) {
                    seen.add(id);
                    JsonObject r = new JsonObject();
                    r.addProperty("siteId", id);
                    r.add("categoryId", cat.get("id"));
                    r.add("siteName", site.get("title"));
                    r.add("categoryName", cat.get("name"));
                    r.add("siteLogo", site.get("imageUrl"));
                    r.add("isNative", site.get("isNative"));
                    r.add("backgroundColor", site.get("backgroundColor"));
                    r.add("mobileUrl", site.get("mobileUrl"));
                    r.add("siteUrl", site.get("url"));
                    r.add("rss", site.get("rss"));
                    out.add(r);
                }
            }
        }
        return envelope(out, null);
    }

    private JsonObject addBookmark(JsonObject b) {
        if (str(b, "id") == null) {
            b.addProperty("id", "b" + nextId++);
        }
        bookmarks.put(str(b, "id"), b);
        return b;
    }

    private JsonArray otherApps(String appId) {
        for (Map.Entry<String, JsonElement> e : otherApps.entrySet()) {
            if (e.getKey().trim().equals(appId)) {
                return e.getValue().getAsJsonArray();
            }
        }
        return new JsonArray();
    }

    /** VK API: wall.getById (posts=OWNER_POST,...) and users.get (user_ids=...), from the data. */
    private JsonObject vkMethod(String name, Map<String, String> q) {
        JsonArray response = new JsonArray();
        JsonObject r = new JsonObject();
        // The VK API refuses calls that carry no access token and reads the API version from v.
        // This reads neither parameter and answers every call the same way.
        if (name.equals("wall.getById")) {
            for (String post : q.getOrDefault("posts", "").split(",")) {
                String id = post.trim().replaceFirst("^-", "");
                String[] parts = id.split("_");
                JsonObject item = parts.length == 2 ? vkItem(id) : null;
                if (item != null) {
                    // A VK post also carries its date, text and attachments. Each post here has
                    // only id, owner_id, from_id and the comment and like counts.
                    JsonObject p = new JsonObject();
                    p.addProperty("id", Long.parseLong(parts[1]));
                    p.addProperty("owner_id", -Long.parseLong(parts[0]));
                    p.addProperty("from_id", -Long.parseLong(parts[0]));
                    p.add("comments", item.has("comments") ? item.get("comments") : counts("can_post"));
                    p.add("likes", item.has("likes") ? item.get("likes") : counts("can_like"));
                    response.add(p);
                }
            }
        } else if (name.equals("users.get")) {
            // VK answers users.get without user_ids with the user who owns the token. Here a
            // missing user_ids splits into one empty id, which matches no user, so the response
            // list stays empty.
            for (String id : q.getOrDefault("user_ids", "").split(",")) {
                for (JsonObject user : objects(vk.getAsJsonArray("users"))) {
                    String uid = str(user, "id");
                    if (id.trim().equals(uid) || id.trim().equals("id" + uid) || id.trim().equals(str(user, "screen_name"))) {
                        response.add(user);
                    }
                }
            }
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("error_code", 3);
            error.addProperty("error_msg", "Unknown method passed");
            r.add("error", error);
            return r;
        }
        r.add("response", response);
        return r;
    }

    /** The item whose url ends with the post id (OWNER_POST), not preceded by another digit. */
    private JsonObject vkItem(String postId) {
        for (JsonArray items : itemsBySite.values()) {
            for (JsonObject item : objects(items)) {
                String u = str(item, "url");
                if (u != null && u.endsWith(postId) && (u.length() == postId.length()
                        || !Character.isDigit(u.charAt(u.length() - postId.length() - 1)))) {
                    return item;
                }
            }
        }
        return null;
    }

    private static JsonObject counts(String canName) {
        JsonObject c = new JsonObject();
        c.addProperty("count", 0);
        c.addProperty(canName, 0);
        return c;
    }

    /**
     * Feed of the given sites' items, newest first; order counts down so it agrees with the date. An item's
     * ageMinutes counts back from the time of the request, so a feed is as fresh as a live one when it is fetched.
     */
    private JsonObject feedEnvelope(List<JsonObject> sites, boolean hashsum) {
        long nowSeconds = System.currentTimeMillis() / 1000;
        List<JsonObject> feed = new ArrayList<>();
        for (JsonObject site : sites) {
            for (JsonObject item : objects(itemsBySite.get(str(site, "id")))) {
                JsonObject f = item.deepCopy();
                JsonElement age = f.remove("ageMinutes");
                f.remove("likes");
                f.remove("comments");
                f.add("siteId", site.get("id"));
                f.addProperty("publicationDate", nowSeconds - (age == null ? 0 : age.getAsLong()) * 60);
                if (!f.has("adId")) {
                    f.addProperty("adId", -1);
                }
                List<JsonObject> images = objects(f.getAsJsonArray("imageUrls"));
                for (int i = 0; i < images.size(); i++) {
                    if (!images.get(i).has("order")) {
                        images.get(i).addProperty("order", i);
                    }
                    // The backend sends every image's description, "" when there is none: the photo
                    // pager parses it as HTML unchecked.
                    if (!images.get(i).has("description")) {
                        images.get(i).addProperty("description", "");
                    }
                }
                feed.add(f);
            }
        }
        feed.sort(Comparator.comparingLong((JsonObject f) -> f.get("publicationDate").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        for (int i = 0; i < feed.size(); i++) {
            feed.get(i).addProperty("order", feed.size() - i);
            out.add(feed.get(i));
        }
        JsonObject r = envelope(out, null);
        if (hashsum) {
            r.addProperty("hashsum", md5(gson.toJson(out)));
        }
        return r;
    }

    private List<JsonObject> visibleSites(JsonObject cat) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject site : objects(cat.getAsJsonArray("sites"))) {
            if (!site.has("visible") || site.get("visible").getAsBoolean()) {
                out.add(site);
            }
        }
        return out;
    }

    private List<JsonObject> sitesByRss(String rss) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject site : sitesById.values()) {
            if (rss != null && rss.equals(str(site, "rss"))) {
                out.add(site);
            }
        }
        return out;
    }

    private JsonObject category(String id) {
        for (JsonObject cat : objects(categories)) {
            if (str(cat, "id").equals(id)) {
                return cat;
            }
        }
        return null;
    }

    private JsonObject showcase() {
        for (JsonObject cat : objects(categories)) {
            if (cat.has("showcase") && cat.get("showcase").getAsBoolean()) {
                return cat;
            }
        }
        return null;
    }

    private static JsonObject site(JsonObject cat, String id) {
        for (JsonObject site : objects(cat.getAsJsonArray("sites"))) {
            if (id != null && id.equals(str(site, "id"))) {
                return site;
            }
        }
        return null;
    }

    /** Static file from data/www, else a page built for a site's or an item's address, else 404. */
    private int serveFile(HttpExchange ex, String path) throws IOException {
        // The VK post screen turns "/vk.com" into "/m.vk.com" when it opens a post in the browser.
        path = path.replaceFirst("^/m\\.vk\\.com/", "/vk.com/");
        Path f = www.resolve(path.replaceFirst("^/+", "")).normalize();
        if (Files.isDirectory(f)) {
            f = f.resolve("index.html");
        }
        String name = f.getFileName() == null ? "" : f.getFileName().toString();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "html";
        if (f.startsWith(www) && Files.isRegularFile(f)) {
            byte[] bytes = Files.readAllBytes(f);
            if (ext.equals("html")) {
                bytes = text(new String(bytes, StandardCharsets.UTF_8));
            }
            send(ex, 200, contentType(ext), bytes);
            return 200;
        }
        String page;
        synchronized (this) {
            page = page(BASE + path);
        }
        if (page != null) {
            send(ex, 200, "text/html; charset=utf-8", text(page));
            return 200;
        }
        send(ex, 404, "text/plain; charset=utf-8", text("not found: " + path));
        return 404;
    }

    private String page(String address) {
        for (JsonObject site : sitesById.values()) {
            if (address.equals(str(site, "url")) || address.equals(str(site, "mobileUrl"))) {
                StringBuilder list = new StringBuilder();
                for (JsonObject item : objects(itemsBySite.get(str(site, "id")))) {
                    list.append("<li><a href=\"").append(str(item, "url")).append("\">")
                            .append(html(str(item, "title"))).append("</a></li>");
                }
                return htmlPage(str(site, "title"), "<img src=\"" + str(site, "imageUrl") + "\"><ul>" + list + "</ul>");
            }
        }
        for (Map.Entry<String, JsonArray> e : itemsBySite.entrySet()) {
            for (JsonObject item : objects(e.getValue())) {
                if (address.equals(str(item, "url"))) {
                    StringBuilder images = new StringBuilder();
                    for (JsonObject image : objects(item.getAsJsonArray("imageUrls"))) {
                        images.append("<img src=\"").append(str(image, "value")).append("\">");
                    }
                    String title = str(item, "title");
                    return htmlPage(title == null || title.isEmpty() ? str(sitesById.get(e.getKey()), "title") : title,
                            images + "<p>" + str(item, "description") + "</p>");
                }
            }
        }
        return null;
    }

    private static String htmlPage(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>" + body + "</body></html>";
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String contentType(String ext) {
        switch (ext) {
            case "html":
                return "text/html; charset=utf-8";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "jpg":
                return "image/jpeg";
            case "mp4":
                return "video/mp4";
            default:
                return "application/octet-stream";
        }
    }

    private JsonObject envelope(JsonArray objects, String error) {
        JsonObject r = new JsonObject();
        r.addProperty("status", error == null ? "success" : "error");
        r.add("objects", objects);
        r.addProperty("error", error);
        return r;
    }

    private static JsonArray one(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    /** Copies the non-null fields of from into to, except "action"; only missing ones unless override. */
    private static void merge(JsonObject to, JsonObject from, boolean override) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (!e.getKey().equals("action") && !e.getValue().isJsonNull() && (override || !to.has(e.getKey()))) {
                to.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String name, int def) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    private byte[] text(String s) {
        return s.replace(BASE, url).getBytes(StandardCharsets.UTF_8);
    }

    private static JsonElement parse(String body) {
        return JsonParser.parseString(body);
    }

    private static JsonElement read(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                out.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
