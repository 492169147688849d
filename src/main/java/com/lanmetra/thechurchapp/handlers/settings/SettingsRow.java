/*
 * One row of the settings screen, read from JSON or built from a single setting. commonSetup makes
 * setting and settings agree, then infers a display style when none was given. For example, a row
 * with only a BooleanSetting gets a one-item list and the SWITCH style.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.Arrays;
import java.util.List;

public class SettingsRow extends TableRow
{
    public enum RowStyle
    {
        NONE,

        /**
         * Only HEADER has its own JSON name ("sectionHeader"); the other constants use their own
         * names.
         */
        @SerializedName("sectionHeader")
        HEADER,

        INFO,

        NAVIGATION,

        SWITCH,

        TEXT_INPUT
    }

    @Expose
    public RowStyle style = RowStyle.NONE;

    @Expose
    public Setting setting;

    @Expose
    public String sapPropertyKey;

    @Expose
    public List<Setting> settings;

    public SettingsRow()
    {
    }

    private void initSettings()
    {
        // A non-empty list wins, and its first element becomes the row's setting. Otherwise the
        // single setting is wrapped in a fixed-size list that cannot take adds or removals.
        if(this.settings != null && this.settings.size() > 0)
        {
            // Use the first setting as the row's setting
            this.setting = this.settings.get(0);
        }
        else if(this.setting != null)
        {
            // Populate the settings list from the single setting
            this.settings = Arrays.asList(this.setting);
        }
    }

    private void initStyle()
    {
        // An explicit style is kept. For NONE the order is: sapPropertyKey gives INFO, a
        // BooleanSetting gives SWITCH, a StringSetting gives TEXT_INPUT, and anything else gives
        // NAVIGATION.
        if(this.style != RowStyle.NONE)
        {
            return;
        }

        if(this.sapPropertyKey != null)
        {
            this.style = RowStyle.INFO;
        }
        else if(this.setting instanceof BooleanSetting)
        {
            this.style = RowStyle.SWITCH;
        }
        else if(this.setting instanceof StringSetting)
        {
            this.style = RowStyle.TEXT_INPUT;
        }
        else
        {
            this.style = RowStyle.NAVIGATION;
        }
    }

    public void commonSetup()
    {
        // initSettings must run first because initStyle reads setting, which may come from the
        // list.
        this.initSettings();
        this.initStyle();
    }

    @Override
    public GsonBuilder createBaseGsonBuilder()
    {
        return super.createBaseGsonBuilder()
                .registerTypeAdapterFactory(SettingTypeAdapter.FACTORY);
    }

    public SettingsRow(Setting setting)
    {
        this.setting = setting;
        this.commonSetup();
    }
}
