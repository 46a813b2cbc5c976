/*
 * Shows the shop's pickup stores and records the one the user taps. onCreate requests the store
 * list from the backend and fills a plain list with the store names. A tap hands the matching
 * store JSON to select, which copies it into the static selection fields and closes the screen, so
 * the screen that opened the list reads the choice from those statics.
 */
package com.qualaro.robin.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ResponseCallback;
import com.qualaro.utils.SessionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.model.Address;
import app.core.model.Constants;

/**
 * Pickup store list: the shop's stores from the backend; tapping one keeps it as the selected
 * store (these statics) and closes the list.
 */
public class StoreListActivity extends AppCompatActivity {
    public static String selectedStoreId = "";
    public static String selectedStoreName = "";
    /** The selected store's address; null before a store is picked. */
    public static Address selectedStoreAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        // The app id is percent-encoded so characters such as & or spaces cannot break the query
        // string.
        ApiClient.get(ApiClient.url("/v1/zapiet/stores?appId=" + Uri.encode(Constants.APP_ID)),
                new ResponseCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONArray stores = response.optJSONArray("stores");
                        List<String> names = new ArrayList<>();
                        // A response without a stores array leaves the list empty, so nothing can
                        // be tapped.
                        for (int i = 0; stores != null && i < stores.length(); i++) {
                            names.add(stores.optJSONObject(i).optString("name"));
                        }
                        list.setAdapter(new ArrayAdapter<>(StoreListActivity.this,
                                android.R.layout.simple_list_item_1, names));
                        // The tapped position indexes the stores array directly, which lines up
                        // because names were added in the same order, one per store.
                        list.setOnItemClickListener((parent, view, position, id) ->
                                select(stores.optJSONObject(position)));
                    }

                    @Override
                    public void onError(String message) {
                        // On failure the list stays empty and only the toast tells the user why.
                        SessionUtils.showErrorToast(StoreListActivity.this, message);
                    }
                });
    }

    private void select(JSONObject store) {
        // The store's name goes into the first-name field so the address reads like a recipient;
        // other address fields are not set here.
        Address address = new Address();
        address.setFirstName(store.optString("name"));
        address.setAddress1(store.optString("address1"));
        address.setCity(store.optString("city"));
        address.setZipcode(store.optString("zip"));
        address.setCountry(store.optString("country"));
        selectedStoreId = store.optString("id");
        selectedStoreName = store.optString("name");
        selectedStoreAddress = address;
        // Closing right away returns to the screen that opened the list.
        finish();
    }
}
