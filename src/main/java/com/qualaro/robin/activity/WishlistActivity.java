package com.qualaro.robin.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Wishlist screen. */
public class WishlistActivity extends AppCompatActivity {
}
