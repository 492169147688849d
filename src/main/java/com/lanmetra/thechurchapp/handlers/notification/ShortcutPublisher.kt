/*
 * Builds a conversation shortcut for one sender and publishes it through the system
 * ShortcutManager. The constructor makes both a platform Person and an androidx compat Person from
 * the same sender name and optional bitmap. getCompatPerson hands out the compat Person, while
 * publishShortcut attaches the platform Person to a long-lived dynamic shortcut and returns the
 * shortcut's id.
 */
package com.lanmetra.thechurchapp.handlers.notification

import androidx.core.app.Person as CompatPerson
import android.app.Person
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import androidx.core.graphics.drawable.IconCompat

class ShortcutPublisher(id: String, name: String, senderName: String, bitmap: Bitmap?) {

    private val shortcutId: String = id
    private val shortLabel: String = name
    private val person: Person = PersonBuilders.newPersonBuilder()
            .setName(senderName)
            .setIcon(if (bitmap != null) Icon.createWithBitmap(bitmap) else null)
            .build()

    private val compatPerson: CompatPerson = CompatPerson.Builder()
            .setName(senderName)
            .setIcon(if (bitmap != null) IconCompat.createWithBitmap(bitmap) else null)
            .build()

    fun getCompatPerson() : CompatPerson {
        return compatPerson
    }

    fun publishShortcut(context: Context, intent: Intent): String {
        NotificationHelper.prepare()

        var shortcutBuilder = ShortcutBuilders.newShortcutBuilder(context, shortcutId)
                .setLongLived(true)
                .setIntent(intent)
                .setPerson(person)
                .setShortLabel(shortLabel)

        // The shortcut gets an icon only when a bitmap was passed to the constructor; otherwise it
        // has none.
        if(person.icon != null)
            shortcutBuilder = shortcutBuilder.setIcon(person.icon!!)

        val shortcut = shortcutBuilder.build()

        val shortcutManager = context.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
        // Pushing again under the same shortcutId updates the earlier shortcut rather than adding
        // a second one.
        shortcutManager.pushDynamicShortcut(shortcut)

        return shortcut.id
    }
}
