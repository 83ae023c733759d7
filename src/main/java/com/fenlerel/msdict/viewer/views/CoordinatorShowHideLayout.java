/*
 * Expands or collapses the first child, an AppBarLayout, when a checkable button is clicked, and
 * keeps the button's checked state matching the bar's scroll direction. setHiderButton casts
 * getChildAt(0), so it needs the children added first; it then applies the button's current state
 * to the bar.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * CoordinatorLayout whose first child, an {@link AppBarLayout}, is expanded
 * or collapsed by a toggle button.
 */
public class CoordinatorShowHideLayout extends CoordinatorLayout
{
    int touchSlop = 0;
    private int headerHeight = 0;
    private int lastOffset = 0;
    private CompoundButton hiderButton;
    private View.OnClickListener clickListener;

    public CoordinatorShowHideLayout(Context context)
    {
        super(context);
        initListeners();
    }

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initListeners();
    }

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initListeners();
    }

    private void initListeners()
    {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // The button's checked state after the click is the requested state: checked expands,
        // unchecked collapses.
        clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setExpandedState(((CompoundButton)view).isChecked());
            }
        };
    }

    private void setExpandedState(boolean expanded)
    {
        int header = headerHeight;
        AppBarLayout appBarLayout = (AppBarLayout)getChildAt(0);
        appBarLayout.setExpanded(expanded, true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Records the first child's height after every layout.
        headerHeight = getChildAt(0).getHeight();
    }

    public void setHiderButton(CompoundButton hiderButton)
    {
        this.hiderButton = hiderButton;
        if(this.hiderButton != null)
            this.hiderButton.setOnClickListener(clickListener);

        AppBarLayout appBarLayout = (AppBarLayout)getChildAt(0);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i)
            {
                // The AppBarLayout offset is 0 when fully expanded and negative when collapsed, so
                // a rising offset (for example -50 to -20) checks the button and a falling one
                // unchecks it. Equal offsets leave it unchanged.
                if(CoordinatorShowHideLayout.this.hiderButton != null)
                    if(lastOffset != i)
                        CoordinatorShowHideLayout.this.hiderButton.setChecked(lastOffset < i);
                lastOffset = i;
            }
        });
        // Applies the button's current state to the bar at once.
        setExpandedState(hiderButton.isChecked());
    }
}
