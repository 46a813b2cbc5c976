package com.qualaro.robin.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Multi-vendor checkout screen. */
public class MultiVendorActivity extends AppCompatActivity {
}
