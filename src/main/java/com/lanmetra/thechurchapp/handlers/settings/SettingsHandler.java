/*
 * Navigation handler for a settings screen, read from JSON that supplies an update URL, a push
 * token URL, an app key and the rows. parseJson puts a master switch row first when any row is a
 * notification channel, fills in a default update URL, works out whether the other switches are
 * enabled, and keeps the first settings-state JSON as a snapshot. uploadSettings compares the
 * current state JSON with that snapshot and queues a POST or PUT when it differs. The fragment is
 * created once and reused until resetFragment clears it.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.res.Resources;
import android.os.Parcel;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.AsyncDataUploader.QueueItem;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;

import java.util.List;

import com.lanmetra.thechurchapp.R;

public class SettingsHandler extends NavigationHandler
{
    @Expose
    public String updateUrl;

    @Expose
    @SerializedName("push_token_url")
    public String pushTokenUrl;

    @Expose
    @SerializedName("appkey")
    public String appKey;

    /**
     * parseJson inserts the master row at index 0, so this list must allow additions.
     */
    @Expose
    @SerializedName("items")
    public List<SettingsRow> tableRows;
    public boolean isPushNotificationsEnabled = false;
    public boolean hasNotificationSettings = false;
    public boolean itemsEnabled = true;

    protected SettingsFragment fragment = null;

    /**
     * The state JSON last treated as sent, or the first one after parsing. It is null until a
     * parse produces rows.
     */
    private String initialSettingStatesJson;

    public SettingsHandler()
    {
        this.type = HandlerType.Settings;
    }

    public static BooleanSetting getMasterSetting(String key)
    {
        AppHandler appHandler = new AppHandler(key);

        // The default is whether push is enabled for the app. A saved value under
        // setting_MASTER_<key> then replaces it.
        BooleanSetting masterSetting = new BooleanSetting(PushUtil.isPushEnabledForApp(appHandler));
        masterSetting.featureType = Setting.FeatureType.MASTER;
        masterSetting.appKey = key;
        masterSetting.applySavedValue();

        return masterSetting;
    }

    private String getSettingStatesJson()
    {
        if(this.tableRows == null)
        {
            return null;
        }

        // The result is null when there are no rows, and also when no setting qualifies for the
        // body.
        return new SettingStates(this.tableRows, this.appKey).toJson();
    }

    @Override
    public void clearData()
    {
        super.clearData();

        // Only the rows are dropped; the snapshot survives, so a later parse keeps comparing
        // against it.
        this.tableRows = null;
    }

    @Override
    public GsonBuilder createBaseGsonBuilder()
    {
        return super.createBaseGsonBuilder()
                .registerTypeAdapterFactory(SettingsHandlerTypeAdapter.FACTORY);
    }

    public AppHandler getAssociatedAppHandler()
    {
        if(this.appKey == null)
        {
            return null;
        }

        // A new AppHandler is built on each call and carries this handler's push token URL.
        AppHandler appHandler = new AppHandler(this.appKey);
        appHandler.setPushTokenUrl(this.pushTokenUrl);

        return appHandler;
    }

    @Override
    public HandlerFragment getFragment()
    {
        if(this.fragment == null)
        {
            this.fragment = new SettingsFragment(this);
        }

        return this.fragment;
    }

    @Override
    public Class<?> getTargetActivityClass()
    {
        return SettingsActivity.class;
    }

    @Override
    public String getTitle()
    {
        if(this.getHeaderStyle() == Header.HeaderStyle.ICON)
        {
            // An ICON header takes its title from the first header item's name.
            return this.header.getItem(0).getName();
        }

        return super.getTitle();
    }

    @Override
    public boolean loadData()
    {
        // The permission is refreshed before loading, because parseJson reads it when working out
        // itemsEnabled.
        this.isPushNotificationsEnabled = PushUtil.areNotificationsEnabled();

        return super.loadData(this.getFeedSource());
    }

    @Override
    public boolean parseJson(String json)
    {
        boolean success = super.parseJson(json);

        if(success)
        {
            // Add master setting, if appropriate
            this.hasNotificationSettings = false;
            // Both flags are reset here so each parse computes them from the rows just read.
            this.itemsEnabled = true;
            if(this.tableRows != null)
            {
                for(SettingsRow row : this.tableRows)
                {
                    if(row.setting != null && row.setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL)
                    {
                        this.hasNotificationSettings = true;
                        break;
                    }
                }
            }
            // Set anew on each parse, from the rows just read. It also chooses POST over PUT in
            // uploadSettings.
            if(this.hasNotificationSettings)
            {
                if(StringUtils.isEmpty(this.updateUrl))
                {
                    this.updateUrl = ApiConfig.getInstance().getSettingsUpdateUrl();
                }

                BooleanSetting masterSetting = getMasterSetting(this.appKey);

                // The master switch becomes the first row. Other switches are enabled only when
                // notifications are allowed and the master value is true.
                this.tableRows.add(0, new SettingsRow(masterSetting));
                this.itemsEnabled = this.isPushNotificationsEnabled && masterSetting.getBooleanValue();
            }

            // The snapshot is taken only once, so a reload does not overwrite the baseline before
            // changes are uploaded.
            if(this.tableRows != null && this.initialSettingStatesJson == null)
            {
                // Save initial states, so we know when to dispatch updates
                this.initialSettingStatesJson = this.getSettingStatesJson();
            }
        }

        return success;
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);

        this.appKey = in.readString();
        this.pushTokenUrl = in.readString();
        this.updateUrl = in.readString();
    }

    @Override
    public void resetFragment()
    {
        this.fragment = null;
    }

    public void uploadSettings()
    {
        String currentSettingsJson = this.getSettingStatesJson();

        // A null JSON maps to 0, so both sides null counts as unchanged.
        int currentHash = currentSettingsJson != null ? currentSettingsJson.hashCode() : 0;
        int initialHash = this.initialSettingStatesJson != null ? this.initialSettingStatesJson.hashCode() : 0;

        if(currentHash == initialHash)
        {
            return;
        }

        // The snapshot is updated before the URL check, so the same state is not considered again
        // on a later pause.
        this.initialSettingStatesJson = currentSettingsJson;

        if(this.updateUrl == null)
        {
            return;
        }

        QueueItem queueItem = new QueueItem();
        queueItem.authId = this.authProviderId;
        queueItem.body = currentSettingsJson;
        // The upload is not retried; a failure only shows a toast.
        queueItem.retryable = false;
        queueItem.url = this.updateUrl;
        queueItem.listener = new QueueItem.QueueItemListener()
        {
            @Override
            public void onQueueItemComplete(QueueItem item, byte[] data)
            {
                TableHandler updateResponse = new TableHandler();

                // The response is parsed as a TableHandler, and any navigation items it contains
                // are dispatched.
                if(data != null && updateResponse.safeParseJson(new String(data)))
                {
                    updateResponse.dispatchNavigationItems();
                }
            }

            @Override
            public void onQueueItemFailed(QueueItem item, byte[] data)
            {
                Resources resources = TheChurchApp.getAppContext()
                        .getResources();
                AppUtil.showAppToast(resources.getString(R.string.error_something_went_wrong));
            }
        };
        if(this.hasNotificationSettings)
        {
            queueItem.method = "POST";
        }
        else
        {
            queueItem.method = "PUT";
        }
        queueItem.transmit();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        // These three strings must stay in the order that readFromParcel reads them.
        dest.writeString(this.appKey);
        dest.writeString(this.pushTokenUrl);
        dest.writeString(this.updateUrl);
    }
}
