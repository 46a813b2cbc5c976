/*
 * Keeps cart state in static fields, shared by the cart fragment and other screens without needing
 * this activity.
 */
package com.qualaro.robin.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Cart screen host; the cart fragment shares its state through these statics. */
public class CartActivity extends AppCompatActivity {
    public static String countryIso = "";
    public static boolean refreshShippingProtection = false;
    public static float cartTotal = 0f;
    public static String regionAttributeName = "Delivery-Region";
}
