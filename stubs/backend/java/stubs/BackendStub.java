// Stand-in for the shop's backend (the real backend cannot be had here): serves the app's paths on 127.0.0.1.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.model.Constants;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The backend the app talks to, answering each path from the data file backend.json (apps with
 * their configuration and details, customers, orders). Failed logins, customers created by social
 * login and price-testing devices are kept in memory for the life of the server.
 */
public class BackendStub extends Dispatcher {

    private static final int LOGIN_ATTEMPT_LIMIT = 5;

    private final JSONObject apps;
    private final JSONArray customers;
    private final JSONArray orders;
    private final JSONArray products;
    private final Map<String, Integer> failedLogins = new HashMap<>();
    /** Price-testing devices: device id to its current session token. */
    private final Map<String, String> deviceTokens = new HashMap<>();

    public BackendStub(JSONObject data) throws JSONException {
        apps = data.getJSONObject("apps");
        customers = data.getJSONArray("customers");
        orders = data.getJSONArray("orders");
        products = data.getJSONArray("products");
    }

    /** Starts a server on 127.0.0.1 over backend.json and points Constants.BASE_API_URL at it. */
    public static MockWebServer start() throws IOException {
        MockWebServer server = new MockWebServer();
        try {
            server.setDispatcher(new BackendStub(new JSONObject(readResource("/backend.json"))));
        } catch (JSONException e) {
            throw new IOException("backend.json is not valid: " + e.getMessage(), e);
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Constants.BASE_API_URL = "http://127.0.0.1:" + server.getPort();
        return server;
    }

    private static String readResource(String name) throws IOException {
        try (InputStream in = BackendStub.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException(name + " is not on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        String route = request.getMethod() + " " + path;
        try {
            String text = request.getBody().readUtf8().trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            switch (route) {
                case "GET /v1/app/config":
                    return appConfig(query(url, "appId"));
                case "GET /v1/app/details":
                    return appDetails(query(url, "appId"));
                case "POST /v1/app/client-profile":
                    return clientProfile(body.optString("apcpId"), body.optString("email"));
                case "POST /v1/customer/login":
                    return login(body.optString("email"), body.optString("password"), body.optString("appId"));
                case "POST /v1/customer/email-login":
                    return login(body.optString("Email"), body.optString("Password"), body.optString("AppId"));
                case "POST /v1/customer/social-login":
                    return socialLogin(body);
                case "GET /v1/customer/rewards":
                    return rewards(query(url, "appId"), query(url, "customerId"));
                case "GET /v1/orders":
                    return orders(query(url, "appId"), query(url, "customerId"));
                case "POST /v4/priceTesting/register":
                    return registerDevice(body);
                case "POST /v1/products/by-ids":
                    return productsByIds(query(url, "appId"), body.optString("ids"));
                case "POST /v1/cart/stock":
                case "POST /v1/zapiet/cart":
                    return cartStock(query(url, "appId"), body.optJSONArray("products"));
                case "GET /v3/cross-sell":
                    return crossSell(query(url, "appid"), query(url, "cartproductids"));
                default:
                    if (route.startsWith("POST /v4/priceTesting/")) {
                        return priceTestingSession(path.substring("/v4/priceTesting/".length()),
                                query(url, "appId"), request.getHeader("Authorization"), body);
                    }
                    return message(404, "No such path: " + route);
            }
        } catch (JSONException e) {
            return message(400, "Bad request: " + e.getMessage());
        }
    }

    private MockResponse appConfig(String appId) throws JSONException {
        JSONObject app = apps.optJSONObject(appId);
        return app == null ? unknownApp() : json(200, app.getJSONObject("config"));
    }

    private MockResponse appDetails(String appId) throws JSONException {
        JSONObject app = apps.optJSONObject(appId);
        if (app == null) {
            return unknownApp();
        }
        return json(200, new JSONObject().put("data", new JSONArray().put(app.getJSONObject("details"))));
    }

    /** Succeeds when some app's owner has this APCP id and email. */
    private MockResponse clientProfile(String apcpId, String email) throws JSONException {
        for (String appId : keys(apps)) {
            JSONObject details = apps.getJSONObject(appId).getJSONObject("details");
            if (!apcpId.isEmpty() && details.optString("apcp_id").equals(apcpId)
                    && details.optString("email").equalsIgnoreCase(email)) {
                return json(200, new JSONObject().put("status", "success"));
            }
        }
        return message(404, "No client profile for " + apcpId);
    }

    /** Checks the password; after LOGIN_ATTEMPT_LIMIT failures for one email every try is refused. */
    private MockResponse login(String email, String password, String appId) throws JSONException {
        String key = email.trim().toLowerCase();
        int failures = failedLogins.getOrDefault(key, 0);
        if (failures >= LOGIN_ATTEMPT_LIMIT) {
            return message(429, "Too many failed login attempts: limit reached");
        }
        JSONObject customer = customerByEmail(appId, email);
        if (customer == null || !customer.getString("password").equals(password)) {
            failedLogins.put(key, failures + 1);
            return message(401, "Unidentified customer");
        }
        failedLogins.remove(key);
        return json(200, customerJson(customer));
    }

    /** Gives the password of the customer with this email, creating the customer when new. */
    private MockResponse socialLogin(JSONObject body) throws JSONException {
        String appId = body.optString("appId");
        String email = body.optString("email").trim();
        if (!apps.has(appId)) {
            return unknownApp();
        }
        if (email.isEmpty()) {
            return json(200, new JSONObject().put("message", "An email address is needed to sign in"));
        }
        JSONObject customer = customerByEmail(appId, email);
        if (customer == null) {
            customer = new JSONObject()
                    .put("app_id", appId)
                    .put("id", String.valueOf(nextCustomerId()))
                    .put("email", email)
                    .put("password", UUID.randomUUID().toString().replace("-", "").substring(0, 16))
                    .put("first_name", body.optString("firstName"))
                    .put("last_name", body.optString("lastName"))
                    .put("phone", "")
                    .put("reward_points", 0)
                    .put("addresses", new JSONArray())
                    .put("default_address_index", -1);
            customers.put(customer);
        }
        return json(200, new JSONObject().put("data", customer.getString("password")));
    }

    private MockResponse rewards(String appId, String customerId) throws JSONException {
        JSONObject customer = customerById(appId, customerId);
        if (customer == null) {
            return message(404, "Unknown customer");
        }
        return json(200, new JSONObject().put("points", customer.optDouble("reward_points", 0)));
    }

    /** The customer's orders, newest first. */
    private MockResponse orders(String appId, String customerId) throws JSONException {
        if (customerById(appId, customerId) == null) {
            return message(404, "Unknown customer");
        }
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getString("customer_id").equals(customerId)) {
                JSONObject copy = new JSONObject(order.toString());
                copy.remove("customer_id");
                found.add(copy);
            }
        }
        found.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        return json(200, new JSONObject().put("orders", new JSONArray(found)));
    }

    private MockResponse registerDevice(JSONObject body) throws JSONException {
        if (body.optString("userId").isEmpty() || body.optString("deviceType").isEmpty()) {
            return message(400, "userId and deviceType are needed");
        }
        String deviceId = "device-" + (deviceTokens.size() + 1);
        String token = newToken();
        deviceTokens.put(deviceId, token);
        return json(200, new JSONObject().put("sessionToken", token).put("deviceId", deviceId));
    }

    /** Swaps the device's session token for a new one when the request carries the current one. */
    private MockResponse priceTestingSession(String deviceId, String appId, String authorization,
                                             JSONObject body) throws JSONException {
        if (!apps.has(appId)) {
            return unknownApp();
        }
        String current = deviceTokens.get(deviceId);
        if (current == null) {
            return message(404, "Unknown device " + deviceId);
        }
        if (!("Bearer " + current).equals(authorization)) {
            return message(401, "Invalid session token");
        }
        if (body.optString("city").isEmpty()) {
            return message(400, "city is needed");
        }
        String token = newToken();
        deviceTokens.put(deviceId, token);
        return json(200, new JSONObject().put("sessionToken", token));
    }

    /** The catalogue's products with these comma-separated ids, in the order asked. */
    private MockResponse productsByIds(String appId, String ids) throws JSONException {
        if (!apps.has(appId)) {
            return unknownApp();
        }
        JSONArray found = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject product = product(id.trim());
            if (product != null) {
                found.put(productJson(product));
            }
        }
        return json(200, new JSONObject().put("products", found));
    }

