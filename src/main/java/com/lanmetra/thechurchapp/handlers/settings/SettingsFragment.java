/*
 * Shows a SettingsHandler's rows in a recycler list under a collapsing toolbar. onCreateView
 * installs the toolbar as the action bar and registers a local receiver for push registration
 * events, which onDestroy unregisters. initializeContent builds the optional icon header, the
 * dividers and the adapter in that order. A switch row is toggled through the adapter, and onPause
 * asks the handler to upload whatever changed. onResume and permission results refresh the stored
 * notification permission, then either register for push or redraw the list. A successful push
 * endpoint registration marks the handler's data invalidated and reloads it.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import androidx.core.view.ViewCompat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Constants;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.BarBuilders;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.HeaderView;

import com.lanmetra.thechurchapp.R;

public class SettingsFragment extends HandlerListFragment
{
    /**
     * The same object as handler, held with its concrete type. It stays null when the no-argument
     * constructor is used, and the methods that check it then skip their work.
     */
    private SettingsHandler settingsHandler = null;
    private SettingsAdapter adapter;
    /**
     * Set when an icon header is built. From then on getThemeBuilderForTopBar colours the bar from
     * this palette.
     */
    private ColorPalette customActionBarPalette = null;
    /**
     * A single instance, so the remove-then-add in setupHeaderView leaves at most one
     * registration.
     */
    private ToolbarScrollListener toolbarScrollListener = new ToolbarScrollListener();

    @SuppressLint("ValidFragment")
    public SettingsFragment(NavigationHandler handler)
    {
        super(handler);

        this.settingsHandler = (SettingsHandler) handler;
    }

    public SettingsFragment()
    {
    }

    /**
     * Shows the handler's title in the toolbar only while the app bar is fully collapsed, and an
     * empty title otherwise.
     */
    private class ToolbarScrollListener implements AppBarLayout.OnOffsetChangedListener
    {
        boolean titleVisible = false;
        boolean firstOffset = true;
        int scrollRange = -1;

        @Override
        public void onOffsetChanged(AppBarLayout layout, int verticalOffset)
        {
            // The range is read on the first call (-1) and again whenever firstOffset has been
            // reset, because rebuilding the header can change it.
            if(this.scrollRange == -1 || this.firstOffset)
            {
                this.scrollRange = layout.getTotalScrollRange();
            }

            // The offset runs from 0 (expanded) down to -scrollRange (collapsed). With a range of
            // 300, an offset of -300 sums to 0 and shows the title, while -150 hides it.
            boolean showTitle = (this.scrollRange + verticalOffset == 0);
            // The title is rewritten only when visibility flips, except that the first offset
            // always writes it so the toolbar matches the current state.
            if(this.titleVisible != showTitle || this.firstOffset)
            {
                SettingsFragment.this.setTitle(showTitle ? SettingsFragment.this.handler.getTitle() : "");
                this.titleVisible = showTitle;
                if(this.firstOffset)
                {
                    this.firstOffset = false;
                }
            }
        }
    }

    /**
     * Stores the current notification permission on the handler. If notifications are allowed and
     * push is enabled for the app, it registers for push. Otherwise it only redraws the rows so
     * the switches reflect the new state.
     */
    private void handlePushPermissionChange()
    {
        if(this.settingsHandler == null)
        {
            return;
        }

        this.settingsHandler.isPushNotificationsEnabled = PushUtil.areNotificationsEnabled();
        // This is null when the handler has no app key.
        AppHandler currentAppHandler = this.settingsHandler.getAssociatedAppHandler();

        if(this.settingsHandler.isPushNotificationsEnabled && PushUtil.isPushEnabledForApp(currentAppHandler))
        {
            // Register for push here
            PushUtil.register(currentAppHandler);
        }
        else
        {
            // Just update the display
            if(this.adapter != null)
            {
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateViewStatesLayoutParams()
    {
        // ScrollingViewBehavior places the content below the AppBarLayout in the coordinator
        // layout and links its scrolling to the bar.
        CoordinatorLayout.LayoutParams vsLayoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vsLayoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());

        return vsLayoutParams;
    }

    @Override
    public int getBackgroundResourceId()
    {
        return R.color.plain_background;
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.settings;
    }

    @Override
    public int getRootLayoutResourceId()
    {
        return R.layout.activity_coordinator_layout;
    }

    @Override
    public int getRowLayoutResourceId()
    {
        return R.layout.settings_row;
    }

    @Override
    public BarBuilders.BarBuilder getThemeBuilderForTopBar()
    {
        BarBuilders.BarBuilder barBuilder = super.getThemeBuilderForTopBar()
            .setBarView(this.getActivity().findViewById(R.id.app_bar));

        if(this.customActionBarPalette != null)
        {
            // The individual colours are cleared so that only the palette from the icon header
            // decides the bar's look.
            barBuilder = barBuilder.setBackgroundColor(null)
                .setForegroundColor(null)
                .setTintColor(null)
                .setPalette(this.customActionBarPalette);
        }

        return barBuilder;
    }

    @Override
    public void handleRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the notification permission request triggers the push-state refresh.
        if(PushUtil.PERMISSION_REQUEST == requestCode)
        {
            this.handlePushPermissionChange();
        }
    }

    @Override
    public void initializeContent()
    {
        if(this.handler != null)
        {
            // With an ICON header, the title is shown by the scroll listener instead of in the
            // view port.
            if(this.handler.getHeaderStyle() != Header.HeaderStyle.ICON)
            {
                this.setTitleInViewPort(this.handler.getTitle());
            }

            // The header is set up before the list because it sets the custom palette and applies
            // the bar theme.
            this.setupHeaderView();

            this.setupRecyclerView();
            this.setupTableRowAdapter();
            this.showContent();
        }
    }

    @Override
    public void onClick(View v)
    {
        if(!this.canClickItem(v))
        {
            return;
        }

        // The clicked view's tag must hold its SettingsRow; the cast fails otherwise.
        final SettingsRow row = (SettingsRow) v.getTag();
        FragmentActivity targetActivity = this.getActivity();

        switch(row.style)
        {
            case NAVIGATION:
                if(row.getHandler() instanceof NavigationHandler)
                {
                    ((NavigationHandler) row.getHandler()).navigate(targetActivity);
                }
                break;

            case SWITCH:
                // The master switch can always be toggled. Other switches only when itemsEnabled,
                // which parseJson sets from the notification permission and the master value.
                if(row.setting instanceof BooleanSetting
                        && (row.setting.featureType == Setting.FeatureType.MASTER || this.settingsHandler.itemsEnabled))
                {
                    boolean checked = ((BooleanSetting) row.setting).getBooleanValue();

                    // The tapped switch is set to the opposite of the stored value, so true
                    // becomes false.
                    this.adapter.setToggleChecked(v, !checked);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View content = super.onCreateView(inflater, container, savedInstanceState);

        // This runs after super.onCreateView because it searches the view port that call creates.
        this.setupCollapsingToolbar();

        // This registration is paired with the unregister in onDestroy.
        this.registerPushRegReceiver();

        return content;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        this.unregisterPushRegReceiver();

        // Dropping the adapter makes setupTableRowAdapter build a new one next time.
        this.adapter = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(this.settingsHandler != null)
        {
            // Leaving the screen sends any changes. uploadSettings returns early when the states
            // match its last snapshot.
            this.settingsHandler.uploadSettings();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The refresh runs only when the permission changed while the fragment was away, such as
        // after the user visited system settings.
        if(this.settingsHandler != null && this.settingsHandler.isPushNotificationsEnabled != PushUtil.areNotificationsEnabled())
        {
            this.handlePushPermissionChange();
        }
    }

    @Override
    protected void setTitle(final String title)
    {
        // The toolbar is looked up in the activity; without one the title is not set.
        final Toolbar toolbar = (Toolbar) this.getActivity().findViewById(R.id.toolbar);
        if(toolbar == null)
        {
            return;
        }

        FadingTextView textView = (FadingTextView) toolbar.findViewById(Constants.INSTANCE.getACTIONBAR_TITLE_ID());
        if(textView != null)
        {
            textView.setText(title);
        }
    }

    @Override
    protected boolean supportsConnectionBar()
    {
        return false;
    }

    @Override
    public boolean suppressMainToolbar()
    {
        return true;
    }

    private BroadcastReceiver PUSH_REG_RECEIVER = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            PushUtil.PushRegEvent pushRegEvent = (PushUtil.PushRegEvent) intent.getSerializableExtra(PushUtil.EXTRA_PUSH_REG_EVENT);

            // Only PLATFORM_ENDPOINT_SUCCESS is acted on; other events are ignored.
            switch(pushRegEvent)
            {
                case PLATFORM_ENDPOINT_SUCCESS:
                    SettingsHandler handler = SettingsFragment.this.settingsHandler;
                    if(handler != null)
                    {
                        // Reload the handler
                        handler.dataState = ActionHandler.DataState.INVALIDATED;
                        handler.loadData();
                    }
                    break;
            }
        }
    };

    private void registerPushRegReceiver()
    {
        // Registering with the application context ties the receiver to the app rather than the
        // activity. The same receiver instance is later passed to unregisterReceiver.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
            .registerReceiver(this.PUSH_REG_RECEIVER, new IntentFilter(PushUtil.REGISTRATION_EVENT));
    }

    private void unregisterPushRegReceiver()
    {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
            .unregisterReceiver(this.PUSH_REG_RECEIVER);
    }

    private void setupCollapsingToolbar()
    {
        ViewGroup collapsingToolbar = this.viewPort.findViewById(R.id.collapsing_toolbar);
        ViewUtils.setVisible(collapsingToolbar, true);

        // The toolbar inside the collapsing layout becomes the activity's action bar with an up
        // arrow, but only when the host is a BaseActivity.
        Toolbar toolbar = collapsingToolbar.findViewById(R.id.toolbar);
        if(toolbar != null && this.getActivity() instanceof BaseActivity)
        {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar()
                    .setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupHeaderView()
    {
        // Nothing is built without a header, and only the ICON style is handled below.
        if(this.handler == null || this.handler.header == null)
        {
            return;
        }

        switch(this.handler.getHeaderStyle())
        {
            case ICON:
                AppBarLayout appBarLayout = getActivity().findViewById(R.id.app_bar);
                CollapsingToolbarLayout collapsingToolbar = appBarLayout.findViewById(R.id.collapsing_toolbar);
                ViewGroup toolbarContent = collapsingToolbar.findViewById(R.id.toolbar_content);
                // Existing children mean the header was built before. Resetting firstOffset makes
                // the listener re-read the scroll range and rewrite the title on its next call.
                if(toolbarContent.getChildCount() > 0)
                {
                    // Toolbar content already set up, reset the title state
                    this.toolbarScrollListener.firstOffset = true;
                }

                HeaderView headerView = new HeaderView.HeaderViewBuilder(this.getActivity()).setBackgroundViewId(R.id.collapsing_background)
                    .setHeader(this.handler.header)
                    .setLayoutResourceId(R.layout.settings_icon_header)
                    .build();
                // The old contents are cleared so only one header view is present.
                toolbarContent.removeAllViews();
                toolbarContent.addView(headerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ViewUtils.setVisible(collapsingToolbar, true);
                // Nested scrolling on the list lets its scrolling collapse and expand the app bar.
                ViewCompat.setNestedScrollingEnabled(findViewById(R.id.recycler_view), true);

                // The palette takes its primary colour from the header's scrim colour and uses
                // white for the accent. It is applied at once through getThemeBuilderForTopBar.
                ColorPalette palette = new ColorPalette();
                palette.primary = ColorUtils.fromColorInt(headerView.getScrimColor());
                palette.primaryAccent = ColorUtils.fromColorInt(Color.WHITE);
                this.customActionBarPalette = palette;
                this.getThemeBuilderForTopBar()
                    .apply();

                // Removing before adding keeps a repeated setup from registering the listener
                // twice.
                appBarLayout.removeOnOffsetChangedListener(this.toolbarScrollListener);
                appBarLayout.addOnOffsetChangedListener(this.toolbarScrollListener);
                break;
        }
    }

    private void setupRecyclerView()
    {
        if(this.settingsHandler.tableRows == null)
        {
            return;
        }

        // Any MASTER row suppresses the dividers. parseJson adds such a row when a
        // notification-channel row exists.
        for(SettingsRow row : this.settingsHandler.tableRows)
        {
            if(row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER)
            {
                // Master setting present, don't add dividers
                return;
            }
        }

        this.recyclerView.addItemDecoration(new DividerItemDecoration(this.getActivity(), LinearLayoutManager.VERTICAL));
    }

    protected void setupTableRowAdapter()
    {
        if(this.settingsHandler.tableRows != null)
        {
            // On tablets a new adapter is always built. Elsewhere an existing adapter is given the
            // current header and rows instead.
            if(DeviceUtils.isTablet(this.getActivity()))
            {
                // Re-create the adapter on tablets
                adapter = null;
            }

            if(adapter == null)
            {
                adapter = new SettingsAdapter(getActivity(), this, this.getRowLayoutResourceId(), this.settingsHandler);
            }
            else
            {
                // No header is passed inside SettingsActivity; otherwise the handler's header is
                // used.
                adapter.setHeader((this.getActivity() instanceof SettingsActivity) ? null : this.settingsHandler.header);
                adapter.setItems(this.settingsHandler.tableRows);
            }

            this.setRecyclerViewAdapter(adapter);
        }
    }
}
