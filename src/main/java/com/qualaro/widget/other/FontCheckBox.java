/*
 * Check box whose three constructors each call FontTextView.applyTypeface after the superclass has
 * read the layout attributes. The app typeface replaces the family and the layout's bold or italic
 * style is kept; with none set it is a plain AppCompatCheckBox.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.core.model.Constants;

/**
 * A check box drawn in the app's default typeface ({@link Constants#TYPEFACE_DEFAULT}) when one is set.
 */
public class FontCheckBox extends AppCompatCheckBox {

    public FontCheckBox(Context context) {
        super(context);
        FontTextView.applyTypeface(this);
    }

    public FontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontTextView.applyTypeface(this);
    }

    public FontCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontTextView.applyTypeface(this);
    }
}
