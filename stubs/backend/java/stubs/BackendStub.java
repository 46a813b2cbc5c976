// Stand-in for the shop's backend (the real backend cannot be had here): serves the app's paths on 127.0.0.1.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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
 * their configuration, details and delivery data, customers, orders). Failed logins, customers created by social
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
    /** Checkouts made in this run, by id: app_id, lines, discount. */
    private final Map<String, JSONObject> checkouts = new HashMap<>();
    private int zapietOrders;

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
            String text = request.getBody().clone().readUtf8().trim();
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
                case "POST /v1/checkout/create":
                    return checkout(body, null);
                case "POST /v1/checkout/update":
                    return checkout(body, body.optString("checkoutId"));
                case "POST /v1/checkout/coupon":
                    return coupon(body);
                case "POST /v1/get_spent_rules":
                    return spentRules(query(url, "appid"), query(url, "customer_id"), body);
                case "POST /v1/apply_store_credits":
                    return applyStoreCredits(query(url, "appid"), query(url, "customer_id"), body);
                case "GET /v4/shippingProtection":
                    return shippingProtection(url, "http://" + request.getHeader("Host") + request.getPath(),
                            request.getHeader("Authorization"));
                case "POST /v1/product-options/sync":
                    return syncProductOptions(body);
                case "POST /v1/campaign/track":
                    return trackCampaign(body);
                case "POST /v4/priceTesting/track":
                    return trackPriceTest(body);
                case "POST /v1/products/by-ids":
                    return productsByIds(query(url, "appId"), body.optString("ids"));
                case "POST /v1/cart/stock":
                    return cartStock(query(url, "appId"), body.optJSONArray("products"));
                case "POST /v1/zapiet/cart":
                    return zapietCart(query(url, "appId"), body.optJSONArray("products"));
                case "GET /v3/cross-sell":
                    return crossSell(query(url, "appid"), query(url, "cartproductids"));
                case "POST /v1/zipcode/validate":
                    return validateZipcode(query(url, "appId"), body.optString("zipcode").trim());
                case "GET /v1/delivery/areas":
                    return deliveryAreas(query(url, "appId"), query(url, "country"));
                case "GET /v1/delivery/slots":
                    return deliverySlots(query(url, "appId"), query(url, "date"), query(url, "area"));
                case "POST /fetch_calendar":
                    return deliveryCalendar(query(url, "appid"), query(url, "region"));
                case "GET /v1/zapiet/stores":
                    return json(200, new JSONObject().put("stores", delivery(query(url, "appId")).getJSONArray("stores")));
                case "POST /v1/zapiet/order-id":
                    return zapietOrderId(body);
                case "POST /v1/custom-delivery/validate":
                    return validateCustomDelivery(body);
                case "POST /v1/stack-discounts":
                    return stackDiscounts(body);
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

    /**
     * Creates a checkout of the order's lines, or (with an id) replaces the lines of an open one;
     * answers its id and web URL. A checkout the data lists as completed takes no more updates.
     */
    private MockResponse checkout(JSONObject body, String checkoutId) throws JSONException {
        JSONObject shop = checkoutData(body.optString("appId"));
        if (shop == null) {
            return unknownApp();
        }
        JSONObject checkout = checkoutId == null ? new JSONObject() : checkouts.get(checkoutId);
        if (checkoutId != null && shop.getJSONArray("completed").toString().contains("\"" + checkoutId + "\"")) {
            return message(422, "Checkout is already completed");
        }
        if (checkout == null) {
            return message(404, "No checkout " + checkoutId);
        }
        JSONArray lines = body.optJSONArray("line_items");
        if (lines == null || lines.length() == 0) {
            return message(422, "A checkout needs at least one line");
        }
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (line.optString("variant_id").isEmpty() || line.optInt("quantity") < 1) {
                return message(422, "Line " + (i + 1) + " has no variant or quantity");
            }
        }
        if (checkoutId == null) {
            checkoutId = "chk-" + (checkouts.size() + 1);
            checkout.put("id", checkoutId).put("discount", "");
            checkouts.put(checkoutId, checkout);
        }
        checkout.put("app_id", body.getString("appId")).put("lines", lines);
        return json(200, checkoutAnswer(checkout));
    }

    /** Applies a discount code of the app's coupons to an open checkout. */
    private MockResponse coupon(JSONObject body) throws JSONException {
        JSONObject checkout = checkouts.get(body.optString("checkoutId"));
        JSONObject shop = checkoutData(body.optString("appId"));
        if (checkout == null || shop == null || !checkout.getString("app_id").equals(body.getString("appId"))) {
            return message(404, "No checkout " + body.optString("checkoutId"));
        }
        String code = body.optString("code").toUpperCase();
        if (!shop.getJSONObject("coupons").has(code)) {
            return message(422, "Unable to find a valid discount matching the code entered");
        }
        checkout.put("discount", code);
        return json(200, checkoutAnswer(checkout));
    }

    private JSONObject checkoutAnswer(JSONObject checkout) throws JSONException {
        String domain = apps.getJSONObject(checkout.getString("app_id")).getJSONObject("config")
                .getJSONObject("constants").getString("SHOPIFY_DOMAIN");
        int items = 0;
        for (int i = 0; i < checkout.getJSONArray("lines").length(); i++) {
            items += checkout.getJSONArray("lines").getJSONObject(i).getInt("quantity");
        }
        String discount = checkout.getString("discount");
        String webUrl = "https://" + domain + "/checkouts/" + checkout.getString("id") + "?items=" + items
                + (discount.isEmpty() ? "" : "&discount=" + discount);
        return new JSONObject().put("id", checkout.getString("id")).put("web_url", webUrl);
    }

    /** The customer's store credits: all of them, and what this cart can use (at most its total). */
    private MockResponse spentRules(String appId, String customerGid, JSONObject body) throws JSONException {
        JSONObject customer = customerById(appId, decodeCustomerId(customerGid));
        if (customer == null) {
            return message(404, "Unknown customer");
        }
        double credits = customer.optDouble("reward_points", 0);
        double total = body.getJSONObject("cart_json").getDouble("total_price");
        return json(200, new JSONObject().put("status", "success").put("total_credits", String.valueOf(credits))
                .put("applicable_credits", String.valueOf(Math.min(credits, total))));
    }

    /** Turns up to the customer's credits into a discount code worth the amount redeemed. */
    private MockResponse applyStoreCredits(String appId, String customerGid, JSONObject body) throws JSONException {
        JSONObject customer = customerById(appId, decodeCustomerId(customerGid));
        if (customer == null) {
            return message(404, "Unknown customer");
        }
        double amount = Double.parseDouble(body.optString("credit_redeem_amount", "0"));
        if (amount <= 0 || amount > customer.optDouble("reward_points", 0)) {
            return message(422, "Not enough store credit");
        }
        return json(200, new JSONObject().put("discount_code",
                "CREDIT-" + customer.getString("id") + "-" + Math.round(amount * 100)));
    }

    /**
     * The protection offer for a cart total, when the request is signed (Base64 HMAC-SHA256 of the
     * URL keyed with the app id): its price is the app's rate of the total, at least its minimum.
     */
    private MockResponse shippingProtection(HttpUrl url, String signedUrl, String authorization)
            throws JSONException {
        String appId = query(url, "appId");
        JSONObject shop = checkoutData(appId);
        JSONObject offer = shop == null ? null : shop.optJSONObject("shipping_protection");
        if (offer == null) {
            return message(404, "No shipping protection for " + appId);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Base64.getEncoder().encodeToString(
                    mac.doFinal(signedUrl.getBytes(StandardCharsets.UTF_8)));
            if (!("Signature " + signature).equals(authorization)) {
                return message(401, "Invalid signature");
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        double total = Double.parseDouble(query(url, "total"));
        if (total > offer.getDouble("max_total")) {
            return message(422, "Cart total is above the covered amount");
        }
        String price = String.format(Locale.US, "%.2f",
                Math.max(offer.getDouble("min_price"), total * offer.getDouble("rate")));
        JSONObject product = new JSONObject(offer.getJSONObject("product").toString()).put("price", price);
        product.put("variants", new JSONArray().put(new JSONObject().put("id", product.get("variant_id")).put("price", price)));
        return json(200, new JSONObject().put("data", new JSONObject().put("hasRouteProtection", true)
                .put("opt_in", offer.getBoolean("opt_in")).put("routeLogo", offer.getString("logo"))
                .put("product", product)));
    }

    /** Takes the custom options of the order's lines; answers how many lines carry some. */
    private MockResponse syncProductOptions(JSONObject body) throws JSONException {
        JSONArray items = body.optJSONArray("items");
        if (!apps.has(body.optString("appId")) || items == null || items.length() == 0) {
            return message(400, "appId and items are needed");
        }
        int synced = 0;
        for (int i = 0; i < items.length(); i++) {
            synced += items.getJSONObject(i).getJSONObject("attributes").length() > 0 ? 1 : 0;
        }
        return json(200, new JSONObject().put("status", "success").put("synced", synced));
    }

    private MockResponse trackCampaign(JSONObject body) throws JSONException {
        String type = body.optString("campaign_type");
        JSONArray items = body.optJSONArray("items");
        if (!apps.has(body.optString("appId")) || !(type.equals("live_video") || type.equals("rewynd"))
                || items == null || items.length() == 0) {
            return message(400, "appId, a campaign type and items are needed");
        }
        return json(200, new JSONObject().put("status", "tracked").put("items", items.length()));
    }

    private MockResponse trackPriceTest(JSONObject body) throws JSONException {
        String variant = body.optString("variant");
        if (!apps.has(body.optString("appId")) || !(variant.equals("A") || variant.equals("B"))
                || body.optString("deviceId").isEmpty()) {
            return message(400, "appId, a variant (A or B) and deviceId are needed");
        }
        return json(200, new JSONObject().put("status", "tracked").put("variant", variant));
    }

    /** The app's configuration as served; tests change it before the app loads it. */
    public JSONObject config(String appId) {
        return apps.optJSONObject(appId).optJSONObject("config");
    }

    private JSONObject checkoutData(String appId) {
        JSONObject app = apps.optJSONObject(appId);
        return app == null ? null : app.optJSONObject("checkout");
    }

    /** "gid://shopify/Customer/1001", Base64 encoded, gives "1001". */
    private static String decodeCustomerId(String gid) {
        try {
            String decoded = new String(Base64.getDecoder().decode(gid), StandardCharsets.UTF_8);
            return decoded.substring(decoded.lastIndexOf('/') + 1);
        } catch (IllegalArgumentException e) {
            return "";
        }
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

    /** The app's delivery data (zip codes, areas, calendar, stores, products, ...). */
    private JSONObject delivery(String appId) throws JSONException {
        return apps.getJSONObject(appId).getJSONObject("delivery");
    }

    private MockResponse validateZipcode(String appId, String zipcode) throws JSONException {
        boolean served = !zipcode.isEmpty() && has(delivery(appId).getJSONArray("zipcodes"), zipcode);
        return status(served, served ? "We deliver to " + zipcode : "Sorry, we do not deliver to " + zipcode);
    }

    /** The areas of the country; every area when no country is given. */
    private MockResponse deliveryAreas(String appId, String country) throws JSONException {
        JSONArray areas = delivery(appId).getJSONArray("areas");
        JSONArray found = new JSONArray();
        for (int i = 0; i < areas.length(); i++) {
            if (country.isEmpty() || areas.getJSONObject(i).getString("country").equalsIgnoreCase(country)) {
                found.put(new JSONObject().put("name", areas.getJSONObject(i).getString("name")));
            }
        }
        return json(200, new JSONObject().put("areas", found));
    }

    /** The slots on the weekday of the date (epoch seconds) in the area, or in any area when none is given. */
    private MockResponse deliverySlots(String appId, String date, String area) throws JSONException {
        String day = new SimpleDateFormat("EEE", Locale.US).format(new Date(Long.parseLong(date) * 1000));
        JSONArray areas = delivery(appId).getJSONArray("areas");
        JSONArray slots = new JSONArray();
        for (int i = 0; i < areas.length(); i++) {
            JSONArray times = areas.getJSONObject(i).getJSONObject("slots").optJSONArray(day.toLowerCase(Locale.US));
            boolean wanted = area.isEmpty() || areas.getJSONObject(i).getString("name").equals(area);
            for (int j = 0; wanted && times != null && j < times.length(); j++) {
                if (!has(slots, times.getString(j))) slots.put(times.getString(j));
            }
        }
        return json(200, new JSONObject().put("slots", slots));
    }

    /** From the opening date to booking_days ahead; the shop's closed weekdays and the region's disabled. */
    private MockResponse deliveryCalendar(String appId, String region) throws JSONException {
        JSONObject delivery = delivery(appId);
        JSONArray closed = new JSONArray(delivery.getJSONArray("closed").toString());
        JSONArray areas = delivery.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            JSONArray more = areas.getJSONObject(i).optJSONArray("closed");
            for (int j = 0; more != null && areas.getJSONObject(i).getString("name").equals(region) && j < more.length(); j++) {
                closed.put(more.getString(j));
            }
        }
        Calendar last = Calendar.getInstance();
        last.add(Calendar.DAY_OF_MONTH, delivery.getInt("booking_days"));
        return json(200, new JSONObject().put("type", "disabled").put("status", "active").put("days", closed)
                .put("minDate", delivery.getString("opening_date"))
                .put("maxDate", new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(last.getTime())));
    }

    /** Each known line with its stock, price and the delivery methods its product allows. */
    private MockResponse zapietCart(String appId, JSONArray lines) throws JSONException {
        JSONObject delivery = apps.has(appId) ? apps.getJSONObject(appId).optJSONObject("delivery") : null;
        if (delivery == null || !delivery.has("products")) {
            return cartStock(appId, lines);
        }
        JSONObject known = delivery.getJSONObject("products");
        JSONArray found = new JSONArray();
        for (int i = 0; lines != null && i < lines.length(); i++) {
            String variantId = lines.getJSONObject(i).optString("variant_id");
            JSONObject product = known.optJSONObject(variantId);
            if (product != null) {
                JSONArray methods = product.getJSONArray("methods");
                found.put(new JSONObject().put("id", lines.getJSONObject(i).optString("product_id"))
                        .put("variant_id", variantId).put("price", product.getDouble("price"))
                        .put("available_quantity", product.getInt("stock")).put("shipping_available", has(methods, "shipping"))
                        .put("delivery_available", has(methods, "delivery")).put("pickup_available", has(methods, "pickup")));
            }
        }
        return json(200, new JSONObject().put("products", found));
    }

    /** An id for the order's delivery method. */
    private MockResponse zapietOrderId(JSONObject body) throws JSONException {
        String method = body.getJSONObject("attributes").optString("Checkout-Method");
        if (body.getJSONArray("items").length() == 0 || method.isEmpty()) {
            return message(400, "items and Checkout-Method are needed");
        }
        return json(200, new JSONObject().put("id", "ZAP-" + method.toUpperCase(Locale.US) + "-" + (++zapietOrders)));
    }

    /** Delivery needs a served barangay, pickup a time within the pickup hours; neither a past date. */
    private MockResponse validateCustomDelivery(JSONObject body) throws JSONException {
        JSONObject delivery = delivery(body.getString("appId"));
        JSONArray hours = delivery.getJSONArray("pickup_hours");
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        String barangay = body.optString("barangay");
        String time = body.optString("pickupTime");
        String option = body.optString("serviceOption");
        if (body.optString("date").compareTo(today) < 0) {
            return status(false, "Please choose a date from " + today);
        } else if (option.equals("delivery") && !has(delivery.getJSONArray("barangays"), barangay)) {
            return status(false, "We do not deliver to " + barangay + " yet");
        } else if (option.equals("pickup") && (time.compareTo(hours.getString(0)) < 0 || time.compareTo(hours.getString(1)) > 0)) {
            return status(false, "Pickup is possible from " + hours.getString(0) + " to " + hours.getString(1));
        }
        return status(true, "Booked for " + body.optString("date"));
    }

    /** The app's discounts the cart qualifies for, and a cart URL that carries their codes. */
    private MockResponse stackDiscounts(JSONObject body) throws JSONException {
        String appId = body.getString("appId");
        JSONArray items = body.getJSONArray("items");
        int quantity = 0;
        double subtotal = 0;
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            quantity += item.getInt("quantity");
            subtotal += item.getInt("quantity") * item.getDouble("price");
            lines.add(item.getString("variantId") + ":" + item.getInt("quantity"));
        }
        JSONArray rules = delivery(appId).getJSONArray("stack_discounts");
        JSONArray discounts = new JSONArray();
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (quantity >= rule.optInt("min_quantity") && subtotal >= rule.optDouble("min_subtotal", 0)) {
                double amount = rule.has("percent") ? subtotal * rule.getDouble("percent") / 100 : rule.getDouble("amount");
                discounts.put(new JSONObject().put("title", rule.getString("title")).put("amount", amount));
                codes.add(rule.getString("code"));
            }
        }
        String url = codes.isEmpty() ? "" : "https://" + config(appId).getJSONObject("constants").getString("SHOPIFY_DOMAIN")
                + "/cart/" + String.join(",", lines) + "?discount=" + String.join(",", codes);
        return json(200, new JSONObject().put("discounts", discounts).put("checkout_url", url));
    }

    private static MockResponse status(boolean success, String text) throws JSONException {
        return json(200, new JSONObject().put("status", success ? "success" : "error").put("message", text));
    }

    private static boolean has(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equalsIgnoreCase(value)) return true;
        }
        return false;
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
            JSONObject customer = customers.getJSONObject(i);
            if (customer.getString("app_id").equals(appId) && customer.getString("email").equalsIgnoreCase(email.trim())) {
                return customer;
            }
        }
        return null;
    }

    private JSONObject customerById(String appId, String customerId) throws JSONException {
        for (int i = 0; i < customers.length(); i++) {
            JSONObject customer = customers.getJSONObject(i);
            if (customer.getString("app_id").equals(appId) && customer.getString("id").equals(customerId)) {
                return customer;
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
