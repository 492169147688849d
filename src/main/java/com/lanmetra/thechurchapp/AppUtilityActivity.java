package com.lanmetra.thechurchapp;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.InstanceLoadListener;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ImageLoader;

import java.util.Calendar;


/**
 * Screen where an app code can be entered and opened
 */
public class AppUtilityActivity extends AppCompatActivity implements InstanceLoadListener
{
    /**
     * Load failures and unloads are ignored here; this screen only starts the default load and
     * does not react to its outcome.
     */
    @Override
    public void onInstanceLoadFailed(final ApplicationInstance instance, final AppLoadContext appLoadContext, Exception e)
    {
    }

    @Override
    public void onInstanceUnloaded(ApplicationInstance instance)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Phones are held in portrait (either way up), while tablets keep free rotation.
        if (!DeviceUtils.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Adjust the action bar if there is one
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }

        // Fetch the default instance for easy access.
        if (ApplicationInstance.getInstanceCount() <= 0)
            ApiConfig.getInstance().requestAppLoad(this, "YOUR_APP_KEY", this);

        // The layout must be set before the steps below, because they all find views by id and
        // those lookups return null until the content view exists.
        setContentView(R.layout.utility);

        // Focus on the input field
        focusInputField();

        // Setup the view
        initSubmitButton();
        initInputField();

        showVersion();
        showCopyright();

        ImageLoader.init();

        // This runs on every onCreate, so a re-created activity counts as another launch.
        TheChurchApp.incrementLaunchCount();

        // Handle pending requests
        if (TheChurchApp.pendingRequests.size() > 0)
            submitCode();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Clean up instance stack, but only if the app is terminating (not an orientation change)
        if (isFinishing()) ApplicationInstance.popInstance();
    }

    /**
     * Configures the input field
     */
    private void initInputField()
    {
        // Suggestions are turned off so the keyboard does not autocorrect an app code.
        getInputField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // The Send action goes through the button's click listener so both paths end in
                // submitCode. Returning true consumes every editor action, not only Send.
                if (actionId == EditorInfo.IME_ACTION_SEND) getSubmitButton().performClick();
                return true;
            }
        });

        // Set the text from cache
        getInputField().setText(getLastCode());
    }

    /**
     * Configures the submit button
     */
    private void initSubmitButton()
    {
        getSubmitButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                submitCode();
            }
        });
    }

    /**
     * Shows the app version
     */
    private void showVersion()
    {
        TextView tvVersion = (TextView) findViewById(R.id.utility_version);

        if (tvVersion == null)
            return;

        String format = getResources().getString(R.string.utility_version);
        String versionText = String.format(format, "6.18.3");
        tvVersion.setText(versionText);
    }

    /**
     * Shows calendar year in copyright statement
     */
    private void showCopyright()
    {
        TextView tvCopyright = (TextView) findViewById(R.id.utility_copyright);

        if (tvCopyright == null)
            return;

        String format = getResources().getString(R.string.utility_copyright);
        // The year comes from the device clock each time the screen is created.
        String copyrightText = String.format(format, Calendar.getInstance().get(Calendar.YEAR));
        tvCopyright.setText(copyrightText);
    }

    /**
     * Returns the app key field
     */
    private EditText getInputField()
    {
        return (EditText) findViewById(R.id.utility_input);
    }

    /**
     * Returns the submit button
     */
    private ImageButton getSubmitButton()
    {
        return (ImageButton) findViewById(R.id.utility_submit);
    }

    /**
     * Returns the last code the user submitted
     */
    private String getLastCode()
    {
        SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
        // Returns an empty string when no code has been saved yet, so the field starts blank.
        return prefs.getString("apputility_last_code", "");
    }

    /**
     * Submits the value in the input field to the MainActivity
     */
    private void submitCode()
    {
        TheChurchApp.onActivityStarted(this);

        String appKey = getInputField().getText().toString();
        // Codes are upper-cased with the default locale before they are saved and launched, so the
        // cached value is always the upper-case form.
        appKey = appKey.toUpperCase();

        // The code is saved before the launch, so the field is prefilled the next time this screen
        // opens.
        saveLastCode(appKey);
        MainActivity.launchWithKey(appKey, this, 0);
    }

    /**
     * Focuses the user on the app key input
     */
    private void focusInputField()
    {
        AppUtil.showKeyboard(getInputField(), this);
    }

    /**
     * Stores the submitted appKey so the user doesn't need to type it again
     */
    private void saveLastCode(String appKey)
    {
        SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
        editor.putString("apputility_last_code", appKey);
        // commit() writes synchronously and returns only after the preference is stored.
        editor.commit();
    }
}
