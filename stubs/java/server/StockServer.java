/*
 * Stand-in for the IDinStock REST server, which cannot be had here. A small HTTP server on
 * 127.0.0.1 that keeps its data in memory, seeded at start from a JSON data file (by default
 * stubs/server-data.json), and computes every answer from the requests and that data: sessions,
 * identification of scanned codes, stock moves, containers, tags, orders and delivery notes, in
 * the shapes the app's code reads.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory REST server for the app. {@link #getData()} is the live model: the tables companies,
 * sites, zones, users, sizes, products, productSizes, identifiers, items, orders, unloads,
 * deliveryNotes, loads, inventories and tokens, each a JSON array of rows with an integer "id".
 */
public class StockServer implements HttpHandler {

    private static final int DEFAULT_PORT = 8088;
    private static final String DEFAULT_DATA = "stubs/server-data.json";
    /** Query parameters that steer a listing rather than filter on a field. */
    private static final Set<String> CONTROL_PARAMS = new HashSet<>(Arrays.asList(
            "order", "sort_key", "limit", "offset", "includeRecords", "uncompleted"));

    private static boolean sVerbose;

    private final HttpServer mServer;
    private final JSONObject mData;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Integer> mLastIds = new HashMap<>();

    /** An answer other than 2xx, sent as {statusCode, error, message}. */
    private static class ApiException extends Exception {
        final int mStatus;

