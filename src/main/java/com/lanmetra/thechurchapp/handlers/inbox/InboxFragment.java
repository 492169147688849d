/*
 * Shows an InboxHandler's rows in the table list, with inbox layouts for the disabled and empty
 * error cases. Before content is set up, the saved read time is loaded so the adapter can style
 * unread rows. The row adapter is kept and updated on phones but made anew on tablets. Data is
 * loaded again on resume when the notification setting no longer matches the one the handler saw
 * at its last loadData. The disabled error view gets a button that opens settings.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.view.View;
import android.widget.Button;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.PushUtil;

import com.lanmetra.thechurchapp.R;

import com.bumptech.glide.Glide;

/**
 * The fragment for an inbox handler
 */
public class InboxFragment extends TableFragment
{
    private InboxRowAdapter adapter = null;
    private InboxHandler inboxHandler = null;

    /**
     * default constructor
     */
    public InboxFragment()
    {
        super();
    }

    /**
     * Instantiates a new inbox fragment
     * 
     * @param handler
     *            the inbox handler for initialization
     */
    public InboxFragment(NavigationHandler handler)
    {
        super(handler);
        // The handler must be an InboxHandler, or this cast throws.
        this.inboxHandler = (InboxHandler) handler;
    }

    @Override
    protected int getErrorLayoutResourceId(ActionHandler.LoadFailureReason reason)
    {
        int resourceId;
        // DISABLED comes from InboxHandler.loadData when notifications are off, and EMPTY comes
        // from onParseCompleted when no rows were parsed.
        switch (reason)
        {
            case DISABLED:
            {
                resourceId = R.layout.inbox_error_disabled;
                break;
            }
            case EMPTY:
            {
                resourceId = R.layout.inbox_error_empty;
                break;
            }
            default:
            {
                resourceId = super.getErrorLayoutResourceId(reason);
                break;
            }
        }
        return resourceId;
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.inbox;
    }

    @Override
    public int getRowLayoutResourceId()
    {
        return R.layout.inbox_row;
    }

    @Override
    public void initializeContent()
    {
        if (inboxHandler != null)
        {
            // This fills the static last read time that InboxRowAdapter compares with row dates.
            // With no saved value it is 0, so every row shows as unread.
            InboxHandler.loadSavedReadTime();
        }

        super.initializeContent();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // With the adapter cleared, the next setupTableRowAdapter builds a new one.
        adapter = null;
    }

    /**
     * refreshes the list for the inbox
     */
    public void refreshList()
    {
        // InboxHandler calls this after a later page loads or fails, so the merged rows reach the
        // adapter already in use.
        adapter.setHeader(inboxHandler.header);
        adapter.setItems(inboxHandler.tableRows);
    }

    @Override
    protected void setupTableRowAdapter()
    {
        if (inboxHandler.tableRows != null)
        {
            // On tablets the adapter is dropped so a new one is built each time.
            if (DeviceUtils.isTablet(getActivity()))
            {
                adapter = null;
            }

            if (adapter != null)
            {
                adapter.setHeader(inboxHandler.header);
                adapter.setItems(inboxHandler.tableRows);
            }
            else
            {
                adapter = new InboxRowAdapter(getActivity(), this, Glide.with(this),
                        getRowLayoutResourceId(), inboxHandler);
            }
            setRecyclerViewAdapter(adapter);
        }
    }

    @Override
    protected boolean shouldLoadDataOnResume()
    {
        // The && binds before the ||. Example: notifications were off at the last load
        // (inboxEnabled false) and are on now, so the values differ and a reload is requested.
        return super.shouldLoadDataOnResume() || inboxHandler != null
                && inboxHandler.inboxEnabled != PushUtil.areNotificationsEnabled();
    }

    @Override
    protected boolean updateErrorView(ActionHandler.LoadFailureReason reason)
    {
        boolean isBound = super.updateErrorView(reason);
        // Only the DISABLED layout has the settings button, and it is only looked up when the
        // error view was bound.
        if (isBound && reason == ActionHandler.LoadFailureReason.DISABLED)
        {
            Button btnDisabledInbox = (Button) errorView.findViewById(R.id.edit_settings_button);
            btnDisabledInbox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The settings URL comes from the handler and is kept across parceling.
                    NavigationHandler.CreateHandler("settings", inboxHandler.settingsUrl)
                            .navigate(getActivity());
                }
            });
            
            // If there is no handler OR no settings URL - hide the button
            if (inboxHandler == null || inboxHandler.settingsUrl == null) 
            {
                btnDisabledInbox.setVisibility(View.GONE);
            }
        }
        return isBound;
    }
}
