/*
 * Adds the message date to the detail handler and uses InboxDetailFragment as its screen. It skips
 * loading when the message has no feed of its own, and carries its JSON through the parcel after
 * the fields the base classes write.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.detail.DetailHandler;

import java.util.Date;

/**
 * One inbox message shown in detail: title, channel (subtitle), body, images and buttons come from
 * DetailHandler, the date the message was sent from this class.
 */
public class InboxDetailHandler extends DetailHandler
{
    @Expose
    public Date date;

    @Override
    public HandlerFragment getFragment()
    {
        // Stored in the inherited fragment field, so onParseCompleted and loadDataFailed in
        // NavigationHandler drive this fragment.
        if (fragment == null)
        {
            fragment = new InboxDetailFragment(this);
        }
        return fragment;
    }

    /**
     * A message carried whole in the inbox feed (no feed of its own) is shown as it is.
     */
    @Override
    public boolean loadData()
    {
        if (getFeedUri() != null)
        {
            return super.loadData();
        }
        // Marking the data as downloaded and returning true reports success without making any
        // request.
        dataState = DataState.DOWNLOAD_COMPLETE;
        return true;
    }

    @Override
    public void resetFragment()
    {
        fragment = null;
    }

    /**
     * The message travels in the parcel as this handler's JSON, after the base fields.
     */
    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        // Read at the same position where writeToParcel writes it, right after the base fields.
        safeParseJson(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(toJson());
    }
}
