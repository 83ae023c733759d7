/*
 * Subclasses the ads library's MediaView, forwarding only the two-argument constructor used when
 * inflating from layouts.
 */
package com.fenlerel.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.formats.MediaView;

public class AdjustableMediaView extends MediaView
{
    public AdjustableMediaView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }
}
