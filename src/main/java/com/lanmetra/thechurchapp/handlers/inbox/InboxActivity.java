/*
 * Shows the inbox screen. On creation, if no navigation handler is set yet, it makes an
 * InboxHandler, gets its fragment, starts the data load and shows the fragment.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.os.Bundle;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;

/**
 * The activity for an inbox
 */
public class InboxActivity extends FullscreenFragmentActivity
{
    /**
     * called to create and show an inbox handler
     */
    private void createAndShowHandler()
    {
        navigationHandler = new InboxHandler();
        HandlerFragment fragment = navigationHandler.getFragment();
        // The fragment is created before loading because loadData can report a disabled inbox
        // straight to it through showError.
        navigationHandler.loadData();
        showFragment(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (navigationHandler == null)
        {
            createAndShowHandler();
        }
    }
}