        ApiException(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    /** Turns one row into its JSON answer. */
    private interface Render {
        Object render(JSONObject row) throws JSONException;
    }

    private StockServer(HttpServer server, JSONObject data) {
        mServer = server;
        mData = data;
    }

    /**
     * Starts a server on 127.0.0.1.
     * @param port the port, 0 for any free one
     * @param dataPath the JSON data file that seeds the model, null for the default
     */
    public static StockServer start(int port, String dataPath) throws IOException {
        String path = dataPath != null ? dataPath : System.getProperty("server.data", DEFAULT_DATA);
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad data file " + path + ": " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StockServer server = new StockServer(http, data);
        http.createContext("/", server);
        http.start();
        return server;
    }

    /** The port the server listens on. */
    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Stops the server at once. */
    public void stop() {
        mServer.stop(0);
    }

    /** The live in-memory model (see the class comment). */
    public synchronized JSONObject getData() {
        return mData;
    }

    /** The live item row that owns a tag code, or null. */
    public synchronized JSONObject findItem(String code) {
        JSONObject identifier = identifier(code);
        return identifier == null ? null : find("items", identifier.opt("itemId"));
    }

    /** Starts a server: arguments or system properties server.port and server.data. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("server.port", "" + DEFAULT_PORT));
        String data = args.length > 1 ? args[1] : System.getProperty("server.data", DEFAULT_DATA);
        sVerbose = true;
        StockServer server = start(port, data);
        System.out.println("IDinStock server stand-in on http://127.0.0.1:" + server.getPort() + "/ (data: " + data + ")");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        // A client that cannot send PATCH (the JDK's HttpURLConnection) may POST with this header.
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = (override != null ? override : exchange.getRequestMethod()).toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        int status = 200;
        String answer;
        try {
            answer = route(method, path, query(exchange.getRequestURI().getRawQuery()),
                    body(exchange.getRequestBody()), exchange.getRequestHeaders().getFirst("Authorization")).toString();
        } catch (ApiException e) {
            status = e.mStatus;
            answer = error(status, e.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = error(status, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = error(status, String.valueOf(e));
        }
        if (sVerbose && !path.equals("tokenAlive")) {
            System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sends each request to its endpoint; every path but auth/login needs a live token. */
    private Object route(String method, String path, Map<String, String> q, JSONObject body, String token)
            throws ApiException, JSONException {
        String[] parts = path.split("/");
        String key = path;
        String arg = null;
        if (parts.length == 3 && parts[0].equals("zones")) {
            arg = parts[1];
            key = "zones/*/" + parts[2];
        } else if (parts.length == 2 && parts[0].equals("products") && !parts[1].equals("filter")) {
            arg = parts[1];
            key = "products/*";
        }
        String route = method + " " + key;
        if (route.equals("GET auth/login") || route.equals("POST auth/login")) {
            return login(body);
        }
        JSONObject session = session(token);
        if (session == null) {
            throw new ApiException(401, token == null || token.isEmpty() ? "Missing token" : "Invalid or expired token");
        }
        switch (route) {
            case "GET tokenAlive":
                return obj("statusCode", 200, "userId", session.opt("userId"));
            case "POST auth/logout":
                removeRows("tokens", "id", session.optInt("id"));
                return obj("statusCode", 200, "message", "Logged out");
            case "POST items/content":
                return content(body);
            case "GET zones":
                return render(rows("zones"), this::zoneJson);
            case "GET zones/*/byCode":
                JSONObject tag = identifier(arg);
                JSONObject tagged = tag == null ? null : find("zones", tag.opt("zoneId"));
                if (tagged == null) {
                    throw new ApiException(404, "No zone has the tag " + arg);
                }
                return zoneJson(tagged);
            case "GET zones/*/items":
                return render(filter(rows("items"), "currentZoneId", need("zones", arg).opt("id")), this::itemJson);
            case "GET sizes":
                return render(rows("sizes"), r -> pick(r, "id", "name"));
            case "GET companies":
                return render(rows("companies"), r -> pick(r, "id", "name"));
            case "GET users":
                return render(rows("users"), r -> pick(r, "id", "firstName", "lastName", "email", "companyId", "userType"));
            case "GET products":
                return render(rows("products"), this::productJson);
            case "GET products/filter":
                return page(rows("products"), q, "name", this::productJson);
            case "GET products/*":
                return productJson(need("products", arg));
            case "GET items/filter":
                return page(rows("items"), q, "id", this::itemJson);
            case "GET items/byProductSize":
                return itemsOfProduct(need("products", q.get("productId")), q.get("productSizeId"));
            case "GET orders/filter":
                return page(rows("orders"), q, "priority", this::orderJson);
            case "GET deliveryNotes/filter":
                List<JSONObject> notes = rows("deliveryNotes");
                if ("true".equals(q.get("uncompleted"))) {
                    notes.removeIf(note -> note.optBoolean("completed"));
                }
                boolean records = "true".equals(q.get("includeRecords"));
                return page(notes, q, "id", note -> noteJson(note, records));
            case "POST zones/*/inventories":
                return inventory(need("zones", arg), body, session);
            case "POST zones/*/loads":
                return load(need("zones", arg), body, session);
            case "POST zones/*/unloads":
                return unload(need("zones", arg), body, session);
            case "PATCH items/assignContainer":
                return assignContainer(body);
            case "POST items/All":
                return createItems(body);
            case "DELETE items/All":
                return removeItems(body);
            case "POST identifiers/patchAll":
                return tagZones(body.optJSONArray("data"), null);
            case "PATCH zones/*/tag":
                if (body.optString("code", "").isEmpty()) {
                    throw new ApiException(400, "code is required");
                }
                return tagZones(new JSONArray().put(body), need("zones", arg));
            default:
                throw new ApiException(404, "No endpoint " + method + " /" + path);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sessions
    // ---------------------------------------------------------------------------------------

    /** Checks the user by login (or email when login is empty) and password, and mints a token. */
    private JSONObject login(JSONObject body) throws ApiException, JSONException {
        String login = body.optString("login", "");
        String email = body.optString("email", "");
        if (login.isEmpty() && email.isEmpty()) {
            throw new ApiException(400, "Email or login is required");
        }
        JSONObject user = null;
        for (JSONObject row : rows("users")) {
            if (login.isEmpty() ? email.equalsIgnoreCase(row.optString("email")) : login.equals(row.optString("login"))) {
                user = row;
            }
        }
        if (user == null || !body.optString("password", "").equals(user.optString("password"))) {
            // 400, not 401: the JDK drops a 401's body after a streamed request; the app reads both alike.
            throw new ApiException(400, "Wrong email or password");
        }
        byte[] random = new byte[16];
        mRandom.nextBytes(random);
        StringBuilder token = new StringBuilder();
        for (byte b : random) {
            token.append(String.format("%02x", b));
        }
        insert("tokens", "token", token.toString(), "userId", user.opt("id"), "createdAt", now());
        JSONObject answer = pick(user, "id", "login", "email", "firstName", "lastName", "companyId", "userType");
        answer.put("company", named("companies", user.opt("companyId")).get("name"));
        return answer.put("token", token.toString());
    }

    /** The token row of a raw Authorization value, or null. */
    private JSONObject session(String token) {
        for (JSONObject row : rows("tokens")) {
            if (token != null && !token.isEmpty() && token.equals(row.optString("token"))) {
                return row;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Reads
    // ---------------------------------------------------------------------------------------

    /** Classifies each scanned code: item, container, zone tag, tag of nothing, or unknown. */
    private JSONObject content(JSONObject body) throws JSONException {
        JSONObject answer = obj("items", new JSONArray(), "containers", new JSONArray(), "unknownCodes",
                new JSONArray(), "unknownObjects", new JSONArray(), "zones", new JSONArray());
        for (String code : codes(body.optJSONArray("identifiers"))) {
            JSONObject identifier = identifier(code);
            JSONObject item = identifier == null ? null : find("items", identifier.opt("itemId"));
            JSONObject zone = identifier == null ? null : find("zones", identifier.opt("zoneId"));
            if (identifier == null) {
                answer.getJSONArray("unknownCodes").put(code);
            } else if (item != null) {
                answer.getJSONArray(isContainer(item) ? "containers" : "items").put(itemJson(item, code));
            } else if (zone != null) {
                answer.getJSONArray("zones").put(zoneJson(zone).put("identifier", pick(identifier, "id", "code")));
            } else {
                JSONObject tag = pick(identifier, "id", "code");
                answer.getJSONArray("unknownObjects").put(obj("id", tag.get("id"), "code", code,
                        "identifiers", new JSONArray().put(tag), "identifier", tag));
            }
        }
        return answer;
    }

    /** Items of a product, and of one of its product sizes when given. */
    private JSONArray itemsOfProduct(JSONObject product, String productSizeId) throws JSONException {
        List<JSONObject> items = rows("items");
        items.removeIf(item -> {
            JSONObject size = find("productSizes", item.opt("productSizeId"));
            return size == null || !text(size.opt("productId")).equals(text(product.opt("id")))
                    || productSizeId != null && !text(size.opt("id")).equals(text(productSizeId));
        });
        return render(items, this::itemJson);
    }

    /**
     * A listing as {paginatedData, total}: rows filtered on every other query parameter (the
     * parameter "currentZone.id" matches the field "currentZoneId"), sorted by sort_key (or the
     * default) and order, then cut by offset and limit.
     */
    private JSONObject page(List<JSONObject> rows, Map<String, String> q, String sortKey, Render render)
            throws JSONException {
        for (Map.Entry<String, String> entry : q.entrySet()) {
            String field = entry.getKey().endsWith(".id")
                    ? entry.getKey().substring(0, entry.getKey().length() - 3) + "Id" : entry.getKey();
            if (!CONTROL_PARAMS.contains(field)) {
                rows = filter(rows, field, entry.getValue());
            }
        }
        String key = q.containsKey("sort_key") ? q.get("sort_key") : sortKey;
        int sign = "desc".equalsIgnoreCase(q.get("order")) ? -1 : 1;
        rows.sort((a, b) -> sign * compare(a.opt(key), b.opt(key)));
        int offset = Math.max(0, toInt(q.get("offset"), 0));
        int end = Math.min(rows.size(), offset + Math.max(0, toInt(q.get("limit"), rows.size())));
        return obj("paginatedData", render(rows.subList(Math.min(offset, end), end), render), "total", rows.size());
    }

    // ---------------------------------------------------------------------------------------
    // Writes
    // ---------------------------------------------------------------------------------------

    /** Records a count of a zone: found, misplaced (found, recorded elsewhere), missing, unknown. */
    private JSONObject inventory(JSONObject zone, JSONObject body, JSONObject session) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray misplaced = new JSONArray();
        JSONArray missing = new JSONArray();
        JSONArray unknown = new JSONArray();
        Set<String> foundIds = new HashSet<>();
        for (String code : codes(body.optJSONArray("items"))) {
            JSONObject item = findItem(code);
            if (item == null) {
                unknown.put(code);
            } else {
                found.put(item.opt("id"));
                foundIds.add(text(item.opt("id")));
                if (!text(item.opt("currentZoneId")).equals(text(zone.opt("id")))) {
                    misplaced.put(item.opt("id"));
                }
            }
        }
        for (JSONObject item : filter(rows("items"), "currentZoneId", zone.opt("id"))) {
            if (!foundIds.contains(text(item.opt("id")))) {
                missing.put(item.opt("id"));
            }
        }
        return insert("inventories", "zoneId", zone.opt("id"), "userId", session.opt("userId"), "createdAt", now(),
                "found", found, "misplaced", misplaced, "missing", missing, "unknownCodes", unknown);
    }

    /**
     * Loads items (containers with their content) into a zone: they arrive there. A delivery note
     * given is completed, and its order counts them as delivered.
     */
    private JSONObject load(JSONObject zone, JSONObject body, JSONObject session) throws ApiException, JSONException {
        JSONObject note = body.isNull("deliveryNoteId") ? null : need("deliveryNotes", body.opt("deliveryNoteId"));
        Map<String, JSONObject> moved = new LinkedHashMap<>();
        for (String code : codes(body.optJSONArray("items"))) {
            addWithContent(moved, findItem(code));
        }
        for (JSONObject item : moved.values()) {
            arrive(item, zone.opt("id"));
        }
        if (note != null) {
            note.put("completed", true).put("completedAt", now());
            countOrder(find("orders", note.opt("orderId")), moved.values(), false);
        }
        return insert("loads", "zoneId", zone.opt("id"), "deliveryNoteId", note == null ? null : note.opt("id"),
                "userId", session.opt("userId"), "itemIds", ids(moved.values()), "createdAt", now());
    }

    /**
     * Unloads items from a zone toward the destination zone of the body: they are in transit
     * (currentZoneId unchanged, destinationZoneId set), or arrive at once when express. Makes an
     * unload and a delivery note for the destination; an order counts the items as prepared.
     */
    private JSONObject unload(JSONObject from, JSONObject body, JSONObject session) throws ApiException, JSONException {
        if (body.isNull("destinationZoneId")) {
            throw new ApiException(400, "destinationZoneId is required");
        }
        JSONObject to = need("zones", body.opt("destinationZoneId"));
        JSONObject order = body.isNull("orderId") ? null : need("orders", body.opt("orderId"));
        boolean express = body.optBoolean("express");
        Map<String, JSONObject> moved = new LinkedHashMap<>();
        for (JSONObject entry : objects(body.optJSONArray("items"))) {
            JSONObject item = findItem(entry.optString("code", ""));
            JSONObject container = entry.isNull("containerId") ? null : find("items", entry.opt("containerId"));
            if (item != null && container != null && isContainer(container) && container != item) {
                item.put("containerId", container.opt("id"));
            }
            addWithContent(moved, item);
        }
        for (JSONObject item : moved.values()) {
            item.put("destinationZoneId", to.opt("id")).put("lastMoveTime", now());
            if (express) {
                arrive(item, to.opt("id"));
            }
        }
        countOrder(order, moved.values(), true);
        if (express) {
            countOrder(order, moved.values(), false);
        }
        JSONObject unload = insert("unloads", "departureZoneId", from.opt("id"), "destinationZoneId", to.opt("id"),
                "orderId", order == null ? null : order.opt("id"), "express", express, "itemIds", ids(moved.values()),
                "userId", session.opt("userId"), "createdAt", now());
        JSONObject note = insert("deliveryNotes", "reference", "",
                "departureZoneId", from.opt("id"), "destinationZoneId", to.opt("id"), "unloadId", unload.opt("id"),
                "orderId", unload.opt("orderId"), "completed", express, "createdAt", now());
        note.put("reference", String.format("DN-%04d", note.optInt("id")));
        return noteJson(note, true);
    }

    /** Makes the listed items the whole content of a container; former content not listed leaves it. */
    private JSONObject assignContainer(JSONObject body) throws ApiException, JSONException {
        JSONObject container = need("items", body.opt("containerId"));
        if (!isContainer(container)) {
            throw new ApiException(400, "Item " + text(container.opt("id")) + " is not a container");
        }
        Set<String> listed = new HashSet<>();
        for (JSONObject entry : objects(body.optJSONArray("items"))) {
            JSONObject item = find("items", entry.opt("id"));
            if (item != null && !isContainer(item)) {
                listed.add(text(item.opt("id")));
            }
        }
        Object containerId = container.opt("id");
        for (JSONObject item : rows("items")) {
            if (listed.contains(text(item.opt("id")))) {
                item.put("containerId", containerId).put("currentZoneId", nul(container.opt("currentZoneId")))
                        .put("destinationZoneId", nul(container.opt("destinationZoneId"))).put("lastMoveTime", now());
            } else if (text(item.opt("containerId")).equals(text(containerId))) {
                item.put("containerId", JSONObject.NULL);
            }
        }
        return itemJson(container);
    }

    /**
     * Creates an item (or a container) for each new code. The whole request is refused when a
     * code already belongs to an item or a zone, or when a product size, company, zone or user
     * is unknown. A tag of nothing (unknownObjects) is reused.
     */
    private JSONObject createItems(JSONObject body) throws ApiException, JSONException {
        JSONArray created = new JSONArray();
        for (int pass = 0; pass < 2; pass++) {
            for (JSONObject entry : objects(body.optJSONArray("items"))) {
                String code = entry.optString("code", "");
                JSONObject identifier = identifier(code);
                if (code.isEmpty() || pass == 1 && identifier != null && owned(identifier)) {
                    continue;
                }
                JSONObject size = need("productSizes", entry.opt("productSizeId"));
                Object company = entry.isNull("companyId") ? null : need("companies", entry.opt("companyId")).opt("id");
                Object zone = entry.isNull("currentZoneId") ? null : need("zones", entry.opt("currentZoneId")).opt("id");
                Object user = entry.isNull("assignedUserId") ? null : need("users", entry.opt("assignedUserId")).opt("id");
                boolean container = find("products", size.opt("productId")).optBoolean("isContainer");
                if (pass == 0 && identifier != null && owned(identifier)) {
                    throw new ApiException(409, "Tag " + code + " is already in use");
                }
                if (pass == 0 && entry.has("isContainer") && entry.optBoolean("isContainer") != container) {
                    throw new ApiException(400, "Product size " + text(size.opt("id"))
                            + (container ? " is" : " is not") + " a container");
                }
                if (pass == 1) {
                    JSONObject item = insert("items", "productSizeId", size.opt("id"), "companyId", company,
                            "currentZoneId", zone, "destinationZoneId", null, "containerId", null, "assignedUserId", user,
                            "cycles", 0, "createdAt", now(), "lastMoveTime", now());
                    if (identifier == null) {
                        insert("identifiers", "code", code, "itemId", item.opt("id"));
                    } else {
                        identifier.put("itemId", item.opt("id"));
                    }
                    created.put(itemJson(item, code));
                }
            }
        }
        return obj("items", created);
    }

    /**
     * Removes the items of the codes with all their tags (a removed container's content stays,
     * unpacked), and tags of nothing. Zone tags and unknown codes are left alone.
     */
    private JSONObject removeItems(JSONObject body) throws JSONException {
        int removed = 0;
        for (String code : codes(body.optJSONArray("identifiers"))) {
            JSONObject identifier = identifier(code);
            JSONObject item = findItem(code);
            if (item != null) {
                int id = item.optInt("id");
                for (JSONObject content : filter(rows("items"), "containerId", id)) {
                    content.put("containerId", JSONObject.NULL);
                }
                removeRows("identifiers", "itemId", id);
                removeRows("items", "id", id);
                removed++;
            } else if (identifier != null && !owned(identifier)) {
                removeRows("identifiers", "id", identifier.optInt("id"));
                removed++;
            }
        }
        return obj("removed", removed);
    }

    /**
     * Attaches tags to zones: entries {code, zoneId}, or {code} for the given zone. Refused (409)
     * when a code belongs to an item.
     */
    private JSONObject tagZones(JSONArray entries, JSONObject zone) throws ApiException, JSONException {
        int tagged = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (JSONObject entry : objects(entries)) {
                String code = entry.optString("code", "");
                if (code.isEmpty()) {
                    continue;
                }
                Object zoneId = (zone != null ? zone : need("zones", entry.opt("zoneId"))).opt("id");
                JSONObject identifier = identifier(code);
                JSONObject owner = identifier == null ? null : find("items", identifier.opt("itemId"));
                if (pass == 0 && owner != null) {
                    throw new ApiException(409, "Tag " + code + " belongs to item " + text(owner.opt("id")));
                } else if (pass == 1 && identifier == null) {
                    insert("identifiers", "code", code, "zoneId", zoneId);
                    tagged++;
                } else if (pass == 1) {
                    identifier.put("zoneId", zoneId);
                    tagged++;
                }
            }
        }
        return obj("tagged", tagged);
    }

    /** Puts an item and, for a container, its content into a map by id. */
    private void addWithContent(Map<String, JSONObject> moved, JSONObject item) {
        if (item != null) {
            moved.put(text(item.opt("id")), item);
            for (JSONObject content : filter(rows("items"), "containerId", item.opt("id"))) {
                moved.put(text(content.opt("id")), content);
            }
        }
    }

    /** An item arrives in a zone. */
    private void arrive(JSONObject item, Object zoneId) throws JSONException {
        item.put("currentZoneId", zoneId).put("destinationZoneId", JSONObject.NULL).put("lastMoveTime", now());
    }

    /**
     * Counts items in an order's records, per product and size: as prepared, or as delivered
     * (taken from the prepared ones). The order becomes PREPARED, then DELIVERED, when covered.
     */
    private void countOrder(JSONObject order, Collection<JSONObject> items, boolean prepared) throws JSONException {
        if (order == null) {
            return;
        }
        List<JSONObject> records = objects(order.optJSONArray("records"));
        for (JSONObject item : items) {
            JSONObject size = find("productSizes", item.opt("productSizeId"));
            for (JSONObject record : records) {
                if (size != null && text(record.opt("productId")).equals(text(size.opt("productId")))
                        && text(record.opt("sizeId")).equals(text(size.opt("sizeId")))) {
                    int quantity = record.optInt("quantityPrepared");
                    record.put("quantityPrepared", prepared ? quantity + 1 : Math.max(0, quantity - 1));
                    if (!prepared) {
                        record.put("quantityDelivered", record.optInt("quantityDelivered") + 1);
                    }
                    break;
                }
            }
        }
        boolean delivered = true;
        boolean covered = true;
        for (JSONObject record : records) {
            int ordered = record.optInt("quantityOrdered");
            delivered &= record.optInt("quantityDelivered") >= ordered;
            covered &= record.optInt("quantityDelivered") + record.optInt("quantityPrepared") >= ordered;
        }
        if (delivered || covered) {
            order.put("status", delivered ? "DELIVERED" : "PREPARED");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Answers
    // ---------------------------------------------------------------------------------------

    private JSONObject itemJson(JSONObject item) throws JSONException {
        return itemJson(item, null);
    }

    /** An item or container as the screens read it, the given code first in its identifiers. */
    private JSONObject itemJson(JSONObject item, String code) throws JSONException {
        JSONObject size = find("productSizes", item.opt("productSizeId"));
        Object productId = size == null ? null : size.opt("productId");
        Object sizeId = size == null ? null : size.opt("sizeId");
        JSONObject product = named("products", productId).put("isContainer", isContainer(item));
        JSONArray identifiers = new JSONArray();
        for (JSONObject tag : filter(rows("identifiers"), "itemId", item.opt("id"))) {
            JSONObject entry = pick(tag, "id", "code");
            if (tag.optString("code").equals(code)) {
                identifiers = prepend(identifiers, entry);
            } else {
                identifiers.put(entry);
            }
        }
        JSONObject destination = find("zones", item.opt("destinationZoneId"));
        JSONObject json = obj("id", item.opt("id"), "identifiers", identifiers, "identifier", identifiers.opt(0),
                "productSizeId", item.opt("productSizeId"), "productId", productId, "sizeId", sizeId,
                "productSize", obj("id", item.opt("productSizeId"), "productId", productId, "sizeId", sizeId,
                        "product", product, "size", named("sizes", sizeId)),
                "companyId", item.opt("companyId"), "company", named("companies", item.opt("companyId")),
                "cycles", item.optInt("cycles"),
                "currentZoneId", item.opt("currentZoneId"), "currentZone", named("zones", item.opt("currentZoneId")),
                "destinationZoneId", item.opt("destinationZoneId"),
                "destinationZone", destination == null ? null : pick(destination, "id", "name"),
                "containerId", item.opt("containerId"), "assignedUserId", item.opt("assignedUserId"),
                "createdAt", item.optString("createdAt"), "lastMoveTime", item.optString("lastMoveTime"));
        if (isContainer(item)) {
            json.put("content", render(filter(rows("items"), "containerId", item.opt("id")), this::itemJson));
        }
        return json;
    }

    /** A zone with its site, the site's company and the zone's tags. */
    private JSONObject zoneJson(JSONObject zone) throws JSONException {
        JSONObject site = find("sites", zone.opt("siteId"));
        JSONObject siteJson = site == null ? null : pick(site, "id", "name", "companyId")
                .put("company", named("companies", site.opt("companyId")));
        return obj("id", zone.opt("id"), "name", zone.opt("name"), "siteId", zone.opt("siteId"), "site", siteJson,
                "identifiers", render(filter(rows("identifiers"), "zoneId", zone.opt("id")), r -> pick(r, "id", "code")));
    }

    /** A product with its sizes, each carrying its productSize id. */
    private JSONObject productJson(JSONObject product) throws JSONException {
        JSONArray sizes = new JSONArray();
        for (JSONObject link : filter(rows("productSizes"), "productId", product.opt("id"))) {
            sizes.put(named("sizes", link.opt("sizeId")).put("productSize", pick(link, "id")));
        }
        JSONObject json = pick(product, "id", "name", "desc");
        return json.put("isContainer", product.optBoolean("isContainer")).put("sizes", sizes);
    }

    /** An order; each record carries its quantities both flat and under "orderRecord". */
    private JSONObject orderJson(JSONObject order) throws JSONException {
        JSONArray records = new JSONArray();
        for (JSONObject record : objects(order.optJSONArray("records"))) {
            String[] quantities = {"id", "quantityOrdered", "quantityPrepared", "quantityDelivered"};
            records.put(pick(record, quantities)
                    .put("productId", record.opt("productId")).put("sizeId", record.opt("sizeId"))
                    .put("product", named("products", record.opt("productId")))
                    .put("size", named("sizes", record.opt("sizeId")))
                    .put("orderRecord", pick(record, quantities)));
        }
        return pick(order, "id", "reference", "description", "status", "priority", "currentZoneId")
                .put("currentZone", named("zones", order.opt("currentZoneId"))).put("orderRecords", records);
    }

    /** A delivery note; with records, its order and its unload's items are embedded. */
    private JSONObject noteJson(JSONObject note, boolean records) throws JSONException {
        JSONObject json = pick(note, "id", "reference", "departureZoneId", "destinationZoneId", "completed",
                "orderId", "unloadId", "createdAt");
        if (records) {
            JSONObject order = find("orders", note.opt("orderId"));
            JSONObject unload = find("unloads", note.opt("unloadId"));
            JSONArray ids = unload == null ? null : unload.optJSONArray("itemIds");
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (find("items", ids.opt(i)) != null) {
                    items.add(find("items", ids.opt(i)));
                }
            }
            JSONObject orderJson = order == null ? null : orderJson(order);
            json.put("order", nul(orderJson))
                    .put("orderRecords", orderJson == null ? new JSONArray() : orderJson.get("orderRecords"))
                    .put("unload", unload == null ? JSONObject.NULL
                            : obj("id", unload.opt("id"), "items", render(items, this::itemJson)));
        }
        return json;
    }

    /** The body of an error answer: {statusCode, error, message}. */
    private static String error(int status, String message) {
        String[] reasons = {"400", "Bad Request", "401", "Unauthorized", "404", "Not Found", "409", "Conflict"};
        String reason = "Internal Server Error";
        for (int i = 0; i < reasons.length; i += 2) {
            if (reasons[i].equals("" + status)) {
                reason = reasons[i + 1];
            }
        }
        return obj("statusCode", status, "error", reason, "message", message).toString();
    }

    // ---------------------------------------------------------------------------------------
    // Model helpers
    // ---------------------------------------------------------------------------------------

    private JSONArray table(String name) {
        JSONArray table = mData.optJSONArray(name);
        if (table == null) {
            table = new JSONArray();
            try {
                mData.put(name, table);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return table;
    }

    /** A copy of the list of a table's rows. */
    private List<JSONObject> rows(String table) {
        return objects(table(table));
    }

    /** The row of a table with this id (a number or a numeric string), or null. */
    private JSONObject find(String table, Object id) {
        for (JSONObject row : rows(table)) {
            if (id != null && id != JSONObject.NULL && text(row.opt("id")).equals(text(id))) {
                return row;
            }
        }
        return null;
    }

    /** Like find, but a missing row answers 404. */
    private JSONObject need(String table, Object id) throws ApiException {
        JSONObject row = find(table, id);
        if (row == null) {
            throw new ApiException(404, "No " + table + " with id " + text(id));
        }
        return row;
    }

    /** Adds a row with the next id and the given key/value pairs. */
    private JSONObject insert(String table, Object... pairs) throws JSONException {
        Object[] all = new Object[pairs.length + 2];
        all[0] = "id";
        all[1] = nextId(table);
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        JSONObject row = obj(all);
        table(table).put(row);
        return row;
    }

    /** The next id of a table; ids of removed rows are not given again. */
    private int nextId(String table) {
        int last = 0;
        for (JSONObject row : rows(table)) {
            last = Math.max(last, row.optInt("id"));
        }
        if (mLastIds.containsKey(table)) {
            last = Math.max(last, mLastIds.get(table));
        }
        mLastIds.put(table, last + 1);
        return last + 1;
    }

    private void removeRows(String table, String field, int value) {
        JSONArray rows = table(table);
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && text(row.opt(field)).equals(text(value))) {
                rows.remove(i);
            }
        }
    }

    /** The tag row with exactly this code, or null. */
    private JSONObject identifier(String code) {
        for (JSONObject row : rows("identifiers")) {
            if (row.optString("code").equals(code)) {
                return row;
            }
        }
        return null;
    }

    /** True when a tag belongs to an existing item or zone. */
    private boolean owned(JSONObject identifier) {
        return find("items", identifier.opt("itemId")) != null || find("zones", identifier.opt("zoneId")) != null;
    }

    private boolean isContainer(JSONObject item) {
        JSONObject size = find("productSizes", item.opt("productSizeId"));
        JSONObject product = size == null ? null : find("products", size.opt("productId"));
        return product != null && product.optBoolean("isContainer");
    }

    /** {id, name} of a row, or {id: null, name: "Unknown"} when there is none. */
    private JSONObject named(String table, Object id) throws JSONException {
        JSONObject row = find(table, id);
        return row != null ? pick(row, "id", "name") : obj("id", null, "name", "Unknown");
    }

    private static List<JSONObject> filter(List<JSONObject> rows, String field, Object value) {
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject row : rows) {
            if (text(row.opt(field)).equalsIgnoreCase(text(value))) {
                kept.add(row);
            }
        }
        return kept;
    }

    // ---------------------------------------------------------------------------------------
    // JSON and HTTP helpers
    // ---------------------------------------------------------------------------------------

    /** A JSON object from key/value pairs; null values are kept as JSON null. */
    private static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], nul(pairs[i + 1]));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /** A new object with some keys of a row (missing ones as JSON null). */
    private static JSONObject pick(JSONObject row, String... keys) {
        Object[] pairs = new Object[keys.length * 2];
        for (int i = 0; i < keys.length; i++) {
            pairs[2 * i] = keys[i];
            pairs[2 * i + 1] = row.opt(keys[i]);
        }
        return obj(pairs);
    }

    private static Object nul(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static JSONArray render(List<JSONObject> rows, Render render) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject row : rows) {
            array.put(render.render(row));
        }
        return array;
    }

    private static JSONArray prepend(JSONArray array, Object first) throws JSONException {
        JSONArray result = new JSONArray().put(first);
        for (int i = 0; i < array.length(); i++) {
            result.put(array.get(i));
        }
        return result;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                list.add(array.optJSONObject(i));
            }
        }
        return list;
    }

    /** The distinct non-empty "code" values of a list of {code} entries. */
    private static Set<String> codes(JSONArray entries) {
        Set<String> codes = new LinkedHashSet<>();
        for (JSONObject entry : objects(entries)) {
            if (!entry.optString("code", "").isEmpty()) {
                codes.add(entry.optString("code"));
            }
        }
        return codes;
    }

    private static JSONArray ids(Collection<JSONObject> rows) {
        JSONArray ids = new JSONArray();
        for (JSONObject row : rows) {
            ids.put(row.opt("id"));
        }
        return ids;
    }

    /** A value as comparable text: whole numbers without decimals, null as "null". */
    private static String text(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()) {
            return String.valueOf(((Number) value).longValue());
        }
        return value.toString().trim();
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return text(a).compareToIgnoreCase(text(b));
    }

    private static int toInt(Object value, int fallback) {
        try {
            return Integer.parseInt(text(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return query;
    }

    /** The request body as a JSON object; an empty body gives an empty object. */
    private static JSONObject body(InputStream in) throws IOException, ApiException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiException(400, "Body is not a JSON object: " + e.getMessage());
        }
    }
}
