/*
 * Tints the cast button's remote indicator icon with a configurable color. The icon is read from
 * the MediaRouter theme's default button style, mutated, tinted and set on the button. This
 * happens when the button is created, on every getMediaRouteButton call, and whenever
 * foregroundColor is assigned. A color set before the button exists is only stored, and
 * onCreateMediaRouteButton applies it later.
 */
package com.lanmetra.util.cast

import android.content.Context
import android.graphics.Color
import android.view.ContextThemeWrapper
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.R
import androidx.mediarouter.app.MediaRouteActionProvider
import androidx.mediarouter.app.MediaRouteButton

// MediaRouteActionProvider whose remote indicator drawable is tinted with foregroundColor.
class TintableMediaRouteActionProvider(context: Context) : MediaRouteActionProvider(context) {
    /**
     * White until a caller assigns another color; the setter retints any existing button at once.
     */
    var foregroundColor = Color.WHITE
        set(foregroundColor) {
            field = foregroundColor
            // Calls super rather than the override so the tint is applied once here, not twice.
            val mediaRouteButton = super.getMediaRouteButton()
            applyColor(mediaRouteButton)
        }

    fun applyColor(mediaRouteButton: MediaRouteButton?) {
        // Before the button is created there is nothing to tint.
        if (mediaRouteButton == null) return
        val themedContext =
            ContextThemeWrapper(context, R.style.Theme_MediaRouter)
        val typedArray = themedContext.obtainStyledAttributes(
            null,
            R.styleable.MediaRouteButton,
            R.attr.mediaRouteButtonStyle,
            0
        )
        // Attributes are resolved with a null AttributeSet, so this is the theme's default
        // indicator, not a drawable set on this particular button in XML.
        val drawable = typedArray.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable)
        typedArray.recycle()

        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        val mutableDrawable = drawable?.mutate()
        mutableDrawable?.let {
            DrawableCompat.setTint(it, foregroundColor)
            mediaRouteButton.setRemoteIndicatorDrawable(it)
        }
    }

    override fun getMediaRouteButton(): MediaRouteButton? {
        val mediaRouteButton = super.getMediaRouteButton()
        applyColor(mediaRouteButton)
        return mediaRouteButton
    }

    override fun onCreateMediaRouteButton(): MediaRouteButton {
        val mediaRouteButton = super.onCreateMediaRouteButton()
        applyColor(mediaRouteButton)
        return mediaRouteButton
    }

}
