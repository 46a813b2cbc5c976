// Stands in for the android-snowfall library's view, which no registry here serves; it draws nothing.
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain view in the place of the snowfall animation view.
 */
public class SnowfallView extends View {

    public SnowfallView(Context context) {
        super(context);
    }

    /**
     * Ignores the snowfall attributes in attrs and draws no flakes, unlike the library's view.
     */
    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
