/*
 * Adds a share item to a menu at run time. Clicking it calls the optional listener, then starts a
 * chooser for the data's share intent, titled with the data's title. The item is removed first on
 * every call, so calling setup without data also takes away an item added earlier.
 */
package com.lanmetra.widgets;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.util.SharingData;

/**
 * The share item of a screen's menu (menuitem_share): tapping it offers the SharingData through the
 * system share sheet. A menu set up without shareable data has no share item.
 */
public class TCAShareActionProvider
{
    public interface OnPreparedShareMenuListener
    {
        /**
         * Called when the share sheet is about to open.
         */
        void onPreparedShareMenu();
    }

    public static void setup(final Activity activity, Menu menu, final SharingData sharingData, final OnPreparedShareMenuListener listener)
    {
        // A menu set up again (new data) gets one share item at most.
        menu.removeItem(R.id.menuitem_share);
        if (activity == null || sharingData == null || !sharingData.hasData())
        {
            return;
        }

        MenuItem item = menu.add(Menu.NONE, R.id.menuitem_share, Menu.NONE, R.string.button_share);
        item.setIcon(R.drawable.icon_actionmenu_share);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                // The listener always runs before the chooser starts.
                if (listener != null)
                {
                    listener.onPreparedShareMenu();
                }
                activity.startActivity(Intent.createChooser(sharingData.getShareIntent(), sharingData.title));
                // Returning true marks the click as handled, so the activity's own menu handling
                // never sees it.
                return true;
            }
        });
    }
}
