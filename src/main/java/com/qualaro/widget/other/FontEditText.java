/*
 * Edit text whose three constructors each call FontTextView.applyTypeface after the superclass has
 * read the layout attributes. The app typeface replaces the family and the layout's bold or italic
 * style stays; with none set it behaves as a plain AppCompatEditText.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import app.core.model.Constants;

/**
 * An edit text drawn in the app's default typeface ({@link Constants#TYPEFACE_DEFAULT}) when one is set.
 */
public class FontEditText extends AppCompatEditText {

    public FontEditText(Context context) {
        super(context);
        FontTextView.applyTypeface(this);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontTextView.applyTypeface(this);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontTextView.applyTypeface(this);
    }
}
