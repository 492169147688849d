/*
 * Shows a feed's posts in a ViewPager through ReaderPagerAdapter, with the row list in a
 * right-side drawer through ReaderPostAdapter. The selection lives in the shared ReaderHandler's
 * selectedIndex. Swiping a page and tapping a drawer row both update it, mark the row read, redraw
 * the old and new rows, and keep the pager and list in step. Taps and scrolls on the content show
 * the action bar and drawer button. AutoFadeHandler hides them three seconds later, and the wait
 * is cancelled by a fresh schedule, by opening the drawer, or by preparing the share menu.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.TCAShareActionProvider;

import java.lang.ref.WeakReference;

import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.lanmetra.thechurchapp.R;

/**
 * The ReaderPostFragment uses ReaderPagerAdapter to display all the posts of the feed
 * inside a ViewPager, making them easy to read/swipe through.
 */
public class ReaderPostFragment extends ReaderFragment implements ReaderPagerAdapter.ContentListener, ReaderPostAdapter.ItemStateListener {

    /**
     * A static class holding a weak reference, so pending delayed messages do not keep a discarded
     * fragment alive. Once the fragment is collected, its messages are ignored.
     */
    private static class AutoFadeHandler extends Handler {

        private final WeakReference<ReaderPostFragment> fragmentRef;

        AutoFadeHandler(ReaderPostFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            ReaderPostFragment fragment = fragmentRef.get();
            if(fragment != null) {
                int msg = message.what;
                if(msg == AUTO_FADE_ACTION_BAR) {
                    fragment.showActionBar(false);
                    return;
                }
                if(msg == AUTO_FADE_MENU_BUTTON) {
                    fragment.showFeedMenuButtonAnimated(false);
                    return;
                }
            } else {
                return;
            }
        }
    }

    private static final int AUTO_FADE_ACTION_BAR = 1;

    private static final int AUTO_FADE_MENU_BUTTON = 2;

    /**
     * Delay in milliseconds passed to sendMessageDelayed.
     */
    private static final int AUTO_FADE_WAIT_DURATION = 3000;

    /**
     * The drawer, its shadow and openDrawer calls all use the right edge.
     */
    private static final int GRAVITY = Gravity.RIGHT;

    private Handler autoFadeHandler = new AutoFadeHandler(this);

    /**
     * Set once the share menu is prepared and never reset in this class. From then on, page loads
     * no longer hide the chrome.
     */
    private boolean showsChromeOnPageLoaded = false;

    private DrawerLayout drawerLayout = null;

    /**
     * Kept on the fragment instance across view rebuilds, so initializeContent can reopen the
     * drawer.
     */
    private boolean isDrawerOpen = false;

    /**
     * Separate from ReaderFragment's adapter field. onClick treats a non-null value as a sign that
     * the drawer list has been built.
     */
    private ReaderPostAdapter adapter = null;

    private ReaderHandler readerHandler = null;

    private SharingData sharingData = null;

    public ReaderPostFragment() {
    }

    private void addMenuItems(Menu menu) {
        TCAShareActionProvider.setup(getActivity(), menu, sharingData, getOnPreparedShareMenuListener());
    }

