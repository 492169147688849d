/*
 * Binds the rows held by a SettingsHandler into list items, choosing a layout per row style and
 * wiring each row's controls back to its Setting objects. getItemViewType returns the layout
 * resource id itself as the view type, and createItemView inflates that id, so the two must stay
 * in step. bindItemView then sets highlighting and dimming, text or text inputs, thumbnail and
 * toggle, in that order. The handler's itemsEnabled flag is shared state: the master toggle writes
 * it and every other row reads it when rebound.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.widgets.EditTextIme;
import com.lanmetra.widgets.HeaderView;

import java.util.List;

import com.lanmetra.thechurchapp.R;

public class SettingsAdapter extends BaseArrayAdapter {

    private SettingsHandler settingsHandler;
    private Context context;

    public SettingsAdapter(Context context, View.OnClickListener onClickListener, int tableResId, SettingsHandler settingsHandler) {
        // The header is passed to the base class only when the context is not a SettingsActivity;
        // with null, headerViewEnabled returns false, so no header row is produced.
        super(context, onClickListener, tableResId, settingsHandler.tableRows, (context instanceof SettingsActivity) ? null : settingsHandler.header);
        this.context = context;
        this.settingsHandler = settingsHandler;
    }

    private int getRowLayoutId(SettingsRow row) {
        // A null row falls back to NONE, which, like any other unlisted style, maps to the plain
        // settings_row layout.
        SettingsRow.RowStyle style = (row != null) ? row.style : SettingsRow.RowStyle.NONE;
        switch (style) {
            case TEXT_INPUT:
                return R.layout.settings_text_input;
            case SWITCH:
                return R.layout.settings_toggle_row;
            case HEADER:
                return R.layout.settings_row_header;
            default:
                return R.layout.settings_row;
        }
    }

    /**
     * Only rows whose setting is a BooleanSetting get a toggle. A fresh SwitchCompat replaces
     * whatever the control container held, so a recycled view never keeps the switch of the row it
     * showed before.
     */
    private void bindToggleSwitch(SettingsRow row, View rowView) {
        if (row != null && row.setting instanceof BooleanSetting) {
            final BooleanSetting booleanSetting = (BooleanSetting)row.setting;

            // Inject the toggle
            ViewGroup controlContainer = (ViewGroup)rowView.findViewById(R.id.setting_control_container);
            // SwitchCompat needs an AppCompat theme, so the switch is built from a context wrapped
            // in one rather than from the adapter's context directly.
            ContextThemeWrapper context = new ContextThemeWrapper(getContext(), androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
            SwitchCompat toggle = new SwitchCompat(context);

            // Inject it
            if (controlContainer != null) {
                controlContainer.removeAllViews();
                controlContainer.addView(toggle);
            }

            // Setup the switch
            toggle.setFocusable(false);
            // This id is what lets setToggleChecked find the switch later.
            toggle.setId(R.id.toggle_switch);
            // The master switch stays usable at all times and shows on only when push
            // notifications are enabled and its value is true; other switches follow itemsEnabled.
            if (booleanSetting.featureType == Setting.FeatureType.MASTER) {
                toggle.setEnabled(true);
                toggle.setClickable(true);
                toggle.setChecked(settingsHandler.isPushNotificationsEnabled ? booleanSetting.getBooleanValue() : false);
            } else {
                toggle.setEnabled(settingsHandler.itemsEnabled);
                toggle.setClickable(settingsHandler.itemsEnabled);
                toggle.setFocusable(!settingsHandler.itemsEnabled);
                toggle.setChecked(booleanSetting.getBooleanValue());
            }

            // The listener is attached after setChecked, so setting the initial state does not
            // fire it. Disabled rows get no listener at all.
            if (booleanSetting.featureType == Setting.FeatureType.MASTER || settingsHandler.itemsEnabled) {
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        booleanSetting.setBooleanValue(checked);

                        // Only the master setting is saved here; for other rows, setBooleanValue
                        // is the only call made.
                        if (booleanSetting.featureType == Setting.FeatureType.MASTER) {
                            booleanSetting.saveValue();

                            // Turning the master on with an appKey registers the app with PushUtil
                            // if it is not yet registered. If the app is already registered, the
                            // device is registered instead when it is not registered yet.
                            if (checked && booleanSetting.appKey != null) {
                                // Check to see if we're setup to register for push notifications
                                AppHandler appHandler = SettingsAdapter.this.settingsHandler.getAssociatedAppHandler();
                                if (appHandler != null && appHandler.supportsPushNotifications()) {
                                    if (!PushUtil.isRegistered(appHandler)) {
                                        // If the app isn't registered with us yet, do so now.
                                        PushUtil.register(appHandler);
                                    } else {
                                        // Register the device for push if it isn't already
                                        if (!PushUtil.isDeviceRegistered()) {
                                            PushUtil.registerDevice();
                                        }
                                    }
                                }
                            }

                            // Updating itemsEnabled and calling notifyDataSetChanged rebinds every
                            // row, so the other switches become enabled or disabled and their
                            // alpha moves between 1.0 and 0.25.
                            SettingsAdapter.this.settingsHandler.itemsEnabled = checked;
                            SettingsAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                // No listener needed
                toggle.setOnCheckedChangeListener(null);
            }
        }
    }

    private void bindRowText(SettingsRow row, View rowView) {
        Setting setting = row.setting;
        if (setting != null && setting.featureType == Setting.FeatureType.MASTER) {
            // A master row's name is always replaced by the on or off string matching
            // itemsEnabled, overwriting whatever name it had.
            row.setName(context.getResources().getString(settingsHandler.itemsEnabled ? R.string.on : R.string.off));
        }

        final SettingsRow.RowStyle style = row.style;
        switch (style) {
            case TEXT_INPUT:
                final int[] textInputViewIds = { R.id.row_name, R.id.row_alt };

                List<Setting> settings = row.settings;
                // At most two settings are bound, to row_name and row_alt. With three settings the
                // third is ignored, and a null list binds none. Each entry must be a StringSetting
                // or the cast fails.
                int count = Math.min(2, settings != null ? settings.size() : 0);
                for (int i = 0; i < count; i++) {
                    final StringSetting stringSetting = (StringSetting)row.settings.get(i);
                    final EditTextIme editText = (EditTextIme)rowView.findViewById(textInputViewIds[i]);
                    // A rebound view drops the watcher of the setting it showed before.
                    if (editText.getTag() instanceof TextWatcher) {
                        editText.removeTextChangedListener((TextWatcher)editText.getTag());
                    }
                    // The text is set after the old watcher is removed and before the new one is
                    // added, so the rebind itself writes into neither the previous setting nor
                    // this one.
                    ViewUtils.setText(rowView, textInputViewIds[i], stringSetting.getStringValue(), false);
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                final InputMethodManager imm = (InputMethodManager) TheChurchApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                editText.clearFocus();
                            }
                            // Returning false lets the default editor action still run after the
                            // keyboard is hidden.
                            return false;
                        }
                    });
                    editText.setOnImeListener(new EditTextIme.OnImeListener() {
                        @Override
                        public void onImeKey(int keyCode, KeyEvent event) {
                            // Releasing Back or pressing Enter ends editing by clearing focus.
                            if ((event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                                || (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)) {
                                editText.clearFocus();
                            }
                        }
                    });
                    TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable editable) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Every keystroke writes the full text into the setting at once;
                            // nothing here saves it.
                            stringSetting.setStringValue(s.toString());
                        }
                    };
                    // Keeping the watcher in the tag is what allows it to be removed above on the
                    // next bind.
                    editText.setTag(textWatcher);
                    editText.addTextChangedListener(textWatcher);
                }
                break;
            default:
                // Bind SettingsRow style row item
                ViewUtils.setText(rowView, R.id.row_name, row.getName(), true);

                // When sapPropertyKey is set, the secondary text comes from the current
                // ApplicationInstance constant for that key instead of from the row's own
                // alternative.
                String alt = StringUtils.isNotEmpty(row.sapPropertyKey) ? ApplicationInstance.getCurrentInstance().getConstant(row.sapPropertyKey) : row.getAlternative();
                ViewUtils.setText(rowView, R.id.row_alt, alt, true);
                break;
        }
    }

    private void bindThumbnail(SettingsRow row, View rowView) {
        // Load the cached thumbnail image
        ImageView iv = (ImageView)rowView.findViewById(R.id.row_thumbnail);
        if (iv != null) {
            // The thumbnail key is chosen for the image view's layout width, and the cached bitmap
            // is loaded at that same width. With no key, the row_indicator view is hidden instead.
            // Rows whose layout has no row_thumbnail are left untouched.
            String thumbnail = row.getOptimalKey(iv.getLayoutParams().width, 0, null);
            if (thumbnail != null) {
                iv.setImageBitmap(LocalCache.getCachedBitmap(thumbnail, iv.getLayoutParams().width));
            } else {
                // No thumbnail, so hide the indicator
                rowView.findViewById(R.id.row_indicator).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void bindItemView(int position, View view, Object item) {
        super.bindItemView(position, view, item);

        // Rows without a setting have their background and alpha left unchanged here. Master rows
        // get the highlight colour at full alpha; other rows are transparent and dimmed to 0.25
        // while itemsEnabled is false.
        SettingsRow row = settingsHandler.tableRows.get(position);
        // Highlight master features and dim disabled rows
        Setting setting = row.setting;
        if (setting != null) {
            if (setting.featureType == Setting.FeatureType.MASTER) {
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.settings_row_master_background));
                ViewUtils.setAlpha(view, 1.0f);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                ViewUtils.setAlpha(view, settingsHandler.itemsEnabled ? 1.0f : 0.25f);
            }
        }

        bindRowText(row, view);
        bindThumbnail(row, view);
        bindToggleSwitch(row, view);
    }

    @Override
    protected View createHeaderView(ViewGroup parent, Header.HeaderStyle style) {
        return new HeaderView.HeaderViewBuilder(getContext())
                .setContentId(R.id.header_content)
                .setHeader(getHeader())
                .setLayoutResourceId(R.layout.settings_icon_header)
                .build();
    }

    @Override
    public View createItemView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(getContext()).inflate(viewType, parent, false);
    }

    @Override
    public int getItemViewType(int position) {
        // When the header is shown it occupies position 0, and itemIndexOffset shifts the
        // remaining positions back onto tableRows indices.
        if (position == 0 && headerViewEnabled()) {
            return VIEW_TYPE_HEADER;
        }

        return getRowLayoutId(settingsHandler.tableRows.get(position - itemIndexOffset()));
    }

    @Override
    protected boolean headerViewEnabled() {
        // Only an ICON style header is shown as a header view; any other style, or a null header,
        // gives none.
        return getHeader() != null && getHeader().getStyle() == Header.HeaderStyle.ICON;
    }

    /**
     * Does nothing for rows without a toggle. On a row whose switch has a listener attached, the
     * change fires that listener just like a tap.
     */
    public void setToggleChecked(View rowView, boolean checked) {
        SwitchCompat toggle = (SwitchCompat)rowView.findViewById(R.id.toggle_switch);
        if (toggle != null) {
            toggle.setChecked(checked);
        }
    }
}