    /**
     * The stock of each asked cart line ({"product_id", "variant_id"}; no variant: the first):
     * the variant's price, stock and the product's quantity limits. Unknown lines are left out.
     */
    private MockResponse cartStock(String appId, JSONArray lines) throws JSONException {
        if (!apps.has(appId)) {
            return unknownApp();
        }
        if (lines == null) {
            return message(400, "products are needed");
        }
        JSONArray found = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject product = product(line.optString("product_id"));
            JSONObject variant = product == null ? null : variant(product, line.optString("variant_id"));
            if (variant == null) {
                continue;
            }
            int stock = variant.getInt("stock");
            JSONObject stockLine = new JSONObject().put("id", product.getString("id"))
                    .put("variant_id", variant.getString("id")).put("title", product.getString("title"))
                    .put("price", variant.getDouble("price")).put("available_quantity", stock)
                    .put("in_stock", stock > 0);
            for (String key : new String[]{"weight", "min_inventory_quantity", "max_inventory_quantity", "multiple", "combine"}) {
                stockLine.putOpt(key, product.opt(key));
            }
            found.put(stockLine);
        }
        return json(200, new JSONObject().put("products", found));
    }

    /**
     * The products related to the cart's products and not in the cart. An app whose data sets
     * cross_sell_widgets gets them as one widget per cart product instead.
     */
    private MockResponse crossSell(String appId, String cartProductIds) throws JSONException {
        JSONObject app = apps.optJSONObject(appId);
        if (app == null) {
            return unknownApp();
        }
        List<String> inCart = List.of(cartProductIds.split(","));
        List<String> shown = new ArrayList<>();
        JSONArray flat = new JSONArray();
        JSONArray widgets = new JSONArray();
        for (String id : inCart) {
            JSONObject product = product(id);
            JSONArray related = product == null ? new JSONArray() : product.getJSONArray("related");
            JSONArray widgetProducts = new JSONArray();
            for (int i = 0; i < related.length(); i++) {
                String relatedId = related.getString(i);
                if (!inCart.contains(relatedId)) {
                    widgetProducts.put(productJson(product(relatedId)));
                    if (!shown.contains(relatedId)) {
                        shown.add(relatedId);
                        flat.put(productJson(product(relatedId)));
                    }
                }
            }
            if (widgetProducts.length() > 0) {
                widgets.put(new JSONObject().put("title", "Goes with " + product.getString("title"))
                        .put("products", widgetProducts));
            }
        }
        boolean asWidgets = app.optBoolean("cross_sell_widgets");
        return json(200, new JSONObject().put("widget", asWidgets).put(asWidgets ? "widgets" : "products",
                asWidgets ? widgets : flat));
    }

    /** A catalogue product as the app reads it: its first variant's prices, in stock when any variant is. */
    private static JSONObject productJson(JSONObject product) throws JSONException {
        JSONObject json = new JSONObject(product.toString());
        JSONArray variants = product.getJSONArray("variants");
        int stock = 0;
        for (int i = 0; i < variants.length(); i++) {
            stock += variants.getJSONObject(i).getInt("stock");
        }
        JSONObject first = variants.getJSONObject(0);
        return json.put("price", first.getDouble("price"))
                .put("compare_at_price", first.optDouble("compare_at_price", first.getDouble("price")))
                .put("available_quantity", stock).put("in_stock", stock > 0);
    }

    private JSONObject product(String id) throws JSONException {
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("id").equals(id)) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject variant(JSONObject product, String variantId) throws JSONException {
        JSONArray variants = product.getJSONArray("variants");
        for (int i = 0; i < variants.length(); i++) {
            if (variantId.isEmpty() || variants.getJSONObject(i).getString("id").equals(variantId)) {
                return variants.getJSONObject(i);
            }
        }
        return null;
    }

    /** The customer as the app reads it: no password, the default address written out. */
    private static JSONObject customerJson(JSONObject customer) throws JSONException {
        JSONArray addresses = customer.getJSONArray("addresses");
        int defaultIndex = customer.optInt("default_address_index", -1);
        Object defaultAddress = defaultIndex >= 0 && defaultIndex < addresses.length()
                ? addresses.getJSONObject(defaultIndex) : JSONObject.NULL;
        return new JSONObject()
                .put("id", customer.getString("id"))
                .put("email", customer.getString("email"))
                .put("first_name", customer.optString("first_name"))
                .put("last_name", customer.optString("last_name"))
                .put("phone", customer.optString("phone"))
                .put("addresses", addresses)
                .put("default_address", defaultAddress);
    }

    private JSONObject customerByEmail(String appId, String email) throws JSONException {
        for (int i = 0; i < customers.length(); i++) {
            JSONObject c = customers.getJSONObject(i);
            if (c.getString("app_id").equals(appId) && c.getString("email").equalsIgnoreCase(email.trim())) {
                return c;
            }
        }
        return null;
    }

    private JSONObject customerById(String appId, String customerId) throws JSONException {
        for (int i = 0; i < customers.length(); i++) {
            JSONObject c = customers.getJSONObject(i);
            if (c.getString("app_id").equals(appId) && c.getString("id").equals(customerId)) {
                return c;
            }
        }
        return null;
    }

    private long nextCustomerId() throws JSONException {
        long max = 0;
        for (int i = 0; i < customers.length(); i++) {
            max = Math.max(max, Long.parseLong(customers.getJSONObject(i).getString("id")));
        }
        return max + 1;
    }

    private static String newToken() {
        return UUID.randomUUID().toString();
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static String query(HttpUrl url, String name) {
        String value = url == null ? null : url.queryParameter(name);
        return value == null ? "" : value;
    }

    private static MockResponse unknownApp() {
        return message(404, "Unknown app");
    }

    private static MockResponse message(int code, String text) {
        try {
            return json(code, new JSONObject().put("message", text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse()
                .setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }
}
