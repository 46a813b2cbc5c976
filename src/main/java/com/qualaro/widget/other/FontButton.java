/*
 * Button whose three constructors each call FontTextView.applyTypeface once the superclass has
 * read the layout attributes. The app typeface replaces the font family while bold or italic from
 * the layout stays; with no app typeface it behaves as a plain AppCompatButton.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.core.model.Constants;

/**
 * A button drawn in the app's default typeface ({@link Constants#TYPEFACE_DEFAULT}) when one is set.
 */
public class FontButton extends AppCompatButton {

    public FontButton(Context context) {
        super(context);
        FontTextView.applyTypeface(this);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontTextView.applyTypeface(this);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontTextView.applyTypeface(this);
    }
}