    private ViewPager.SimpleOnPageChangeListener getOnPageChangeListener() {
        return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int selectedIndex) {
                // The old index is captured before it is overwritten, so both rows get redrawn.
                // For example, swiping from page 2 to 3 notifies rows 2 and 3: row 2 loses its
                // selected look and row 3 gains it.
                int prevSelectedIndex = readerHandler.selectedIndex;
                TableRow tableRow = readerHandler.tableRows.get(selectedIndex);
                readerHandler.selectedIndex = selectedIndex;
                readerHandler.setItemRead(tableRow);

                if (getRecyclerView() != null) {
                    RecyclerView.Adapter gridAdapter = getRecyclerView().getAdapter();
                    if (gridAdapter != null) {
                        gridAdapter.notifyItemChanged(prevSelectedIndex);
                        gridAdapter.notifyItemChanged(readerHandler.selectedIndex);
                    }

                    // Keeps the newly selected row visible in the drawer list.
                    getRecyclerView().scrollToPosition(selectedIndex);
                }

                onItemContentPaged();
            }
        };
    }

    private TCAShareActionProvider.OnPreparedShareMenuListener getOnPreparedShareMenuListener() {
        return new TCAShareActionProvider.OnPreparedShareMenuListener() {
            @Override
            public void onPreparedShareMenu() {
                showsChromeOnPageLoaded = true;
                unscheduleAutoHideUI();
            }
        };
    }

    private boolean isActionBarShowing() {
        // False outside a FullscreenFragmentActivity, so onContentTapped would then always ask to
        // show the bar.
        return (getActivity() instanceof FullscreenFragmentActivity) && ((FullscreenFragmentActivity) getActivity()).isActionBarShowing();
    }

    private void showFeedMenuButtonAnimated(boolean show) {
        View btnMenu = findViewById(R.id.drawer_menu_button);
        ViewUtils.animateVisibility(btnMenu, show, getActivity());
    }

    private void updateItemViewState(View view, TableRow tableRow, boolean selected) {
        if (view == null) {
            return;
        }

        // The selected row always stays fully opaque, even if read. Read rows that are not
        // selected have their text at half alpha.
        boolean isRead = !selected && readerHandler.isItemRead(tableRow);
        int[] itemIds = new int[]{R.id.row_name, R.id.row_date, R.id.row_alt};
        for (int id : itemIds) {
            View textView = view.findViewById(id);
            float alpha = isRead ? 0.5f : 1.0f;
            ViewUtils.setAlpha(textView, alpha);
        }

        view.setSelected(selected);
        View cellContainer = view.findViewById(R.id.cell_container);
        // The container itself is always fully opaque, whatever the read state.
        ViewUtils.setAlpha(cellContainer, 1.0f);
    }

    @Override
    public int getBackgroundResourceId() {
        return R.color.table_drawer_background;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.table_drawer;
    }

    @Override
    protected boolean supportsConnectionBar() {
        return false;
    }

    @Override
    public void initializeContent() {
        // The base initialization runs with scrollPosition already set to the selected post's
        // index.
        scrollPosition = readerHandler.selectedIndex;
        super.initializeContent();

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // When the view is rebuilt with the pager adapter still attached, only the data is
        // refreshed. The page listener is not added again, so listeners do not stack.
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().notifyDataSetChanged();
        } else {
            ReaderPagerAdapter contentPagerAdapter = new ReaderPagerAdapter(getActivity(), readerHandler);
            contentPagerAdapter.setContentListener(this);

            viewPager.setAdapter(contentPagerAdapter);
            // Passing false jumps to the initial post without animation.
            viewPager.setCurrentItem(readerHandler.selectedIndex, false);
            viewPager.addOnPageChangeListener(getOnPageChangeListener());
        }

        View feedMenuButton = findViewById(R.id.drawer_menu_button);
        if (feedMenuButton != null) {
            feedMenuButton.setOnClickListener(this);
        }

        if (contentRootView instanceof DrawerLayout) {
            drawerLayout = (DrawerLayout) contentRootView;
            // Locked closed, so edge swipes reach the pager. openDrawer from the menu button still
            // opens it, because lock modes only block user gestures.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerLayout.setScrimColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.table_drawer_scrim));
            drawerLayout.setDrawerShadow(R.drawable.shadow_drawermenu_left, GRAVITY);
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    isDrawerOpen = true;
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    isDrawerOpen = false;
                }
            });

            drawerLayout.setFocusableInTouchMode(false);

            // reopen the drawer if it was open before
            if (isDrawerOpen) {
                drawerLayout.openDrawer(GRAVITY);
            }
        } else {
            // Without a drawer layout, back-key and click handling skip all drawer steps.
            drawerLayout = null;
        }

        int currentOrientation = getActivity().getResources().getConfiguration().orientation;
        // In landscape the action bar starts hidden.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            showActionBar(false);
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        // Returning true tells the caller that the back press was consumed by closing the drawer.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GRAVITY)) {
            drawerLayout.closeDrawers();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(final View view) {
        if (canClickItem(view)) {
            final TableRow tableRow = (TableRow) view.getTag();
            int newSelectedIndex = readerHandler.tableRows.indexOf(tableRow);
            int prevSelectedIndex = readerHandler.selectedIndex;
            // Tapping the row that is already selected changes nothing, but still closes the
            // drawer below.
            if (newSelectedIndex != readerHandler.selectedIndex) {
                readerHandler.selectedIndex = newSelectedIndex;
                readerHandler.setItemRead(tableRow);

                if (getRecyclerView() != null) {
                    RecyclerView.Adapter gridAdapter = getRecyclerView().getAdapter();
                    if (gridAdapter != null) {
                        gridAdapter.notifyItemChanged(prevSelectedIndex);
                        gridAdapter.notifyItemChanged(readerHandler.selectedIndex);
                    }

                    getRecyclerView().scrollToPosition(newSelectedIndex);
                }

                if (adapter != null) {
                    ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
                    if (viewPager != null) {
                        // Jumps of more than one page go without animation: from 2 to 7 the pager
                        // jumps directly, while 2 to 3 slides. Either way, the pager's page
                        // listener then runs for the new page too.
                        if (Math.abs(readerHandler.selectedIndex - prevSelectedIndex) > 1) {
                            viewPager.setCurrentItem(newSelectedIndex, false);
                        } else {
                            viewPager.setCurrentItem(newSelectedIndex);
                        }
                    }

                    // Moves the stored click time back by MINIMUM_CLICK_INTERVAL, the amount the
                    // base class uses when spacing item clicks.
                    lastItemClickTimestamp -= MINIMUM_CLICK_INTERVAL;
                }
            }

            if (drawerLayout != null) {
                drawerLayout.closeDrawers();
            }
        } else if (view.getId() == R.id.drawer_menu_button && drawerLayout != null) {
            // Pending fades are cancelled first, so none fires while the drawer is open.
            unscheduleAutoHideUI();
            showActionBar(false);
            drawerLayout.openDrawer(GRAVITY);
        }
    }

    @Override
    public void onContentScrollFast() {
        showFeedMenuButtonAnimated(true);
        scheduleAutoHideUI();
    }

    @Override
    public void onContentScrollVertical(boolean showActionBar) {
        showActionBar(showActionBar);
        scheduleAutoHideUI();
    }

    @Override
    public void onContentTapped() {
        // Toggles from the current bar state, and the drawer button follows the bar.
        boolean show = !isActionBarShowing();
        showActionBar(show);
        showFeedMenuButtonAnimated(show);
        scheduleAutoHideUI();
    }

    @Override
    public void onContentTouch(View view, MotionEvent motionEvent) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the share item is never added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        addMenuItems(menu);
    }

    public void onItemContentPaged() {
        showActionBar(false);
        showFeedMenuButtonAnimated(true);
        scheduleAutoHideUI();
    }

    @Override
    public void onSelectedItemContentLoaded(TableRow tableRow) {
        if (tableRow.getHandler() != null) {
            // Any row with a handler reaching this point must be a BrowserContentHandler, or the
            // cast throws.
            BrowserContentHandler browserContentHandler = (BrowserContentHandler) tableRow.getHandler();
            setTitle(StringUtils.isNotEmpty(browserContentHandler.title) ? browserContentHandler.title : "");

            // This is a reference comparison. The menu is rebuilt only when the post's sharing
            // object changes, not on every load.
            if (sharingData != browserContentHandler.sharingData) {
                sharingData = browserContentHandler.sharingData;
                refreshOptionsMenu();
            }
        }
    }

    @Override
    public void onSelectedItemContentPageLoaded() {
        // Once the share menu has been prepared, loaded pages leave the chrome visible.
        if (showsChromeOnPageLoaded) {
            return;
        }

        showActionBar(false);
        showFeedMenuButtonAnimated(false);
    }

    public void scheduleAutoHideUI() {
        // Cancelling first makes each call restart the three-second wait instead of stacking
        // messages. Calls at 0 s and 2 s hide the chrome at 5 s.
        unscheduleAutoHideUI();

        if (autoFadeHandler != null) {
            Message hideActionBarMessage = autoFadeHandler.obtainMessage(AUTO_FADE_ACTION_BAR);
            autoFadeHandler.sendMessageDelayed(hideActionBarMessage, AUTO_FADE_WAIT_DURATION);

            Message fadeMenuButtonMessage = autoFadeHandler.obtainMessage(AUTO_FADE_MENU_BUTTON);
            autoFadeHandler.sendMessageDelayed(fadeMenuButtonMessage, AUTO_FADE_WAIT_DURATION);
        }
    }

    @Override
    public void setupItemState(int position, View view, TableRow tableRow) {
        // The adapter calls this for each bound row. Only the row at selectedIndex is drawn as
        // selected.
        updateItemViewState(view, tableRow, position == readerHandler.selectedIndex);
    }

    @Override
    protected void setupTableRowAdapter() {
        if (readerHandler.tableRows != null) {
            // Unlike ReaderFragment, this always builds a new adapter and registers itself as the
            // item state listener.
            adapter = new ReaderPostAdapter(getActivity(), getRecyclerView(), this, Glide.with(this), getRowLayoutResourceId(), readerHandler.tableRows);
            adapter.setItemStateListener(this);
            setRecyclerViewAdapter(adapter);
        }
    }

    @SuppressLint("ValidFragment")
    public ReaderPostFragment(NavigationHandler handler) {
        super(handler);
        // Sets this class's own readerHandler. ReaderFragment's constructor has already set its
        // private field from the same handler.
        readerHandler = (ReaderHandler) handler;
    }

    public void showActionBar(boolean enabled) {
        // Does nothing unless the host is a FullscreenFragmentActivity.
        if (getActivity() instanceof FullscreenFragmentActivity) {
            ((FullscreenFragmentActivity) getActivity()).setActionBarBackEnabled(enabled);
        }
    }

    public void unscheduleAutoHideUI() {
        // Removes both pending messages, whichever call scheduled them.
        autoFadeHandler.removeMessages(AUTO_FADE_ACTION_BAR);
        autoFadeHandler.removeMessages(AUTO_FADE_MENU_BUTTON);
    }

}
