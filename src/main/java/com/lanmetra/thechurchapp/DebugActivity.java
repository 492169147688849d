/*
 * Shows a debug screen listing the label and value pairs from ApiConfig.getDebugItems and lets the
 * user copy or email the text from ApiConfig.getDebugText. populateDebugMenu inflates one
 * debug_item row per pair. It then wires the copy and email buttons in both button grids to one
 * shared listener, which tells the buttons apart by view id.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ViewUtils;

import java.util.ArrayList;


public class DebugActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only non-tablets are locked, to portrait either way up by sensor.
        if (!DeviceUtils.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.debug);
        populateDebugMenu();
    }

    private void populateDebugMenu()
    {
        ViewGroup debugContent = (ViewGroup) findViewById(R.id.debugContent);
        ArrayList<Pair<String, String>> items = ApiConfig.getDebugItems();
        final String debugText = ApiConfig.getDebugText();
        // The debug text is read once and captured, so every button sends the text as it was when
        // the screen opened.
        View.OnClickListener debugActionListener = createActionListener(debugText);

        for (Pair<String, String> item : items)
        {
            View v = getLayoutInflater().inflate(R.layout.debug_item, null);
            ViewUtils.setText(v, R.id.title, item.first, false);
            ViewUtils.setText(v, R.id.subtitle, item.second, false);
            debugContent.addView(v);
        }

        // Configure buttons
        View gridDebugContent1 = findViewById(R.id.debugOverlay_buttonGrid1);
        View gridDebugContent2 = findViewById(R.id.debugOverlay_buttonGrid2);

        // Both grids hold buttons with the same ids, so each is looked up inside its own grid. A
        // lookup on the activity would find only one of each pair.
        gridDebugContent1.findViewById(R.id.debugCopy).setOnClickListener(debugActionListener);
        gridDebugContent1.findViewById(R.id.debugEmail).setOnClickListener(debugActionListener);
        gridDebugContent2.findViewById(R.id.debugCopy).setOnClickListener(debugActionListener);
        gridDebugContent2.findViewById(R.id.debugEmail).setOnClickListener(debugActionListener);
    }

    private View.OnClickListener createActionListener(final String debugText)
    {
        final Activity self = this;
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int id = view.getId();
                if (id == R.id.debugCopy)
                {
                    Intent intent = new Intent(self, ClipboardActivity.class);
                    intent.putExtra("textToCopy", debugText);
                    startActivity(intent);
                }
                else if (id == R.id.debugEmail)
                {
                    // Sends plain text through a chooser, with a fixed recipient and subject and
                    // the debug text as the body.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    String emailRecipient = "support@company.example";
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailRecipient });
                    intent.putExtra(Intent.EXTRA_SUBJECT, "App Debug Menu");
                    intent.putExtra(Intent.EXTRA_TEXT, debugText);
                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(intent, self.getString(R.string.email_chooser)));
                }
            }
        };
    }
}
