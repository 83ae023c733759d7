/*
 * ToggleButton that replaces any value passed to setElevation with zero; its constructors only
 * forward to the superclass.
 */
package com.fenlerel.msdict.viewer.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class ToggleButtonNoElevation extends ToggleButton {

    public ToggleButtonNoElevation(Context context) {
        super(context);
    }

    public ToggleButtonNoElevation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButtonNoElevation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ToggleButtonNoElevation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Discarding the requested value keeps the button flat, with no elevation shadow from this
     * call.
     */
    @Override
    public void setElevation(float elevation) {
        super.setElevation(0);
    }
}
