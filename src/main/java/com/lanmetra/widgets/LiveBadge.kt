/*
 * A "live" badge made of a dot and a label; tapping it jumps playback to the live edge and starts
 * playing. View references and the click listener are set in commonInit, cleared on detach, and
 * looked up again on reattach. setActive switches the dot tint and text color between the active
 * and inactive colors.
 */
package com.lanmetra.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.media.PlaybackController
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.ViewUtils
import com.lanmetra.thechurchapp.R

class LiveBadge : ConstraintLayout {
    private var button: Button? = null
    private var dot: View? = null
    private var textView: TextView? = null

    /**
     * White at 0.8 alpha, used for both the inactive dot and the inactive text.
     */
    private val defaultDotColor = ColorUtils.withAlpha(Color.WHITE, 0.8f)
    private val defaultTextColor = ColorUtils.withAlpha(Color.WHITE, 0.8f)
    private val activeDotColor = ColorUtils.parseColor("#FF424F")
    private val activeTextColor = Color.WHITE

    constructor(context: Context) : super(context) {
        commonInit()
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context, attrs
    ) {
        commonInit()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        commonInit()
    }

    private fun commonInit() {
        val view = ViewUtils.inflate(R.layout.live_badge, this, getContext())
        button = view.findViewById(R.id.button)
        dot = view.findViewById(R.id.dot)
        textView = view.findViewById(R.id.textView)
        // The safe call leaves the listener unset if the layout has no button view.
        button.apply {
            this?.setOnClickListener {
                // Seeks first so that play starts at the live position, not the previous one.
                PlaybackController.getInstance().seekToLive()
                PlaybackController.getInstance().play()
            }
        }
    }

    /**
     * A reattached badge looks its views up again and sets the click listener again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A null button means the badge was detached earlier, so the views and the listener must
        // be restored.
        if (button == null) {
            button = findViewById(R.id.button)
            dot = findViewById(R.id.dot)
            textView = findViewById(R.id.textView)
            button?.setOnClickListener {
                PlaybackController.getInstance().seekToLive()
                PlaybackController.getInstance().play()
            }
        }
    }

    /**
     * References are dropped on detach; onAttachedToWindow takes them again on reattach.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        button?.setOnClickListener(null)
        button = null
        dot = null
        textView = null
    }

    fun setActive(active: Boolean) {
        if (active) {
            // While detached, dot and textView are null, and the text color is not changed.
            ViewUtils.setTintColor(dot, activeDotColor)
            textView?.setTextColor(activeTextColor)
        } else {
            ViewUtils.setTintColor(dot, defaultDotColor)
            textView?.setTextColor(defaultTextColor)
        }
    }
}
