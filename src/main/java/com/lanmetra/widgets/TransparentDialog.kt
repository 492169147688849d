/*
 * Makes a dialog window draw edge to edge behind transparent status and navigation bars; onCreate
 * sets the layout and colors, then, unless skipBottomBar is true, passes the window to a
 * bottom-gravity bar builder named bottomBar.
 */
package com.lanmetra.widgets

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.util.BarBuilders
import androidx.core.content.ContextCompat
import com.lanmetra.thechurchapp.R

/**
 * A dialog with a transparent theme, transparent system bars and no window animations.
 */
class TransparentDialog
/**
 * Constructor.
 *
 * @param context calling context
 */
(context: Context, private val skipBottomBar: Boolean) : Dialog(context, R.style.TransparentTheme_NoWindowAnimation) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On S and later the decor is told not to fit system windows; older versions get the same
        // full-screen layout from system UI visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window?.setDecorFitsSystemWindows(false)
        } else {
            window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // Without this flag the window does not draw the bar backgrounds, so the colors set below
        // would not show.
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Resolved through the application context, not the dialog's own themed context.
        val transparentColor = ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.transparent)

        window?.navigationBarColor = transparentColor
        window?.statusBarColor = transparentColor

        if (!skipBottomBar) {
            BarBuilders.BarBuilder(context)
                .setBarName("bottomBar")
                .setGravity(Gravity.BOTTOM)
                .setWindow(window)
                .apply()
        }
    }
}
