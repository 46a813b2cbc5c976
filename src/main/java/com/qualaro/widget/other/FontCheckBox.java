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
        applyTypeface();
    }

    public FontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public FontCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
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
