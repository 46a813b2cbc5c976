/*
 * Stacks a centred title, a 24 dp icon and a 24 dp indeterminate spinner in one FrameLayout and
 * shows one of them at a time. startLoading and stopLoading switch between spinner and title, and
 * showSuccess and showFailure go through showIcon, which hides both and scales an icon in. The
 * loading flag and clickability change together, and the click listener runs the Kotlin lambda
 * only while not loading. showFailure schedules backToTitle on the view, and every state change
 * and detaching cancels it first, so an old failure cannot undo a newer state.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.core.model.Constants;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A button that shows its title, then a spinner while work runs, then a done or close icon.
 * A failure icon turns back into the title after the animation duration.
 */
public class RobinLoadingButton extends FrameLayout {

    private final TextView titleView;
    private final ImageView iconView;
    private final ProgressBar progressBar;
    /**
     * One shared instance, so removeCallbacks can find and cancel the delayed return that
     * showFailure posts.
     */
    private final Runnable backToTitle = this::stopLoading;

    private Drawable closeIcon;
    private Drawable doneIcon;
    /**
     * setTitle turns null into an empty string, so getTitle does not return null.
     */
    private String title = "";
    private int iconColor = Color.WHITE;
    /**
     * Parsed with Color.parseColor in the constructor, so it must be a valid colour string such as
     * "#RRGGBB".
     */
    private String titleColor = Constants.PRIMARY_TEXT_COLOR;
    private int backGroundColorRes;
    /**
     * Milliseconds, used for the spinner fade, the icon scale-in and the delay before a failure
     * goes back to the title.
     */
    private int animationDuration = 500;
    private boolean loading;
    private Function0<Unit> onClick;

    public RobinLoadingButton(Context context) {
        this(context, null);
    }

    public RobinLoadingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RobinLoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 24 dp in pixels, e.g. 72 px at density 3.0; icon and spinner share this size, so they
        // fill the same centred spot.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(Color.parseColor(titleColor));
        if (Constants.TYPEFACE_DEFAULT != null) titleView.setTypeface(Constants.TYPEFACE_DEFAULT);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        iconView = new ImageView(context);
        iconView.setVisibility(GONE);
        addView(iconView, new LayoutParams(iconSize, iconSize, Gravity.CENTER));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(iconSize, iconSize, Gravity.CENTER));

        // setOnClickListener also makes the view clickable; the lambda runs only when one is set
        // and no loading is under way.
        setOnClickListener(v -> {
            if (!loading && onClick != null) onClick.invoke();
        });
    }

    /** Title hidden, spinner shown, clicks ignored. */
    public void startLoading() {
        // Cancels a pending return from showFailure, which would otherwise hide the spinner in the
        // middle of loading.
        removeCallbacks(backToTitle);
        loading = true;
        setClickable(false);
        // INVISIBLE rather than GONE keeps the title's measured size, so a wrap-content button
        // does not shrink while the spinner shows.
        titleView.setVisibility(INVISIBLE);
        iconView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    /** Same state as {@link #startLoading()}, with the spinner fading in. */
    public void startLoadingAnimation() {
        startLoading();
        // Starting from fully transparent on every call makes a repeated call fade in again from
        // zero.
        progressBar.setAlpha(0f);
        progressBar.animate().alpha(1f).setDuration(animationDuration).start();
    }

    /** Back to the clickable title. */
    public void stopLoading() {
        removeCallbacks(backToTitle);
        loading = false;
        setClickable(true);
        progressBar.setVisibility(GONE);
        iconView.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
    }

    /** The done icon; the button stays unclickable. */
    public void showSuccess() {
        showIcon(doneIcon);
    }

    /** The close icon, then the title again after the animation duration. */
    public void showFailure() {
        showIcon(closeIcon);
        // Runs stopLoading after animationDuration, the same time the icon takes to scale in: with
        // 500 ms the title comes back just as the icon reaches full size.
        postDelayed(backToTitle, animationDuration);
    }

    public boolean isLoading() {
        return loading;
    }

    private void showIcon(Drawable icon) {
        removeCallbacks(backToTitle);
        // The icon states count as not loading but stay unclickable; only stopLoading makes the
        // button clickable again.
        loading = false;
        setClickable(false);
        progressBar.setVisibility(GONE);
        titleView.setVisibility(INVISIBLE);
        iconView.setImageDrawable(icon);
        // The tint is set again on every show, so the icon uses the latest iconColor.
        iconView.setColorFilter(iconColor);
        iconView.setVisibility(VISIBLE);
        // Scale starts at zero, so the icon grows to full size over animationDuration.
        iconView.setScaleX(0f);
        iconView.setScaleY(0f);
        iconView.animate().scaleX(1f).scaleY(1f).setDuration(animationDuration).start();
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    /** The action run on a click while the button is not loading. */
    public void setRobinLoadingButtonClick(Function0<Unit> onClick) {
        this.onClick = onClick;
    }

    public Drawable getCloseIcon() {
        return closeIcon;
    }

    public void setCloseIcon(Drawable closeIcon) {
        this.closeIcon = closeIcon;
    }

    public Drawable getDoneIcon() {
        return doneIcon;
    }

    public void setDoneIcon(Drawable doneIcon) {
        this.doneIcon = doneIcon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        titleView.setText(this.title);
    }

    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
        iconView.setColorFilter(iconColor);
        // The spinner takes the same colour as the icons.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(iconColor));
    }

    public String getTitleColor() {
        return titleColor;
    }

    /** A colour string such as "#FFFFFF". */
    public void setTitleColor(String titleColor) {
        // Parsed before the field is stored, so an invalid string throws and the field keeps its
        // previous colour string.
        titleView.setTextColor(Color.parseColor(titleColor));
        this.titleColor = titleColor;
    }

    public int getBackGroundColorRes() {
        return backGroundColorRes;
    }

    /** A colour resource id; a shaped background keeps its shape and takes the colour. */
    public void setBackGroundColorRes(int backGroundColorRes) {
        this.backGroundColorRes = backGroundColorRes;
        // Resolved at once, so the id must name a colour resource; 0 or an unknown id throws.
        int color = ContextCompat.getColor(getContext(), backGroundColorRes);
        Drawable background = getBackground();
        // mutate gives this view its own drawable state, so recolouring the shape does not change
        // other views loaded from the same resource.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else {
            setBackgroundColor(color);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending failure return so it does not run after the view has left the window.
        removeCallbacks(backToTitle);
        super.onDetachedFromWindow();
    }
}
