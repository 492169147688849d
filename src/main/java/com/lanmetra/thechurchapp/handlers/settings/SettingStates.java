/*
 * Builds the request body that reports setting values, taken from a settings screen's rows. Each
 * row that carries a sap id contributes every setting in its list that has a non-null value. A
 * notification-channel switch is first combined with the app's master switch, on a copy. toJson
 * writes an object with a "settings" array using the Boolean and Setting type adapters, and
 * returns null when nothing was collected.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingStates
{
    @Expose
    List<Setting> settings = new ArrayList<>();

    public SettingStates(List<SettingsRow> settingsRows, String appKey)
    {
        // Read once per build for this app key: the saved value if one exists, otherwise whether
        // push is enabled for the app.
        BooleanSetting masterSetting = SettingsHandler.getMasterSetting(appKey);

        for(SettingsRow row : settingsRows)
        {
            if(row.settings == null)
            {
                continue;
            }

            for(Setting s : row.settings)
            {
                // The sap id is checked on the row's own setting, not on s, so all settings in a
                // row share that row's decision.
                if(StringUtils.isNotEmpty(row.setting.sapId))
                {
                    if(s instanceof BooleanSetting)
                    {
                        // A copy is changed so the row keeps its own value for display. For
                        // example, channel true and master false is sent as false.
                        if(s.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL && (s.value != null || masterSetting.value != null))
                        {
                            // Update the value to include the master setting
                            s = ((BooleanSetting) s).copy();
                            ((BooleanSetting) s).setBooleanValue((((BooleanSetting) s).getBooleanValue() && masterSetting.getBooleanValue()));
                        }
                    }

                    // Settings without a value are left out of the body.
                    if(s.value != null)
                    {
                        this.settings.add(s);
                    }
                }
            }
        }
    }

    public GsonBuilder createGsonBuilder()
    {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(SettingTypeAdapter.FACTORY)
                .serializeNulls();
    }

    public String toJson()
    {
        // An empty list yields null instead of an empty array.
        if(!this.settings.isEmpty())
        {
            return this.createGsonBuilder().create().toJson(this);
        }

        return null;
    }
}
