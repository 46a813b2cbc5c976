package com.qualaro.robin.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Web page screen (checkout and links); opened with the "url" and "screenName" extras. */
public class BrowserActivity extends AppCompatActivity {
}
