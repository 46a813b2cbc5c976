/*
 * Home screen that fills its whole content area with the bottom-bar fragment and passes requests
 * to show the home tab on to it.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.qualaro.robin.fragment.MainFragment;

/** Home screen: hosts the bottom bar (MainFragment) with its home, cart and account tabs. */
public class HomeActivity extends AppCompatActivity {

    private MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainFragment = new MainFragment();
        // commitNow attaches the fragment before onCreate returns, so openHome can reach it at
        // once.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mainFragment).commitNow();
    }

    /** Shows the home tab (the cart's start-shopping button and an emptied cart call this). */
    public void openHome() {
        mainFragment.openHomeTab();
    }
}
