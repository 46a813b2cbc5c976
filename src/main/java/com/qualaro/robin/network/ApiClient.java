/*
 * Every public call funnels into execute. The URL is resolved by url and query parameters are
 * added by withQuery; OkHttp then runs the request on its own threads and reads the whole body
 * there. Only after that is a single callback posted to the main looper. JSON callers get the
 * buffered body through asJson, which parses it, and product callers go through postForProducts
 * into ProductsCallback. Each request ends in exactly one onSuccess or onError. That includes the
 * early failures for offline, bad URLs and bad request JSON, which are posted too, so callers
 * never get an answer inside their own call.
 */
package com.qualaro.robin.network;

import android.os.Handler;
import android.os.Looper;

import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.kotlin.MyApplicationKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.core.model.Constants;
import app.core.model.DeliveryArea;
import app.core.model.Product;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's client for its backend: one shared OkHttp client, JSON in and out. Every answer is
 * delivered on the main thread; no network gives "NO INTERNET CONNECTION", a broken connection
 * "Connection lost", a non-2xx answer its "message" (else the HTTP status text).
 */
public class ApiClient {

    /**
     * SplashActivityKt compares against this exact text to decide whether to offer a retry.
     */
    private static final String NO_INTERNET = "NO INTERNET CONNECTION";
    private static final String CONNECTION_LOST = "Connection lost";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client for the whole app, so its connection pool and threads are shared across every
     * call.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** A path ("/v1/...") resolved against Constants.BASE_API_URL; a full URL is kept as it is. */
    public static String url(String path) {
        // For example, "/v1/x" and "v1/x" both become BASE_API_URL followed by "/v1/x"; the base's
        // own ending is not examined.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return Constants.BASE_API_URL + (path.startsWith("/") ? "" : "/") + path;
    }

    public static void get(String url, ResponseCallback<JSONObject> callback) {
        // A builder with no method set sends a GET.
        execute(new Request.Builder(), url, asJson(callback));
    }

    public static void post(String url, JSONObject body, ResponseCallback<JSONObject> callback) {
        execute(new Request.Builder().post(RequestBody.create(body.toString(), JSON)), url, asJson(callback));
    }

    /** A GET carrying each key of headers as a header. */
    public static void getWithHeaders(String url, JSONObject headers, ResponseCallback<JSONObject> callback) {
        execute(withHeaders(new Request.Builder(), headers), url, asJson(callback));
    }

    /** A POST carrying each key of headers as a header. */
    public static void postWithHeaders(String url, JSONObject headers, JSONObject body,
                                       ResponseCallback<JSONObject> callback) {
        Request.Builder builder = new Request.Builder().post(RequestBody.create(body.toString(), JSON));
        execute(withHeaders(builder, headers), url, asJson(callback));
    }

    /**
     * The caller gets the body as bytes held in memory, unparsed, and reads it on the main thread.
     */
    public static void postRaw(String url, JSONObject body, RawResponseCallback callback) {
        execute(new Request.Builder().post(RequestBody.create(body.toString(), JSON)), url, callback);
    }

