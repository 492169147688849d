/*
 * Full-screen activity that shows the browser layout and leaves its top bar unchanged whenever the
 * top bar style changes.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;

import com.lanmetra.thechurchapp.R;

public class BrowserActivity extends FullscreenFragmentActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.browser_activity;
    }


    @Override
    public void onTopBarStyleChanged() {
        // do nothing
    }


}
