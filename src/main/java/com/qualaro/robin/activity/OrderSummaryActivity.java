package com.qualaro.robin.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Order summary screen, opened before payment. */
public class OrderSummaryActivity extends AppCompatActivity {
    /** Discount code the cart hands to the summary (store credits); null when none. */
    public static String discountCode;
}