    /** The areas the store delivers to in the cart's country (every area when CartActivity.countryIso is empty). */
    public static void fetchDeliveryAreas(ResponseCallback<List<DeliveryArea>> callback) {
        String url = withQuery("/v1/delivery/areas", "appId", Constants.APP_ID, "country", CartActivity.countryIso);
        get(url, new ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                List<DeliveryArea> areas = new ArrayList<>();
                JSONArray array = response.optJSONArray("areas");
                // A missing "areas" array yields an empty list as a success, not an error.
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        DeliveryArea area = new DeliveryArea();
                        // Only the name is copied; an item without a name gets an empty one.
                        area.name = item.optString("name");
                        areas.add(area);
                    }
                }
                callback.onSuccess(areas);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /** The delivery time slots of a day (epoch seconds) in an area (none: every area). */
    public static void fetchDeliverySlots(String epochSeconds, DeliveryArea area,
                                          ResponseCallback<List<String>> callback) {
        // With no area, the parameter is still sent, with an empty value.
        String url = withQuery("/v1/delivery/slots", "appId", Constants.APP_ID, "date", epochSeconds,
                "area", area == null ? "" : area.name);
        get(url, new ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                List<String> slots = new ArrayList<>();
                JSONArray array = response.optJSONArray("slots");
                for (int i = 0; array != null && i < array.length(); i++) {
                    // optString turns non-string entries into text, so a number 9 in the array
                    // becomes "9".
                    slots.add(array.optString(i));
                }
                callback.onSuccess(slots);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /** Checks a zipcode; the request is the cart's JSON ({"appid", "check_type", "zipcode"}). */
    public static void validateZipcode(String jsonBody, ProductsCallback callback) {
        postForProducts("/v1/zipcode/validate", jsonBody, callback);
    }

    /** The current data of the products with these comma-separated ids. */
    public static void fetchProductsByIds(String commaSeparatedIds, ProductsCallback callback) {
        // The ids go as one quoted JSON string, not an array: "12,34" becomes {"ids":"12,34"},
        // with quotes and backslashes escaped.
        postForProducts("/v1/products/by-ids", "{\"ids\":" + JSONObject.quote(commaSeparatedIds) + "}", callback);
    }

    /** The delivery options of the cart's lines; the request is {"products": [...]}. */
    public static void fetchZapietCart(String jsonBody, ProductsCallback callback) {
        postForProducts("/v1/zapiet/cart", jsonBody, callback);
    }

    /** The stock of the cart's lines; the request is {"products": [...]}. */
    public static void fetchCartStock(String jsonBody, ProductsCallback callback) {
        postForProducts("/v1/cart/stock", jsonBody, callback);
    }

    /**
     * Receives an answer that lists products: onProductsLoaded gets the listed products and the
     * same products one per product id, both never null (empty when the answer lists none). A
     * failed call is logged and handled as an answer without products.
     */
    public static class ProductsCallback {

        /**
         * For example, answer products with ids A, B, A give fresh with three entries and products
         * [A, B]; the first product of each id wins.
         */
        public void onResponse(JSONObject response) {
            List<Product> fresh = ResponseParser.parseProducts(response);
            if (fresh == null) {
                fresh = new ArrayList<>();
            }
            List<Product> products = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (Product product : fresh) {
                if (ids.add(product.getProductID())) {
                    products.add(product);
                }
            }
            onProductsLoaded(fresh, products);
        }

        /**
         * Does nothing by default; callers override it, and it is also reached after errors.
         */
        public void onProductsLoaded(List<Product> fresh, List<Product> products) {
        }

        public void onError(String message) {
            MyApplicationKt.logException(new Exception(message), false);
            // An empty object goes through the same parsing path, so onProductsLoaded still runs
            // after a failure.
            onResponse(new JSONObject());
        }
    }

    /**
     * The body string must parse as a JSON object; appId is sent in the query, not in the body.
     */
    private static void postForProducts(String path, String jsonBody, ProductsCallback callback) {
        JSONObject body;
        try {
            body = new JSONObject(jsonBody);
        } catch (JSONException e) {
            // Posted rather than called directly, so a bad body, like every other outcome, is
            // answered on the main thread after this call returns.
            onMain(() -> callback.onError("Invalid request: " + e.getMessage()));
            return;
        }
        post(withQuery(path, "appId", Constants.APP_ID), body, new ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onResponse(response);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    private static Request.Builder withHeaders(Request.Builder builder, JSONObject headers) {
        // header replaces an earlier value of the same name, and optString turns non-string values
        // into text.
        for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
            String key = keys.next();
            builder.header(key, headers.optString(key));
        }
        return builder;
    }

    /**
     * Arguments pair up as name, value, and a trailing name without a value is dropped. For
     * example, ("/v1/x", "appId", "7", "area", "") gives BASE_API_URL/v1/x?appId=7&area= with the
     * values percent-encoded.
     */
    private static String withQuery(String path, String... namesAndValues) {
        HttpUrl parsed = HttpUrl.parse(url(path));
        // An unparseable URL comes back without its parameters, and the request goes on from
        // there.
        if (parsed == null) {
            return url(path);
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            builder.addQueryParameter(namesAndValues[i], namesAndValues[i + 1]);
        }
        return builder.build().toString();
    }

    /** Reads a buffered answer as JSON (an empty body is {}). */
    private static RawResponseCallback asJson(ResponseCallback<JSONObject> callback) {
        return new RawResponseCallback() {
            @Override
            public void onSuccess(ResponseBody body) {
                JSONObject json;
                try {
                    // The body was buffered in execute, so reading it here does no network work;
                    // text that is only whitespace counts as empty.
                    String text = body.string().trim();
                    json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (IOException | JSONException e) {
                    // A top-level array or plain text fails as a JSON object and reaches onError
                    // with the parser's message.
                    callback.onError("Invalid response: " + e.getMessage());
                    return;
                }
                callback.onSuccess(json);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        };
    }

    /** Sends the request off the main thread and hands the buffered answer back on the main thread. */
    private static void execute(Request.Builder builder, String url, RawResponseCallback callback) {
        // Checked before anything is built; the failure is still posted, never returned directly.
        if (!isOnline()) {
            onMain(() -> callback.onError(NO_INTERNET));
            return;
        }
        Request request;
        try {
            // url is applied again, and a full URL from withQuery passes through unchanged. A
            // malformed URL makes build throw.
            request = builder.url(url(url)).build();
        } catch (IllegalArgumentException e) {
            onMain(() -> callback.onError("Invalid URL: " + url));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp reports timeouts, unreachable hosts and cancellation here, all under the
                // same message.
                onMain(() -> callback.onError(CONNECTION_LOST));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read fully and closed on OkHttp's thread. Only the in-memory copy
                // crosses to the main thread, so the callback never touches the connection.
                try (ResponseBody body = response.body()) {
                    byte[] bytes = body == null ? new byte[0] : body.bytes();
                    MediaType type = body == null ? null : body.contentType();
                    if (response.isSuccessful()) {
                        ResponseBody buffered = ResponseBody.create(bytes, type);
                        onMain(() -> callback.onSuccess(buffered));
                    } else {
                        // Error bodies are decoded as UTF-8 whatever their declared charset.
                        String message = errorMessage(new String(bytes, StandardCharsets.UTF_8), response);
                        onMain(() -> callback.onError(message));
                    }
                } catch (IOException e) {
                    // Reading can fail midway, which also counts as a lost connection.
                    onMain(() -> callback.onError(CONNECTION_LOST));
                }
            }
        });
    }

    /**
     * For example, a 404 with body {"message":"Not found"} gives "Not found". An HTML body falls
     * back to the status text, and with an empty reason phrase, as over HTTP/2, to "HTTP 404".
     */
    private static String errorMessage(String body, Response response) {
        try {
            String message = new JSONObject(body).optString("message");
            if (!message.isEmpty()) {
                return message;
            }
        } catch (JSONException ignored) {
            // not JSON: the status text says it
        }
        return response.message().isEmpty() ? "HTTP " + response.code() : response.message();
    }

    /** Whether the device is online; before the application exists this cannot be told, so it is assumed. */
    private static boolean isOnline() {
        try {
            return MyApplicationKt.isNetworkAvailable();
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static void onMain(Runnable action) {
        // Posting queues the action, so even a call made on the main thread runs only after the
        // current code returns.
        new Handler(Looper.getMainLooper()).post(action);
    }
}
