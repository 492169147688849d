package com.lanmetra.thechurchapp.handlers.notification;

import android.content.Context;
import android.content.pm.ShortcutInfo;

/**
 * A handy utility class for wrapping access to the android.content.pm.ShortcutInfo.Builder class
 */
public abstract class ShortcutBuilders {
    /**
     * The shortcut string becomes the shortcut id. ShortcutInfo exists only from API 25.
     */
    public static ShortcutInfo.Builder newShortcutBuilder(
            Context context, String shortcut) {
        return new ShortcutInfo.Builder(context, shortcut);
    }
}
