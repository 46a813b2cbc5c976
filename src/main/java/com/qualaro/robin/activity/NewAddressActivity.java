package com.qualaro.robin.activity;

import androidx.appcompat.app.AppCompatActivity;

/** New address screen. */
public class NewAddressActivity extends AppCompatActivity {
}
