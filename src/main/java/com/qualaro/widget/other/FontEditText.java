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
        applyTypeface();
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    /** Keeps the style (bold, italic) given in the layout. */
    private void applyTypeface() {
        if (Constants.TYPEFACE_DEFAULT != null) {
            setTypeface(Constants.TYPEFACE_DEFAULT, getTypeface() != null ? getTypeface().getStyle() : 0);
        }
    }
}
