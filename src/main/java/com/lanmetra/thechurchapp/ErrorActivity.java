/*
 * Hosts an ErrorFragment that shows the error screen described by the launching intent's extras.
 * On first creation the extras go to a new fragment added under FragmentHostActivity.FRAGMENT_TAG.
 * The top and bottom bar builders take their theme from the fragment holding that tag, or fall
 * back to the base activity's builders when none is found. The action bar shows only if the base
 * class allows it, the current instance enables the top bar and "showOptionsMenu" is absent or
 * true.
 */
package com.lanmetra.thechurchapp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BarBuilders;
import com.lanmetra.util.DeviceUtils;


public class ErrorActivity extends BaseActivity
{
    // Fragments
    private ErrorFragment errorFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!DeviceUtils.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.fragment_host_activity);

        setupToolbar();

        // A recreated activity gets its ErrorFragment back from the saved state.
        if (savedInstanceState != null)
            return;

        Bundle extras = getIntent().getExtras();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        errorFragment = new ErrorFragment();
        errorFragment.setArguments(extras);
        // FRAGMENT_TAG is the tag that the bar builder lookups below search for.
        transaction.add(R.id.fragment_container, errorFragment, FragmentHostActivity.FRAGMENT_TAG);
        transaction.commit();
    }

    @Override
    public boolean isActionBarVisible()
    {
        Bundle extras = getIntent().getExtras();
        // Missing extras, or extras without the key, count as true, so a plain launch keeps the
        // bar.
        boolean showOptionsMenu = extras == null || extras.getBoolean("showOptionsMenu", true);
        return super.isActionBarVisible() && ApplicationInstance.getCurrentInstance().displayOptions.showTopBar && showOptionsMenu;
    }

    @Override
    public BarBuilders.BarBuilder getTopBarBuilder()
    {
        // The cast relies on the tagged fragment being a HandlerFragment, which ErrorFragment is.
        HandlerFragment fragment = (HandlerFragment) getSupportFragmentManager().findFragmentByTag(FragmentHostActivity.FRAGMENT_TAG);

        if (fragment != null)
            return fragment.getThemeBuilderForTopBar();
        else
            return super.getTopBarBuilder();
    }

    @Override
    public BarBuilders.BarBuilder getBottomBarBuilder()
    {
        HandlerFragment fragment = (HandlerFragment) getSupportFragmentManager().findFragmentByTag(FragmentHostActivity.FRAGMENT_TAG);

        if (fragment != null)
            return fragment.getThemeBuilderForBottomBar();
        else
            return super.getBottomBarBuilder();
    }
}
