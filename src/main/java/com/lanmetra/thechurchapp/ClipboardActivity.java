/*
 * Invisible helper activity that copies its "textToCopy" extra to the system clipboard under the
 * label "link", shows a toast naming the copied text, and finishes at once. A null or empty extra
 * copies nothing. Any screen can offer copying by starting it with that extra, as DebugActivity
 * does.
 */
package com.lanmetra.thechurchapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

public class ClipboardActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String stringToCopy = getIntent().getStringExtra("textToCopy");

        if (StringUtils.isNotEmpty(stringToCopy))
        {
            ClipboardManager clipboard = (ClipboardManager) TheChurchApp.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("link", stringToCopy);
            clipboard.setPrimaryClip(clipData);
            AppUtil.showToast(this, String.format("Copied %s", stringToCopy));
        }

        finish();
    }
}
