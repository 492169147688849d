/*
 * Thin subclass of the Material BottomSheetDialog that adds no behaviour, giving the app's sheets
 * one shared base type.
 */
package com.lanmetra.widgets;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Base of the player's bottom sheets (playlist, playback speed): a dialog that slides up from the
 * bottom of the screen and is dismissed by a tap outside or a swipe down.
 */
public class BaseSheet extends BottomSheetDialog
{
    public BaseSheet(Context context)
    {
        super(context);
    }
}
