/*
 * Lists downloaded playlist items in a grid or list and binds each row's artwork, titles, progress
 * bars, playing marker and checked background from the shared PlaylistLibrary. Rows are matched to
 * the library by position, less itemIndexOffset(). The checkedStates list follows that same order,
 * so every move, delete and refresh has to keep the two aligned. Long-pressing a row toggles its
 * check and opens an action mode with a selection count and delete and share. The per-row action
 * button opens a single-item menu, or starts a drag when reorder mode is on. Touch tracking holds
 * back refreshFromLibrary while a finger is down.
 */
package com.lanmetra.thechurchapp.media;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.grid.GridAdapter;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.LogoLoaderUtil;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.widgets.ActionMenuDialog;
import com.lanmetra.widgets.ActionMenuItem;
import com.lanmetra.widgets.FadingTextView;

import com.bumptech.glide.RequestManager;
import transformations.CornerRadiusTransform;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MediaDownloadsAdapter extends GridAdapter implements View.OnLongClickListener, View.OnTouchListener, ActionMenuDialog.Callback {

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL, on a long click, or by
     * clearSelection(). refreshFromLibrary does nothing while it is set.
     */
    private boolean touchDown = false;

    /**
     * Created on first use by buildActionMenu and then reused; it reports choices back through
     * onActionItemClick.
     */
    private ActionMenuDialog actionMenu;
    /**
     * The item whose action button was tapped last; the action menu acts on it, not on the checked
     * rows.
     */
    private PlaylistItem selectedItem = null;
    /**
     * Starts row drags only through startDrag, called from the action button's touch listener.
     */
    private ItemTouchHelper itemTouchHelper = null;

    public MediaDownloadsAdapter(Context context, RecyclerView collectionView, View.OnClickListener onClickListener, ListDisplayOptions displayOptions, RequestManager requestManager, List itemList) {
        // The last argument, null, goes to the superclass as given.
        super(context, collectionView, onClickListener, displayOptions, requestManager, itemList, null);

        // track checked states
        initChecked(itemList.size());

        // dragCallback is a field initializer, so it already exists here: initializers run after
        // the superclass constructor returns and before this body.
        itemTouchHelper = new ItemTouchHelper(this.dragCallback);
        itemTouchHelper.attachToRecyclerView(collectionView);

        // Replaces the vertical-only directions given to the SimpleCallback constructor with the
        // directions for the current column count.
        updateDragFlags();
    }

    /**
     * Swipe directions are 0, so rows are never swiped away and onSwiped is never reached.
     */
    ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        // Maps both adapter positions to library positions and moves the item in the library
        // first, then in the view. Example: with an offset of 1, dragging from adapter row 3 onto
        // row 2 moves library item 2 to index 1. Returning false when either position is inside
        // the offset rows tells ItemTouchHelper the move did not happen.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            boolean moved = false;

            int oldRawPos = viewHolder.getAdapterPosition();
            int targetRawPos = target.getAdapterPosition();

            int offset = itemIndexOffset();
            if (oldRawPos >= offset && targetRawPos >= offset) {
                int oldPos = oldRawPos - offset;
                int targetPos = targetRawPos - offset;

                PlaylistLibrary.moveItem(oldPos, targetPos);
                // Tells playback that the order changed, since playback reads the same library
                // list.
                PlaybackController.notifyPlaylistChanged();

                // keep the checked state with the moved item
                Boolean checkedValue = checkedStates.remove(oldPos);
                // The removed Boolean is reinserted at the target, so the check mark moves with
                // the item and checkedStates stays in library order.
                checkedStates.add(targetPos, checkedValue);

                // Uses raw adapter positions, because the offset rows are part of the adapter's
                // numbering.
                recyclerView.getAdapter().notifyItemMoved(oldRawPos, targetRawPos);
                moved = true;
            }

            return moved;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}

        // A long press is used for selection instead (onLongClick), so drags start only from
        // startDrag.
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        // Requires the row's root to be a ViewGroup with at least one child, because both this and
        // clearView cast it and take child 0.
        @Override
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            // While the row is being dragged its first child gets 16dp through ViewCompat.setElevation. clearView
            // passes 0 when the drag ends.
            if (isCurrentlyActive) {
                final double elevationDp = 16;
                ViewCompat.setElevation(((ViewGroup)viewHolder.itemView).getChildAt(0), ViewUtils.dpToPx(elevationDp));
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            ViewCompat.setElevation(((ViewGroup)viewHolder.itemView).getChildAt(0), 0);
        }
    };

    /**
     * These static helpers let the button listeners and EditModeCallback reach private members
     * through the adapter reference they hold.
     */
    static ActionMenuDialog getActionMenu(MediaDownloadsAdapter adapter) {
        return adapter.actionMenu;
    }

    static ItemTouchHelper getItemTouchHelper(MediaDownloadsAdapter adapter) {
        return adapter.itemTouchHelper;
    }

    static void setSelectedItem(MediaDownloadsAdapter adapter, PlaylistItem item) {
        adapter.selectedItem = item;
    }

    static PlaylistItem getCheckedItem(MediaDownloadsAdapter adapter) {
        return adapter.findCheckedItem();
    }

    static void shareSelectedItem(MediaDownloadsAdapter adapter) {
        adapter.shareItem();
    }

    static void updateActionMenu(MediaDownloadsAdapter adapter) {
        adapter.buildActionMenu();
    }

    /**
     * Returning false in both callbacks leaves Glide's own handling in place, so the target still
     * gets the image or the error result. This listener only changes the view's background colour.
     */
    private RequestListener<Drawable> createArtworkBackgroundListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (target instanceof ViewTarget) {
                    ViewTarget viewTarget = (ViewTarget)target;
                    View artView = viewTarget.getView();
                    // A load that fails leaves a solid colour behind the artwork slot instead of
                    // an empty area.
                    artView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.media_downloads_item_indicator_background));
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (target instanceof ViewTarget) {
                    ViewTarget viewTarget = (ViewTarget)target;
                    View artView = viewTarget.getView();
                    // Clears any failure colour left from an earlier binding of this recycled
                    // view.
                    artView.setBackgroundResource(0);
                }
                return false;
            }
        };
    }

    /**
     * Switches between the loaded artwork and the logo placeholder held in the artwork's parent
     * view.
     */
    private RequestListener<Drawable> createArtworkListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (target instanceof ViewTarget) {
                    ViewTarget viewTarget = (ViewTarget)target;
                    View artView = viewTarget.getView();
                    // INVISIBLE, not GONE, so the failed view keeps its place in the layout.
                    artView.setVisibility(View.INVISIBLE);

                    LogoLoaderUtil.setLogoVisibility((View)artView.getParent(), View.VISIBLE);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (target instanceof ViewTarget) {
                    ViewTarget viewTarget = (ViewTarget)target;
                    View artView = viewTarget.getView();

                    // Once real artwork arrives, the logo shown for incomplete downloads or
                    // failures is removed.
                    LogoLoaderUtil.setLogoVisibility((View)artView.getParent(), View.GONE);
                }
                return false;
            }
        };
    }

    /**
     * Returns the library item at the first checked index, or null when nothing is checked. It
     * relies on checkedStates being in the same order as PlaylistLibrary.getItems().
     */
    private PlaylistItem findCheckedItem() {
        int checkedIndex = -1;
        for (int i=0; i<checkedStates.size(); i++) {
            if (checkedStates.get(i)) {
                checkedIndex = i;
                break;
            }
        }

        return checkedIndex >= 0 ? PlaylistLibrary.getItems().get(checkedIndex) : null;
    }

    /**
     * Does nothing when the layout has no view with resourceId. A null artUrl clears any pending
     * Glide request for the view and leaves the view visible without calling the listener, so the
     * logo state set earlier by bindItemArt is kept.
     */
    private void loadArtwork(int resourceId, View parentView, String artUrl, RequestListener<Drawable> requestListener, boolean withBlur) {
        ImageView artView = (ImageView)parentView.findViewById(resourceId);
        if (artView == null) {
            return;
        }

        if (artUrl != null) {
            // swap in a local file if available
            Object model = artUrl;
            // artUrl can be a local path or a remote address; an existing file is loaded as a File
            // model instead of as a string.
            if (new File(artUrl).exists()) {
                model = new File(artUrl);
            }

            RequestOptions requestOptions = new RequestOptions();
            if (withBlur) {
                // The blurred background uses the default options plus CornerRadiusTransform. The
                // foreground uses empty RequestOptions.
                requestOptions = ImageLoader.getDefaultOptions().transform(new CornerRadiusTransform(getContext(), 8, 15));
            }

            ImageLoader.load(model, this.requestManager, requestOptions, null)
                    .listener(requestListener)
                    .into(artView);
        } else {
            // Without this clear, a recycled view could still receive an image requested for the
            // item it showed before.
            this.requestManager.clear(artView);
            artView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns early when either the holder or the item is null. The listeners capture holder and
     * item and reach the adapter through a weak reference, doing nothing once it has been
     * collected.
     */
    private void bindActionButton(RecyclerView.ViewHolder holder, final PlaylistItem item) {
        View convertView = holder != null ? holder.itemView : null;

        if (convertView == null || item == null) {
            return;
        }

        ImageButton buttonAction = (ImageButton)convertView.findViewById(R.id.item_action_menu_button);
        if (buttonAction != null) {

            // In reorder mode the button turns into a drag handle, and its click listener ignores
            // taps.
            int imgRes = isReorderMode() ? R.drawable.button_gripper : R.drawable.button_actionmenu;

            int hpadding = ViewUtils.dpToPx(0);
            buttonAction.setPadding(hpadding, 0, hpadding, 0);
            buttonAction.setImageDrawable(AppCompatResources.getDrawable(getContext(), imgRes));

            final WeakReference<MediaDownloadsAdapter> adapterRef = new WeakReference<>(this);
            buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaDownloadsAdapter adapter = adapterRef.get();
                    // Sets the menu target before the menu is built, because buildActionMenu reads
                    // selectedItem.
                    if (adapter != null && !adapter.isReorderMode()) {
                        MediaDownloadsAdapter.setSelectedItem(adapter, item);
                        MediaDownloadsAdapter.updateActionMenu(adapter);
                        if (MediaDownloadsAdapter.getActionMenu(adapter) != null) {
                            MediaDownloadsAdapter.getActionMenu(adapter).show();
                        }
                    }
                }
            });
            // Starts a drag as soon as the handle is touched in reorder mode. Returning false lets
            // the button's other handling of the event go on.
            buttonAction.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    MediaDownloadsAdapter adapter = adapterRef.get();
                    if (adapter != null) {
                        if (adapter.isReorderMode() && holder != null) {
                            AnalyticsTracker.INSTANCE.trackEvent("media_download_drag_drop_started", null);
                            MediaDownloadsAdapter.getItemTouchHelper(adapter).startDrag(holder);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Shares the first checked row, not selectedItem; this is used by the action mode's share
     * entry. If there is no saved sharing data, nothing happens.
     */
    private void shareItem() {
        PlaylistItem item = findCheckedItem();
        if (item != null) {
            SharingData sdata = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(item));
            if (sdata != null && sdata.hasData()) {
                Intent i = sdata.getShareIntent();
                // Wraps the share intent in a system chooser with a fixed title.
                i = Intent.createChooser(i, "Share via");
                getContext().startActivity(i);
            }
        }
    }

    /**
     * Builds the menu for selectedItem. A null selectedItem leaves the menu empty.
     */
    private void buildActionMenu() {
        if (this.actionMenu != null) {
            // The reused dialog is dismissed and reset so entries from a previous item do not pile
            // up.
            this.actionMenu.dismiss();
            this.actionMenu.reset();
        } else {
            this.actionMenu = new ActionMenuDialog(getContext());
            actionMenu.setCallback(this);
        }

        if (this.selectedItem != null) {
            // An unfinished download offers only Cancel. A finished one offers Delete, plus Share
            // when saved sharing data exists.
            if (this.selectedItem.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
                actionMenu.addItem(new ActionMenuItem(com.lanmetra.thechurchapp.R.id.menuitem_cancel,
                        com.lanmetra.thechurchapp.R.string.nowplaying_download_cancel, com.lanmetra.thechurchapp.R.drawable.icon_actionmenu_cancel, true));
            } else {
                actionMenu.addItem(new ActionMenuItem(com.lanmetra.thechurchapp.R.id.menuitem_delete,
                        com.lanmetra.thechurchapp.R.string.button_delete, com.lanmetra.thechurchapp.R.drawable.icon_actionmenu_delete, true));

                // check to see if there is anything actually sharable
                SharingData sdata = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(this.selectedItem));
                if (sdata != null && sdata.hasData()) {
                    actionMenu.addItem(new ActionMenuItem(com.lanmetra.thechurchapp.R.id.menuitem_share,
                            com.lanmetra.thechurchapp.R.string.button_share, com.lanmetra.thechurchapp.R.drawable.icon_actionmenu_share, true));
                }
            }
        }
    }

    /**
     * The logo loader is sized from the indicator and cell heights before any artwork request, so
     * the artwork listeners have a logo to show or hide.
     */
    private void bindItemArt(View convertView, final PlaylistItem item, final boolean showIndicator) {
        LogoLoaderUtil.createLogoLoader(this.requestManager, convertView, super.getIndicatorHeight(), super.getCellHeight());
        // Incomplete downloads start with the logo visible; the artwork listener hides it if
        // artwork loads.
        if (showIndicator) {
            LogoLoaderUtil.setLogoVisibility(convertView, View.VISIBLE);
        }

        String artUrl = NetworkUtils.urlToString(item.getAlbumArtUrl(), null);

        // fill in missing artwork with the artwork source
        boolean hasArtUrl = ImageLoader.isLoadable(artUrl);
        // When the album-art URL cannot be loaded, the item's artwork source is used instead,
        // which may be a local path that loadArtwork turns into a File.
        if (!hasArtUrl) {
            artUrl = item.getAlbumArtSource();
        }

        // Both artwork layers load the same model. Only the background gets the default options
        // with the corner transform, and each layer has its own listener.
        this.loadArtwork(R.id.item_albumart_background, convertView, artUrl, createArtworkBackgroundListener(), true);
        this.loadArtwork(R.id.item_albumart, convertView, artUrl, createArtworkListener(), false);

        ViewUtils.setVisible(convertView.findViewById(R.id.item_newitem_indicator), item.isNew());
    }

    /**
     * In a grid with more than one column, rows can also be dragged sideways. With one column,
     * only up and down are allowed.
     */
    private void updateDragFlags() {
        // dragCallback is assigned after the superclass constructor returns, so a call reaching
        // here during that constructor would find it null.
        if (dragCallback != null) {
            // allow horizontal dragging as well when laid out in multiple columns
            int dragFlags = this.columnCount > 1
                    ? (ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END)
                    : (ItemTouchHelper.UP | ItemTouchHelper.DOWN);

            dragCallback.setDefaultDragDirs(dragFlags);
        }
    }

    /**
     * Gives checked rows their background. The brand palette's primary colour is used at 20% alpha
     * unless it parses to 0 or lacks contrast against white, in which case a fixed opaque colour
     * is used.
     */
    @Override
    protected int getSelectionTintColor() {
        // A null displayOptions or a missing brand palette gives a null hex string.
        String tintHex = displayOptions != null && displayOptions.getPalette("brand") != null ? displayOptions.getPalette("brand").primary : null;

        int colorInt = ColorUtils.parseColor(tintHex);

        // fall back to a neutral tint when the brand color is missing or too close to white
        if (colorInt == 0 || !ColorUtils.hasSufficientContrast(colorInt, Color.WHITE)) {
            colorInt = ColorUtils.parseColor("#EDEEF0");
        } else {
            colorInt = ColorUtils.withAlpha(colorInt, 0.2f);
        }

        return colorInt;
    }

    /**
     * The indicator is visible only while the playback controller reports this item as playing;
     * otherwise it is GONE.
     */
    private void bindPlayingIndicator(View convertView, PlaylistItem item) {
        View playingIndicator = convertView.findViewById(R.id.item_playing_indicator);

        int tintColor = ColorUtils.parseColor("#7E7F82");
        ViewUtils.setTintColor(playingIndicator, tintColor);

        int visibleMode = View.GONE;
        if (PlaybackController.getInstance().isItemPlaying(item)) {
            visibleMode = View.VISIBLE;
        }
        playingIndicator.setVisibility(visibleMode);
    }

    /**
     * Sets up two bars: listen progress, shown once a play position has been saved, and download
     * progress, shown only while the download is unfinished.
     */
    private void bindProgress(View convertView, PlaylistItem item, boolean downloadIncomplete) {
        ProgressBar listenProgress = (ProgressBar)convertView.findViewById(R.id.item_listen_progress);
        ProgressBar loadedProgress = (ProgressBar)convertView.findViewById(R.id.item_loaded_progress);

        ViewUtils.setVisible(listenProgress, item.lastPlayedPosition > 0);
        ViewUtils.setVisible(loadedProgress, downloadIncomplete);

        // duration in milliseconds, never negative
        int duration = 0;
        if (item.getActiveMediaItem() != null) {
            // The duration is in seconds and is scaled to milliseconds; for example, 185.5 becomes
            // 185500.
            duration = (int)(item.getActiveMediaItem().duration*1000.0);
        }

        // Negative durations or positions are clamped to 0 so the bar never gets a negative max or
        // progress.
        duration = Math.max(duration, 0);
        int lastPlayedPosition = Math.max(item.lastPlayedPosition, 0);

        listenProgress.setMax(duration);
        listenProgress.setProgress(lastPlayedPosition);

        // The byte counts are cast to int for the ProgressBar's int range.
        loadedProgress.setMax((int)item.downloadTotalBytes);
        loadedProgress.setProgress((int)item.downloadBytesComplete);
    }

    /**
     * Looks the item up in the library rather than using the adapter position, so it also works
     * when toggleItemSelection has only the view. An item not found in the library is drawn
     * unchecked.
     */
    private void bindRowBackground(View convertView, PlaylistItem item) {
        View rowContainer = convertView.findViewById(R.id.row_container);

        // get checked state
        int pos = PlaylistLibrary.getItems().indexOf(item);
        boolean checked = false;
        if (pos >= 0) {
            checked = this.checkedStates.get(pos);
        }

        if (rowContainer != null) {
            rowContainer.setBackgroundColor(checked ? getSelectionTintColor() : Color.TRANSPARENT);
        }
    }

    /**
     * Casts the raw item; a null raw item reaches bindDownloadItem, which hides the row.
     */
    @Override
    protected void bindItemView(int position, RecyclerView.ViewHolder holder, Object rawItem) {
        PlaylistItem item = (PlaylistItem)rawItem;
        this.bindDownloadItem(position, holder, item);
    }

    /**
     * Fills the three text views in order from the state's text array. Missing entries are set to
     * null: with two fields, item_alternative gets null.
     */
    private void bindTitles(View convertView, final PlaylistItem item) {
        final int colorPrimaryText = R.color.media_downloads_item_title;
        final int colorSecondaryText = R.color.media_downloads_item_subtitle;
        // The title uses the subtitle colour until the download is complete.
        final boolean showSecondaryColor = item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;

        ArrayList<String> fields = item.getTextArrayForCurrentState();

        final int[] primarySubviews = new int[] {
                R.id.item_title,
                R.id.item_subtitle,
                R.id.item_alternative
        };

        for (int textViewId : primarySubviews) {
            // remove(0) consumes the array from the front, so each view takes the next field.
            String text = fields.size() > 0 ? fields.remove(0) : null;
            ViewUtils.setText(convertView, textViewId, text, true);
        }

        String overrideText = item.getDurationTextForCurrentState();
        ViewUtils.setText(convertView, R.id.item_duration, overrideText, true);

        final int subviewId = R.id.item_title;
        int colorId = showSecondaryColor ? colorSecondaryText : colorPrimaryText;
        ((TextView)convertView.findViewById(subviewId)).setTextColor(ContextCompat.getColor(getContext(), colorId));
    }

    @Override
    protected int computeItemHeight() {
        return getDimensionPixelSize(R.dimen.nowplaying_downloads_rows_cell_height);
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.media_downloads_item;
    }

    /**
     * Both artwork views are sized from the indicator height and the cell height right after
     * inflation.
     */
    @Override
    protected View createRowView() {
        // inflate row
        View convertView = super.createRowView();

        int imageSize = getCellHeight();
        int indicatorSize = getIndicatorHeight();

        // size the artwork views
        setChildSize(convertView, R.id.item_albumart, indicatorSize, imageSize);
        setChildSize(convertView, R.id.item_albumart_background, indicatorSize, imageSize);

        return convertView;
    }

    /**
     * The artwork height is the row height less the content margin above and below; for example, a
     * 72px row with a 4px margin gives 64.
     */
    @Override
    protected int getCellHeight() {
        int margin = getDimensionPixelSize(R.dimen.nowplaying_downloads_rows_cell_content_margin);

        // computeItemHeight() minus top/bottom margin
        return computeItemHeight() - 2*margin;
    }

    /**
     * Re-applies the drag directions after a reset so they follow the current columnCount.
     */
    @Override
    protected void onReset() {
        super.onReset();
        updateDragFlags();
    }

    /**
     * Cancel and Delete both remove selectedItem through the same library call. Share launches a
     * chooser only when sharing data exists. Returning false in every case leaves the dialog to
     * its default handling.
     */
    @Override
    public boolean onActionItemClick(ActionMenuDialog dialog, ActionMenuItem item) {
        if (this.selectedItem == null) {
            return false;
        }

        if (item.getId() == com.lanmetra.thechurchapp.R.id.menuitem_cancel
                || item.getId() == com.lanmetra.thechurchapp.R.id.menuitem_delete) {
            PlaylistLibrary.deleteItem(this.selectedItem, false);
        } else if (item.getId() == com.lanmetra.thechurchapp.R.id.menuitem_share) {
            SharingData sdata = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(this.selectedItem));
            if (sdata != null && sdata.hasData()) {
                Intent i = sdata.getShareIntent();
                i = Intent.createChooser(i, "Share via");
                getContext().startActivity(i);
            }
        }

        return false;
    }

    /**
     * A null item hides the row container and removes the long-click and touch listeners, so a
     * recycled view stops responding.
     */
    protected void bindDownloadItem(int position, RecyclerView.ViewHolder holder, PlaylistItem item) {
        View downloadItem = holder.itemView;

        View rowContainer = downloadItem.findViewById(R.id.row_container);
        ViewUtils.setVisible(rowContainer, item != null);

        if (item != null) {
            // The tag carries the item to toggleItemSelection, which gets only the view.
            downloadItem.setTag(item);
            downloadItem.setOnClickListener(getOnItemClickListener());

            // whether the download is still incomplete
            boolean downloadIncomplete = item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;

            // The adapter handles long clicks for selection and touches for the touchDown flag on
            // every bound row.
            downloadItem.setOnLongClickListener(this);
            downloadItem.setOnTouchListener(this);

            // update cell/line views
            downloadItem.setContentDescription(item.title);

            // Rebinds the action button each time so its icon and captured item match reorder mode
            // and this row.
            bindActionButton(holder, item);

            this.bindItemArt(downloadItem, item, downloadIncomplete);
            this.bindProgress(downloadItem, item, downloadIncomplete);
            this.bindTitles(downloadItem, item);
            this.bindRowBackground(downloadItem, item);
            this.bindPlayingIndicator(downloadItem, item);
        } else {
            downloadItem.setOnLongClickListener(null);
            downloadItem.setOnTouchListener(null);
        }
    }

    /**
     * Also clears touchDown, so a selection cleared in the middle of a gesture does not keep
     * refreshes blocked.
     */
    @Override
    public void clearSelection() {
        this.touchDown = false;
        super.clearSelection();
    }

    /**
     * Skips the refresh entirely while touchDown is set. When the library size no longer matches
     * the checked-state count, the checks are rebuilt and cleared. For example, 5 checked states
     * against 7 adapter items with 1 offset row means 6 items, so selection is reset.
     */
    public void refreshFromLibrary() {
        // do not perform during touch events, since the user is clearly trying to interact with
        // the list
        if (this.touchDown) {
            return;
        }

        // if our datasets have shifted in size, check the state and clear the selection
        boolean sizeChanged = (this.checkedStates.size() != getItemCount() - itemIndexOffset());
        if (sizeChanged) {
            initChecked(getItemCount() - itemIndexOffset());
            clearSelection();
        }

        // Always rebinds every row, because items may have changed even when the count did not.
        notifyDataSetChanged();
    }

    /**
     * A long click may not be followed by an ACTION_UP reaching onTouch, so touchDown is cleared
     * here. Returning true consumes the long press so the row's click listener does not also fire.
     */
    @Override
    public boolean onLongClick(View v) {
        this.touchDown = false;

        // select item at position
        toggleItemSelection(v);

        /* we always want to return true, as we handle all long click events within the adapter */
        return true;
    }

    /**
     * Returning false leaves the event to the click and long-click listeners.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // track whether a touch is in progress so library refreshes can be deferred
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.touchDown = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            this.touchDown = false;
        }

        return false;
    }

    /**
     * Ignores views with no tag and items outside the current checked-state range. After a toggle,
     * the first check starts the edit action mode (only when the context is a
     * FragmentHostActivity), later toggles refresh its title and menu through invalidate(), and
     * clearing the last check clears the whole selection.
     */
    public void toggleItemSelection(View convertView) {
        if (convertView == null || convertView.getTag() == null) {
            return;
        }

        // get actual item in question
        PlaylistItem playlistItem = (PlaylistItem)convertView.getTag();
        int position = PlaylistLibrary.getItems().indexOf(playlistItem);

        if (position < 0 || position >= this.checkedStates.size()) {
            return;
        }

        // toggle the selection state at the given index
        this.checkedStates.set(position, !this.checkedStates.get(position));
        bindRowBackground(convertView, playlistItem);

        // handle the overall selection count
        int checkedCount = getCheckedCount();
        if (checkedCount > 0) {
            // show edit mode if necessary
            if (this.actionMode == null
                    && getContext() instanceof FragmentHostActivity) {
                AnalyticsTracker.INSTANCE.trackEvent("media_download_edit_mode_started", null);
                this.actionMode = ((FragmentHostActivity)getContext()).startSupportActionMode(new EditModeCallback(this));
                // Rebinds all rows once edit mode begins.
                notifyDataSetChanged();
            } else if (this.actionMode != null) {
                // Calls onPrepareActionMode again to update the count title and the share entry.
                this.actionMode.invalidate();
            }
        } else {
            clearSelection();
        }
    }

    /**
     * Deletes every checked library item, shows a toast with one title or a count, then clears the
     * selection. Requires checkedStates to be at least as long as the library list, since both are
     * read at the same index.
     */
    public void deleteCheckedItems() {
        // delete any checked items
        List<PlaylistItem> itemList = PlaylistLibrary.getItems();
        String checkedTitle = null;
        int checkedCount = 0;

        // in case additional items are deleted as a cascade of other items, collect
        // the checked items before processing
        ArrayList<PlaylistItem> checkedItems = new ArrayList<>();

        // Checked items are gathered before any deletion, because deleting an item may remove
        // others and shift the list.
        for (int i=0; i<itemList.size(); i++) {
            // create a set of currently checked items
            if (this.checkedStates.get(i)) {
                checkedTitle = itemList.get(i).title;
                checkedItems.add(itemList.get(i));

                // Example with offset 1 and items 2 and 5 checked: the first removal is at row 3
                // (1+2-0), and the second is at row 5 (1+5-1), because row 3 was already removed.
                checkedCount++;
                // The row's adapter position: past the offset rows, less the rows removed above it.
                this.notifyItemRemoved(itemIndexOffset() + i - (checkedCount - 1));
            }
        }

        for (PlaylistItem item : checkedItems) {
            PlaybackController controller = PlaybackController.getInstance();
            // Stops playback when the current item is among those deleted.
            if (controller.getCurrentItem() != null) {
                String currentItemId = controller.getCurrentItem().getIdentifier();
                if (StringUtils.areEqual(item.getIdentifier(), currentItemId)) {
                    controller.stop();
                }
            }

            PlaylistLibrary.deleteItem(item, true);
        }

        // update a complete list refresh
        PlaylistLibrary.notifyLibraryChanged();
        // Saves and broadcasts once, after all deletions rather than per item.
        PlaylistLibrary.saveState();
        PlaybackController.notifyPlaylistChanged();

        // show a toast with the appropriate message type
        String messageText = null;

        Resources res = getContext().getResources();
        // The single-item message formats the title; the multiple-item message formats the count.
        // No toast and no clearSelection happen when nothing was checked.
        if (checkedCount == 1) {
            messageText = String.format(res.getString(com.lanmetra.thechurchapp.R.string.nowplaying_downloads_delete_one), checkedTitle);
        } else if (checkedCount > 1) {
            messageText = String.format(res.getString(com.lanmetra.thechurchapp.R.string.nowplaying_downloads_delete_multiple), checkedCount);
        }

        if (messageText != null) {
            Toast.makeText(getContext(), messageText, Toast.LENGTH_SHORT).show();
            clearSelection();
        }
    }

    /**
     * Runs the edit-mode action bar for checked rows. Ending the mode, for example with back,
     * clears every check.
     */
    private class EditModeCallback implements ActionMode.Callback {
        private MediaDownloadsAdapter host;

        public EditModeCallback(MediaDownloadsAdapter host) {
            this.host = host;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            this.host.clearSelection();
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // A fading title view replaces the default title; onPrepareActionMode fills in its
            // text.
            FadingTextView titleView = (FadingTextView)ViewUtils.inflate(R.layout.actionbar_fading_title, null, getContext());
            actionMode.setCustomView(titleView);

            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.nowplaying_downloads_editmode, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            final int itemId = menuItem.getItemId();

            // Delete removes all checked rows; Share uses only the first checked row.
            if (itemId == R.id.menuitem_delete) {
                this.host.deleteCheckedItems();
                return true;
            }
            else if (itemId == R.id.menuitem_share) {
                MediaDownloadsAdapter.shareSelectedItem(this.host);
                return true;
            }

            return false;
        }

        /**
         * Called at creation and on every invalidate(). Share is shown only when exactly one row
         * is checked and it has saved sharing data.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            boolean menuShareVis = false;

            MenuItem menuShare = menu.findItem(R.id.menuitem_share);
            int checkedCount = this.host.getCheckedCount();

            // enable only when a single item is checked and it is shareable
            if (checkedCount == 1) {
                PlaylistItem item = MediaDownloadsAdapter.getCheckedItem(this.host);
                if (item != null) {
                    SharingData sdata = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(item));
                    menuShareVis = (sdata != null && sdata.hasData());
                }
            }

            menuShare.setVisible(menuShareVis);

            // update the title with the number of items selected
            if (actionMode.getCustomView() instanceof FadingTextView) {
                // The title shows the raw checked count, for example "3 Selected".
                String title = String.format("%d Selected", checkedCount);

                FadingTextView titleView = (FadingTextView)actionMode.getCustomView();
                titleView.setText(title);
            }

            return true;
        }
    }
}
