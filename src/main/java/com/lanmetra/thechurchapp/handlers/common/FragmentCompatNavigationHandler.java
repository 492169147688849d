/*
 * Navigation handler that, once a FragmentCompatCallback is set, reports load failures and parse
 * completion to that callback instead of running the base handling. It also carries its title
 * through parceling after the base state.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Parcel;
import android.util.Log;

import com.lanmetra.thechurchapp.api.FragmentCompatCallback;

public class FragmentCompatNavigationHandler extends NavigationHandler {

    public static final String TAG = "FragmentCompatNavigationHandler";

    private FragmentCompatCallback fragmentCompatCallback = null;

    @Override
    public void loadDataFailed(LoadFailureReason reason) {
        if (fragmentCompatCallback != null) {
            // The state is still marked as failed before the callback runs, but the base failure
            // handling is skipped.
            this.dataState = DataState.DOWNLOAD_FAILED;
            fragmentCompatCallback.onLoadFailed();
            return;
        }

        super.loadDataFailed(reason);
    }

    @Override
    protected void onParseCompleted() {
        Log.d(TAG, "Parse completed");
        if (fragmentCompatCallback != null) {
            fragmentCompatCallback.onParseCompleted();
            return;
        }

        super.onParseCompleted();
    }

    public void setHandlerFragmentCompatCallback(FragmentCompatCallback callback) {
        this.fragmentCompatCallback = callback;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The title is read last, matching writeToParcel, which writes it after the base fields.
        this.setTitle(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.getTitle());
    }

}
