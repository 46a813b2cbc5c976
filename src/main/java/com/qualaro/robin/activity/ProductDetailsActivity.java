package com.qualaro.robin.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Product details screen; opened with the "productID" and "source" extras. */
public class ProductDetailsActivity extends AppCompatActivity {
}
