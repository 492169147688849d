/*
 * A compound button view that inflates the kit_button layout and styles its inner frame and text
 * from the Kit XML attributes. Every constructor runs commonInit. That method inflates the layout,
 * looks up the frame and text view, and applies text color, size and font when attributes are
 * present. It then chooses a ButtonType by integer index, which sets the frame height and rounded
 * background, and finally tints that background. setBackgroundColor is overridden to tint the
 * frame's background instead of giving the whole view a background color.
 */
package com.lanmetra.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.lanmetra.util.ViewUtils
import com.lanmetra.thechurchapp.R

class KitButton : FrameLayout {
    private lateinit var buttonLayout: View
    private lateinit var buttonFrame: FrameLayout
    private lateinit var buttonText: TextView

    /**
     * HEIGHT_54 unless the buttonType attribute holds a valid index.
     */
    private var buttonType = ButtonType.HEIGHT_54

    constructor(context: Context) : super(context) {
        commonInit(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context, attrs
    ) {
        commonInit(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        commonInit(context, attrs)
    }

    private fun commonInit(context: Context, attrs: AttributeSet?) {
        // Because inflate is given this view as its root, the layout is attached here and the
        // returned view is this KitButton itself.
        buttonLayout = LayoutInflater.from(context).inflate(R.layout.kit_button, this)
        buttonFrame = buttonLayout.findViewById(R.id.kit_button_frame)
        buttonText = buttonLayout.findViewById(R.id.kit_button_text)

        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.Kit)

            // set text
            buttonText.setTextColor(ta.getColor(R.styleable.Kit_textColor, Color.BLACK))
            buttonText.text = ta.getString(R.styleable.Kit_text)
            // The size is read in pixels and set with COMPLEX_UNIT_PX, so it is not scaled again;
            // kit_button_default_text_size is used when the attribute is missing.
            buttonText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                ta.getDimensionPixelSize(
                    R.styleable.Kit_textSize,
                    context.resources.getDimensionPixelSize(R.dimen.kit_button_default_text_size)
                )
                    .toFloat()
            )
            // Without a fontFamily attribute, the typeface set by the layout stays.
            ta.getString(R.styleable.Kit_fontFamily)?.let { family ->
                buttonText.typeface = Typeface.create(family, Typeface.NORMAL)
            }

            // set button dimensions
            val buttonTypeInt = ta.getInteger(R.styleable.Kit_buttonType, 0)
            // The value maps to an enum position, for example 1 gives HEIGHT_44. An out-of-range
            // value such as 5 keeps the HEIGHT_54 default.
            if (buttonTypeInt >= 0 && buttonTypeInt < ButtonType.values().size) {
                buttonType = ButtonType.values()[buttonTypeInt]
            }
            var height = 0
            // -1 means no drawable, but both ButtonType cases assign one.
            var bgDrawableId = -1
            when (buttonType) {
                ButtonType.HEIGHT_54 -> {
                    height = ViewUtils.dpToPx(54.0)
                    bgDrawableId = R.drawable.button_rounded_54
                }
                ButtonType.HEIGHT_44 -> {
                    height = ViewUtils.dpToPx(44.0)
                    bgDrawableId = R.drawable.button_rounded_44
                }
            }
            val layoutParams = buttonFrame.layoutParams
            layoutParams.width = LayoutParams.MATCH_PARENT
            layoutParams.height = height
            buttonFrame.layoutParams = layoutParams

            if (bgDrawableId != -1) {
                buttonFrame.background = ContextCompat.getDrawable(context, bgDrawableId)
            }

            // Tints the rounded drawable set just above, white by default. This must run after it,
            // since the override reads buttonFrame.background.
            setBackgroundColor(ta.getColor(R.styleable.Kit_backgroundColor, Color.WHITE))

            ta.recycle()
        }
    }

    override fun setBackgroundColor(backgroundColor: Int) {
        // Requires buttonFrame to have a background already. wrap plus mutate keeps the tint from
        // reaching other buttons that share the same drawable resource.
        val backgroundDrawable = DrawableCompat.wrap(buttonFrame.background).mutate()
        DrawableCompat.setTint(backgroundDrawable, backgroundColor)
        buttonFrame.background = backgroundDrawable
    }

    @Suppress("unused")
    fun setImage(resId: Int) {
        // Places the image at the start of the text; zeros mean no drawable on the other sides.
        buttonText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
    }

    fun setText(text: String) {
        buttonText.text = text
    }

    enum class ButtonType {
        HEIGHT_54, HEIGHT_44
    }

}
