/*
 * Draws a three-tab bar under a content frame and swaps child fragments into that frame as tabs
 * are picked. selectTab builds the cart or account screen on first use, hides the rest and commits
 * at once. refresh throws the account screen away so the next selection rebuilds it through
 * accountScreen, which picks login or my account from UserManager's current user. The selecting
 * flag marks a running commit so openHomeTab can wait instead of starting a transaction inside
 * another.
 */
package com.qualaro.robin.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.model.Constants;
import app.core.model.UserManager;

import com.hurgiofficial.R;
import com.qualaro.robin.kotlin.ui.login.fragment.LoginFragmentKt;
import com.qualaro.robin.kotlin.ui.myaccount.fragment.MyAccountFragmentKt;
import com.qualaro.utils.SessionUtils;

/**
 * The bottom bar of the home screen: home, cart and account tabs. The account tab holds the login
 * screen while signed out and the my-account screen while signed in. The home tab has no screen
 * of its own.
 */
public class MainFragment extends Fragment {

    /**
     * These values are also indexes into tabs and screens, so they must stay 0 to 2.
     */
    public static final int TAB_HOME = 0, TAB_CART = 1, TAB_ACCOUNT = 2;

    private final TextView[] tabs = new TextView[3];
    /**
     * screens[TAB_HOME] stays null; selecting home only hides the other screens.
     */
    private final Fragment[] screens = new Fragment[3];
    private int selectedTab = TAB_HOME;
    /** True while a tab change runs (screens' onHiddenChanged are called inside it). */
    private boolean selecting;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout content = new FrameLayout(requireContext());
        content.setId(R.id.main_content);
        // Zero height with weight 1 lets the content frame take all the space the tab bar leaves.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(requireContext());
        bar.setBackgroundColor(Color.parseColor(Constants.ACCENT_COLOR));
        int[] titles = {R.string.tab_home, R.string.tab_cart, R.string.tab_account};
        for (int i = 0; i < tabs.length; i++) {
            final int tab = i;
            tabs[i] = new TextView(requireContext());
            tabs[i].setText(titles[i]);
            tabs[i].setGravity(Gravity.CENTER);
            tabs[i].setPadding(0, 36, 0, 36);
            tabs[i].setOnClickListener(v -> selectTab(tab));
            // Zero width with weight 1 splits the bar into three equal tabs; the padding above is
            // in raw pixels.
            bar.addView(tabs[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(bar);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reapplies the remembered tab whenever the view is rebuilt; the first time this is home.
        selectTab(selectedTab);
        SessionUtils.updateCartBadge(requireContext(), requireActivity());
    }

    /** The cart tab's label with the number of cart lines, when there are any. */
    public void setCartBadge(int count) {
        String title = getString(R.string.tab_cart);
        // With a label of Cart and 3 lines this shows Cart (3); 0 or less shows the bare label.
        tabs[TAB_CART].setText(count > 0 ? title + " (" + count + ")" : title);
    }

    /** Shows the given tab's screen, creating it on first use, and hides the others. */
    public void selectTab(int tab) {
        selectedTab = tab;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // A login screen made before a sign-in elsewhere gives way to my account, as in refresh
        if (tab == TAB_ACCOUNT && screens[tab] instanceof LoginFragmentKt && UserManager.getCurrentUser() != null) {
            transaction.remove(screens[tab]);
            screens[tab] = null;
        }
        // Home never gets a screen, so only cart and account are created here.
        if (screens[tab] == null && tab != TAB_HOME) {
            screens[tab] = tab == TAB_CART ? new CartFragmentNew() : accountScreen();
            transaction.add(R.id.main_content, screens[tab]);
        }
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null && i != tab) transaction.hide(screens[i]);
            // The chosen tab is white and opaque, the others light grey at 70% opacity.
            tabs[i].setTextColor(i == tab ? Color.WHITE : Color.parseColor("#DDDDDD"));
            tabs[i].setAlpha(i == tab ? 1f : 0.7f);
        }
        if (screens[tab] != null) transaction.show(screens[tab]);
        // The flag spans commitNow because screens react to being hidden or shown inside it, and a
        // nested commitNow from there would fail while the manager is executing.
        selecting = true;
        try {
            transaction.commitNow();
        } finally {
            selecting = false;
        }
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public Fragment getScreen(int tab) {
        return screens[tab];
    }

    /** Re-picks the account tab's screen after a login or logout, and shows it when selected. */
    public void refresh() {
        if (screens[TAB_ACCOUNT] != null) {
            getChildFragmentManager().beginTransaction().remove(screens[TAB_ACCOUNT]).commitNow();
            screens[TAB_ACCOUNT] = null;
        }
        // When another tab is showing, the account screen is only rebuilt on its next selection.
        if (selectedTab == TAB_ACCOUNT) selectTab(TAB_ACCOUNT);
    }

    /**
     * Selects home and re-picks the account screen (a logout or a lost customer leads here). Called
     * inside a tab change (an account screen shown again without a customer), it runs after it.
     */
    public void openHomeTab() {
        if (selecting) {
            // Posting runs this again on a later main-thread pass, after the current transaction
            // has finished.
            requireView().post(this::openHomeTab);
            return;
        }
        // Home is selected before refresh, so refresh sees another tab and does not rebuild the
        // account screen right away.
        selectTab(TAB_HOME);
        refresh();
    }

    private Fragment accountScreen() {
        // A null current user means signed out, which gives the login screen.
        if (UserManager.getCurrentUser() == null) {
            return LoginFragmentKt.Companion.newInstance(Constants.BOTTOM_BAR_MY_ACCOUNT, this, false);
        }
        return MyAccountFragmentKt.MyAccountFragmentFactory.newInstance(Constants.BOTTOM_BAR_MY_ACCOUNT, this);
    }
}
