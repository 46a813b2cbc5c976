// Stand-in for the shop's backend (the real backend cannot be had here): serves the app's paths on 127.0.0.1.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
 * their configuration, details and delivery data, customers, orders). Failed logins, customers created by social
 * login and price-testing devices are kept in memory for the life of the server.
 */
public class BackendStub extends Dispatcher {

    private static final int LOGIN_ATTEMPT_LIMIT = 5;

    private final JSONObject apps;
    private final JSONArray customers;
    private final JSONArray orders;
    private final Map<String, Integer> failedLogins = new HashMap<>();
    /** Price-testing devices: device id to its current session token. */
    private final Map<String, String> deviceTokens = new HashMap<>();
    private int zapietOrders;

    public BackendStub(JSONObject data) throws JSONException {
        apps = data.getJSONObject("apps");
        customers = data.getJSONArray("customers");
        orders = data.getJSONArray("orders");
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
                case "POST /v1/zapiet/cart":
                    return zapietCart(query(url, "appId"), body.optJSONArray("products"));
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

    /** The app's delivery data (zip codes, areas, calendar, stores, products, ...). */
    private JSONObject delivery(String appId) throws JSONException {
        return apps.getJSONObject(appId).getJSONObject("delivery");
    }

    /** The configuration the app loads for appId; a test may change it before the app starts. */
    public JSONObject config(String appId) throws JSONException {
        return apps.getJSONObject(appId).getJSONObject("config");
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
        JSONObject known = delivery(appId).getJSONObject("products");
        JSONArray products = new JSONArray();
        for (int i = 0; lines != null && i < lines.length(); i++) {
            String variant = lines.getJSONObject(i).optString("variant_id");
            JSONObject product = known.optJSONObject(variant);
            if (product != null) {
                JSONArray methods = product.getJSONArray("methods");
                products.put(new JSONObject().put("id", lines.getJSONObject(i).optString("product_id"))
                        .put("variant_id", variant).put("price", product.getDouble("price"))
                        .put("available_quantity", product.getInt("stock")).put("shipping_available", has(methods, "shipping"))
                        .put("delivery_available", has(methods, "delivery")).put("pickup_available", has(methods, "pickup")));
            }
        }
        return json(200, new JSONObject().put("products", products));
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
