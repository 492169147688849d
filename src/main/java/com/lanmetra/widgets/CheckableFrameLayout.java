/*
 * FrameLayout that implements Checkable by keeping a flag and exposing it as
 * android:state_checked, so state-list drawables on this layout react when the flag changes.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable
{
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
    private boolean checked;
    
    public CheckableFrameLayout(Context context)
    {
        super(context);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // One extra slot is reserved for the checked state merged in below; without it,
        // mergeDrawableStates would have no room.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
        {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked)
    {
        this.checked = checked;

        // Refreshing makes onCreateDrawableState run again, so the new flag reaches the drawables.
        refreshDrawableState();
        postInvalidate();
    }

    @Override
    public void toggle()
    {
        setChecked(!checked);
    }
}
