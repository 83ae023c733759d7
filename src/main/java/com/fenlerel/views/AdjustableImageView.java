/*
 * Measures an image so its width follows the drawable's aspect ratio at the height the parent
 * offers, while the height spec passes through unchanged.
 */
package com.fenlerel.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class AdjustableImageView extends AppCompatImageView
{
    public AdjustableImageView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (getDrawable() != null)
        {
            final Drawable drawable = getDrawable();
            float height = drawable.getIntrinsicHeight();
            float width = drawable.getIntrinsicWidth();

            // Only the size of the height spec is read and its mode is ignored.
            int drawableHeight = View.MeasureSpec.getSize(heightMeasureSpec);

            // A zero intrinsic height would divide by zero, so the incoming width spec is kept
            // instead.
            if (height != 0)
            {
                // Scale the width to keep the drawable's aspect ratio at the given height
                int drawableWidth = (int) ((width) * ((drawableHeight) / height));
                // For example, a 200x100 drawable given a height of 300 gets a width of 200 * (300
                // / 100) = 600, forced as EXACTLY.
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(drawableWidth, View.MeasureSpec.EXACTLY);
            }
        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
}
