package com.qualaro.robin.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Register screen; opened with the "isRegister", "isGuest" and "source" extras. */
public class RegisterActivity extends AppCompatActivity {
}
