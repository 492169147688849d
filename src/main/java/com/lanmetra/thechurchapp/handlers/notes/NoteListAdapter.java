/*
 * Adds multi-select and delete to a list of note rows on top of InboxRowAdapter. A long press
 * toggles the row's flag in checkedStates, repaints its background, and starts or refreshes a
 * support action mode whose title shows the selected count; ending that mode clears the selection.
 * Choosing delete in the mode queues a retryable DELETE upload for each selected row, removes the
 * row, broadcasts a NoteEvent, sends the queue and shows a toast with the count. checkedStates is
 * indexed by adapter position and is re-sized whenever setItems receives a list of a different
 * size.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Context;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.inbox.InboxRowAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;

import java.util.ArrayList;
import java.util.List;

import com.lanmetra.thechurchapp.R;

import com.bumptech.glide.RequestManager;

public class NoteListAdapter extends InboxRowAdapter implements View.OnLongClickListener {

    public NoteListAdapter(Context context, View.OnClickListener onClickListener, RequestManager requestManager, int resourceId, TableHandler tableHandler) {
        super(context, onClickListener, requestManager, resourceId, tableHandler);
        // Sizes checkedStates to the handler's current row count so every position has a flag
        // before any selection happens.
        initChecked(tableHandler.tableRows.size());
    }

    /**
     * A row with no position (negative index) is painted as unselected, and the && short-circuit
     * keeps get from being called with that index. Resource 0 clears the background, so a view
     * that was highlighted before loses the highlight.
     */
    private void updateRowSelection(View view, TableRow tableRow) {
        View container = view.findViewById(R.id.row_container);
        int index = getPosition(tableRow);
        boolean isSelected = index >= 0 && checkedStates.get(index);
        if (container != null) {
            container.setBackgroundResource(isSelected ? R.color.note_list_item_background_selected : 0);
        }
    }

    public void deleteSelectedItems() {
        ArrayList<TableRow> itemsToDelete = new ArrayList<TableRow>();
        // Walks positions from last to first, collecting rows before any removal, so removing rows
        // in the second loop cannot shift the positions still being read.
        for (int i = checkedStates.size() - 1; i >= 0; i--) {
            if (checkedStates.get(i)) {
                TableRow tableRow = (TableRow)getItem(i);
                itemsToDelete.add(tableRow);
            }
        }

        for (TableRow tableRow : itemsToDelete) {
            AsyncDataUploader.QueueItem queueItem = new AsyncDataUploader.QueueItem();
            queueItem.authId = tableRow.getHandler().authProviderId;
            queueItem.url = tableRow.getHandler().getFeedSource();
            queueItem.method = "DELETE";
            // Note rows are queued under their sapId, and any other handler is queued under its
            // feed URL.
            queueItem.queueId = tableRow.getHandler() instanceof NoteHandler ? ((NoteHandler)tableRow.getHandler()).sapId : queueItem.url;
            queueItem.retryable = true;
            AsyncDataUploader.getInstance().queueItem(queueItem);
            removeItem(tableRow);
            new NoteEvent((NoteHandler)tableRow.getHandler(), queueItem).broadcast();
        }

        // Sends the whole batch once, after every delete has been queued.
        AsyncDataUploader.transmitQueuedItems();

        Resources res = getContext().getResources();
        int deleteCount = itemsToDelete.size();
        String message = null;
        // Example: three selected rows give notes_delete_multiple formatted with 3. With zero rows
        // the message stays null and no toast is shown.
        if (deleteCount == 1) {
            message = res.getString(R.string.notes_delete_one);
        } else if (deleteCount > 1) {
            message = String.format(res.getString(R.string.notes_delete_multiple), deleteCount);
        }

        if (message != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void toggleSelection(View view) {
        if (view == null) {
            return;
        }

        if (view.getTag() == null) {
            return;
        }

        TableRow tableRow = (TableRow)view.getTag();
        int index = getPosition(tableRow);
        // Drops a tag whose row is no longer in the adapter or whose position lies beyond the flag
        // list.
        if (index < 0 || index >= checkedStates.size()) {
            return;
        }

        checkedStates.set(index, !checkedStates.get(index));
        updateRowSelection(view, tableRow);

        // The first selection starts the action mode, but only when the context is a
        // FragmentHostActivity. Later toggles invalidate the mode so onPrepareActionMode refreshes
        // the count. Clearing the last flag goes through clearSelection instead.
        if (getCheckedCount() > 0) {
            if (actionMode == null && getContext() instanceof FragmentHostActivity) {
                ActionModeCallback callback = new ActionModeCallback(this);
                actionMode = ((FragmentHostActivity)getContext()).startSupportActionMode(callback);
            } else if (actionMode != null) {
                actionMode.invalidate();
            }
        } else {
            clearSelection();
        }
    }

    @Override
    protected void bindItemView(int position, View view, Object object) {
        super.bindItemView(position, view, object);
        // Set on every bound view, even one whose item is not a TableRow.
        view.setOnLongClickListener(this);

        if (!(object instanceof TableRow)) {
            return;
        }

        TableRow tableRow = (TableRow)object;
        // Reapplied on each bind so the background follows this row's flag and not whatever the
        // view showed before.
        updateRowSelection(view, tableRow);

        TextView row_name = (TextView)view.findViewById(R.id.row_name);
        if (row_name != null) {
            ViewUtils.setTextStyle(row_name, R.style.NoteListRowTitle);
            row_name.setSingleLine();
        }

        TextView row_alt = (TextView)view.findViewById(R.id.row_alt);
        if (row_alt != null) {
            ViewUtils.setTextStyle(row_alt, R.style.NoteListRowAlt);
            // Example: a row with both a name and a date gets 2 lines of alt text. If either is
            // missing, it gets 3.
            int maxLines = StringUtils.isNotEmpty(tableRow.getName()) && tableRow.getDate() != null ? 2 : 3;
            row_alt.setSingleLine(false);
            row_alt.setMaxLines(maxLines);
        }

        ViewUtils.setTextStyle(view.findViewById(R.id.row_date), R.style.NoteListRowDate);
    }

    @Override
    public boolean onLongClick(View view) {
        toggleSelection(view);
        // Returning true consumes the long press, so no ordinary click is performed for the same
        // press.
        return true;
    }

    @Override
    protected int getThumbnailWidth() {
        return getDimensionPixelSize(R.dimen.notes_row_thumbnail_width);
    }

    @Override
    protected int getThumbnailHeight() {
        // Reuses the width dimension, so thumbnails are square.
        return getDimensionPixelSize(R.dimen.notes_row_thumbnail_width);
    }

    @Override
    public void setItems(List items, boolean clearFirst) {
        // Flags are rebuilt only when the count changes. A list of the same size keeps the current
        // selection, and a null list leaves the flags untouched. This runs before super.setItems.
        if (items != null && checkedStates.size() != items.size()) {
            initChecked(items.size());
            clearSelection();
        }

        super.setItems(items, clearFirst);
    }

    /**
     * Drives the contextual bar: it inflates the title view and the delete menu, refreshes the
     * count text, and clears the selection when the mode ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private NoteListAdapter adapter;

        public ActionModeCallback(NoteListAdapter adapter) {
            this.adapter = adapter;
        }

        private void updateTitle(ActionMode actionMode) {
            // The custom view is the fading title attached in onCreateActionMode. If there is
            // none, the title is left alone.
            FadingTextView titleView = (FadingTextView) actionMode.getCustomView();
            if (titleView != null) {
                titleView.setText(String.format("%d Selected", adapter.getCheckedCount()));
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // However the mode ends, every flag is cleared.
            adapter.clearSelection();
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            FadingTextView titleView = (FadingTextView) ViewUtils.inflate(R.layout.actionbar_fading_title, null, getContext());
            actionMode.setCustomView(titleView);
            actionMode.getMenuInflater().inflate(R.menu.note_list_editmode, menu);
            updateTitle(actionMode);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            if (item.getItemId() == R.id.menuitem_delete) {
                adapter.deleteSelectedItems();
                return true;
            }

            // Any menu item other than delete is reported as unhandled.
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            updateTitle(actionMode);
            return true;
        }
    }
}
