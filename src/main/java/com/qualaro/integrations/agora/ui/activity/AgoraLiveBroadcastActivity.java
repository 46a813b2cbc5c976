package com.qualaro.integrations.agora.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Live broadcast screen of the store owner. */
public class AgoraLiveBroadcastActivity extends AppCompatActivity {
}
