/*
 * Fills a bottom sheet's list from ActionMenuItem objects in one list that the dialog and its
 * adapter share. addItem and reset change that list and then tell the adapter, which draws each
 * row as a text view with an icon at its start. Row clicks come back to onItemClick, which looks
 * the item up by position, asks the callback, and dismisses the sheet unless the callback asks to
 * keep it open.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.lanmetra.util.ViewUtils;

import java.util.ArrayList;

import com.lanmetra.thechurchapp.R;

/**
 * A bottom sheet listing actions for one item (icon and title per row). Choosing an enabled row
 * tells the callback, then the sheet closes unless the callback returns true.
 */
public class ActionMenuDialog extends BaseSheet implements AdapterView.OnItemClickListener
{
    public interface Callback
    {
        boolean onActionItemClick(ActionMenuDialog dialog, ActionMenuItem item);
    }

    /**
     * The adapter is built on this same list, so every change must be followed by
     * notifyDataSetChanged or the rows fall out of step.
     */
    private final ArrayList<ActionMenuItem> items = new ArrayList<>();
    private final ItemAdapter adapter;
    private Callback callback;

    public ActionMenuDialog(Context context)
    {
        super(context);

        setContentView(R.layout.bottom_sheet);

        adapter = new ItemAdapter(context);
        // Looked up only after setContentView; if the layout has no list with that id, the sheet
        // shows no rows.
        ListView lv = findViewById(android.R.id.list);
        if (lv != null)
        {
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(this);
        }
    }

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    public void addItem(ActionMenuItem item)
    {
        items.add(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes every item, so the sheet can be filled again for another row.
     */
    public void reset()
    {
        items.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ActionMenuItem item = items.get(position);
        // With no callback set, a click only closes the sheet.
        boolean keepOpen = callback != null && callback.onActionItemClick(this, item);
        if (!keepOpen)
        {
            dismiss();
        }
    }

    private class ItemAdapter extends ArrayAdapter<ActionMenuItem>
    {
        ItemAdapter(Context context)
        {
            super(context, android.R.layout.simple_list_item_1, items);
        }

        @Override
        public boolean isEnabled(int position)
        {
            return items.get(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The platform row layout is a single TextView, and its default text is replaced by
            // the item's title resource.
            TextView row = (TextView)super.getView(position, convertView, parent);
            ActionMenuItem item = items.get(position);
            row.setText(item.getTitle());
            row.setEnabled(item.isEnabled());
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), item.getIcon()), null, null, null);
            // Puts 16 dp between icon and title, converted to pixels for the current screen
            // density.
            row.setCompoundDrawablePadding(ViewUtils.dpToPx(16));
            return row;
        }
    }
}
