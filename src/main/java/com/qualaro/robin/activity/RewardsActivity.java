package com.qualaro.robin.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Rewards screen. */
public class RewardsActivity extends AppCompatActivity {
}
