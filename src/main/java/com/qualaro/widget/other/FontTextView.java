/*
 * Text view that calls applyTypeface in each constructor, after the superclass has applied the
 * layout attributes. The button, check box and edit text in this package call the same static
 * method, so all four take the app typeface the same way.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.core.model.Constants;

/**
 * A text view drawn in the app's default typeface ({@link Constants#TYPEFACE_DEFAULT}) when one is set.
 */
public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        super(context);
        applyTypeface(this);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(this);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(this);
    }

    /** Sets the default typeface on a text widget, keeping the style (bold, italic) given in the layout. */
    static void applyTypeface(TextView view) {
        if (Constants.TYPEFACE_DEFAULT != null) {
            // The style is read from the current typeface before it is replaced, so bold set in
            // the layout survives; a view with no typeface counts as normal style.
            view.setTypeface(Constants.TYPEFACE_DEFAULT, view.getTypeface() != null ? view.getTypeface().getStyle() : Typeface.NORMAL);
        }
    }
}
