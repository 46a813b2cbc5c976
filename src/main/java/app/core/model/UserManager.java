/*
 * Holds the signed-in customer in one static slot and builds that customer from the backend's
 * login JSON. initCurrentUserForLogin reads the fields and addresses through text and
 * parseAddress, which turn missing or null values into empty strings. It records in the preference
 * store which list position holds the default address, and only then installs the new user.
 * logoutUser empties the slot again.
 */
package app.core.model;

import com.qualaro.robin.kotlin.preferences.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The signed-in customer, and the holder of who that is (getCurrentUser is null when signed out).
 */
public class UserManager {
    /**
     * One process-wide slot; nothing here saves it, so it is empty again after the process
     * restarts.
     */
    private static UserManager currentUser;

    public String id = "";
    public String email = "";
    public String name = "";
    public String phoneNumber = "";
    public Address defaultAddress;
    public ArrayList<Address> addressList = new ArrayList<>();
    public Float currentRewardPoints = 0f;

    public static UserManager getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserManager user) {
        currentUser = user;
    }

    public static void logoutUser() {
        currentUser = null;
    }

    /**
     * Reads the backend's customer JSON (id, email, first_name, last_name, phone, addresses,
     * default_address) into a new user and makes it the current one. The default address's index
     * in the address list is stored for my account.
     */
    public static void initCurrentUserForLogin(JSONObject customer) {
        UserManager user = new UserManager();
        user.id = text(customer, "id");
        user.email = text(customer, "email");
        // With first name Ann and no last name the joined "Ann " is trimmed to "Ann"; with both
        // missing the name is "".
        user.name = (text(customer, "first_name") + " " + text(customer, "last_name")).trim();
        user.phoneNumber = text(customer, "phone");
        JSONObject defaultAddress = customer.optJSONObject("default_address");
        int defaultIndex = 0;
        JSONArray addresses = customer.optJSONArray("addresses");
        if (addresses != null) {
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject address = addresses.optJSONObject(i);
                if (address != null) {
                    // An entry counts as the default when its JSON text equals the default_address
                    // text; with no default_address, String.valueOf gives "null", which no
                    // object's text equals, so the index stays 0.
                    if (address.toString().equals(String.valueOf(defaultAddress))) {
                        // Read before the add, so it is the position this entry takes; null
                        // entries are skipped and do not count.
                        defaultIndex = user.addressList.size();
                    }
                    user.addressList.add(parseAddress(address));
                }
            }
        }
        // The preference is written only when a default exists; otherwise any earlier stored index
        // is left as it was.
        if (defaultAddress != null) {
            user.defaultAddress = parseAddress(defaultAddress);
            // My account picks the default from addressList by this index (R.string.default_address)
            PreferenceStore.INSTANCE.put("default_address", defaultIndex);
        }
        // Installed last, so the current user changes only once the new one is fully built.
        setCurrentUser(user);
    }

    private static Address parseAddress(JSONObject json) {
        Address address = new Address();
        address.setFirstName(text(json, "first_name"));
        address.setLastName(text(json, "last_name"));
        address.setAddress1(text(json, "address1"));
        address.setAddress2(text(json, "address2"));
        address.setCity(text(json, "city"));
        address.setState(text(json, "state"));
        address.setCountry(text(json, "country"));
        address.setZipcode(text(json, "zip"));
        address.setPhone(text(json, "phone"));
        address.setEmail(text(json, "email"));
        return address;
    }

    // The value as text; "" when the key is missing or JSON null
    private static String text(JSONObject json, String key) {
        // optString alone would return the text "null" for a JSON null, hence the isNull check
        // first.
        return json.isNull(key) ? "" : json.optString(key, "");
    }
}
