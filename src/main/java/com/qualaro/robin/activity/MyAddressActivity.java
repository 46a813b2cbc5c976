package com.qualaro.robin.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Address list screen opened after login from the cart. */
public class MyAddressActivity extends AppCompatActivity {
}
