/*
 * Holds one feature setting (feature type, JSON value, default value, sap id and app key) and
 * converts it to and from JSON with Gson, using only fields marked @Expose. Only MASTER settings
 * get a preference key, so only they are stored on the device. applySavedValue first moves an
 * older entry from the default preferences into the no-backup preferences, then loads it from
 * there. saveValue writes toJson() under the same key. createGsonBuilder registers an instance
 * creator that returns this object, so fromJson fills the current instance instead of building a
 * new one.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.lang.reflect.Type;

public class Setting
{
    public enum FeatureType
    {
        @SerializedName("none")
        NONE,

        @SerializedName("appUser")
        APP_USER,

        @SerializedName("master")
        MASTER,

        @SerializedName("notifications_channel")
        NOTIFICATIONS_CHANNEL,

        @SerializedName("unknown")
        UNKNOWN
    }

    @Expose
    @SerializedName("feature")
    public FeatureType featureType;

    @Expose
    public JsonElement value;

    /**
     * Gson reads this field from incoming JSON but never writes it out (serialize = false);
     * getValue falls back to it when value is null.
     */
    @Expose(serialize = false)
    protected JsonElement defaultValue;

    @Expose
    @SerializedName("sapid")
    public String sapId;

    @Expose
    @SerializedName("appkey")
    public String appKey;

    /**
     * Only MASTER gets a key: appKey "abc" gives "setting_MASTER_abc", and a null appKey gives
     * "setting_MASTER". Every other feature type returns null, which makes it unsaved and
     * unrestored.
     */
    private String getSettingKey()
    {
        if(this.featureType == FeatureType.MASTER)
        {
            String key = String.format("setting_%s", this.featureType.name());
            if(this.appKey != null)
            {
                key = String.format("%s_%s", key, this.appKey);
            }
            return key;
        }

        return null;
    }

    public Setting()
    {
    }

    public void applySavedValue()
    {
        SharedPreferences noBackupPrefs = TheChurchApp.getNoBackupPreferences();
        SharedPreferences defaultPrefs = TheChurchApp.getDefaultPreferences();

        // The old entry is copied to the no-backup preferences and then removed, so later calls
        // skip this block. It runs before the read below so that a migrated value is loaded in the
        // same call.
        if(this.getSettingKey() != null && defaultPrefs.contains(this.getSettingKey()))
        {
            // We found a setting in the old shared prefs. Migrate it

            String savedValueJson = defaultPrefs.getString(this.getSettingKey(), null);
            noBackupPrefs.edit()
                    .putString(this.getSettingKey(), savedValueJson)
                    .commit();
            defaultPrefs.edit()
                    .remove(this.getSettingKey())
                    .commit();
        }

        if(this.getSettingKey() != null && noBackupPrefs.contains(this.getSettingKey()))
        {
            String savedValueJson = noBackupPrefs.getString(this.getSettingKey(), null);
            // Because of the instance creator, savedState is this object, and every exposed field
            // is overwritten from the saved JSON, not only value.
            Setting savedState = this.createGsonBuilder().create().fromJson(savedValueJson, this.getClass());

            this.value = savedState.value;
        }
    }

    public boolean canSaveValue()
    {
        return this.getSettingKey() != null;
    }

    public GsonBuilder createBaseGsonBuilder()
    {
        // Nulls are written as explicit JSON nulls, so a cleared value is stored as "value":null
        // rather than left out.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .serializeNulls();
    }

    public GsonBuilder createGsonBuilder()
    {
        return this.createBaseGsonBuilder()
                .registerTypeAdapter(this.getClass(), new InstanceCreator<Setting>()
                {
                    @Override
                    public Setting createInstance(Type type)
                    {
                        // Returning the enclosing Setting makes deserialization fill this object
                        // in place.
                        return Setting.this;
                    }
                });
    }

    public Setting fromJson(String json)
    {
        return this.createGsonBuilder().create().fromJson(json, this.getClass());
    }

    protected JsonElement getValue()
    {
        // An explicit value always wins; the default is used only while value is null.
        return this.value != null ? this.value : this.defaultValue;
    }

    public void saveValue()
    {
        // Non-master settings have no key, so saving them does nothing.
        if(this.getSettingKey() == null)
        {
            return;
        }

        SharedPreferences.Editor e = TheChurchApp.getNoBackupPreferences().edit();
        e.putString(this.getSettingKey(), this.toJson());
        e.commit();
    }

    public String toJson()
    {
        // Through the builder's @Expose rules, defaultValue is left out of the output.
        return this.createGsonBuilder().create().toJson(this);
    }
}
