package com.qualaro.robin.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Pickup store list; the store picked last is kept in these statics. */
public class StoreListActivity extends AppCompatActivity {
    public static String selectedStoreId = "";
    public static String selectedStoreName = "";
}
