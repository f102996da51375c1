/*
 * Builds a full-screen lock panel in code: an icon, a bold title, a centred description and a
 * rounded action button, all coloured from one ColorSet. Each child gets a generated id and is
 * added to the ConstraintLayout. Only then is it positioned by a ConstraintSet that is cloned from
 * the layout and applied back to it, so the views must be added before the set is built. The
 * button forwards every tap to the caller's callback, and the panel itself keeps no state.
 */
package com.fendator.capacitor

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.fendator.capacitor.util.system.ColorSet

object BlockView {

    /**
     * Initializes a ConstraintLayout with specified properties.
     * @param activity The Activity context.
     * @param icon The icon drawable.
     * @param title The title string.
     * @param description The description string.
     * @param buttonLabel The text for the button.
     * @param colorSet The set of colors for various elements.
     * @param onButtonClick The click listener for the button.
     * @return The initialized ConstraintLayout.
     */
    fun init(
        activity: Activity,
        icon: Drawable?,
        title: String,
        description: String,
        buttonLabel: String,
        colorSet: ColorSet,
        onButtonClick: () -> Unit
    ): ConstraintLayout {
        // Initialize ConstraintLayout
        return ConstraintLayout(activity).apply layout@{
            setBackgroundColor(colorSet.background)
            // Full-size params let the panel fill the window when it is installed as the
            // activity's content view.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // Initialize and add ImageView
            val imageView = ImageView(activity).apply {
                // Each child needs a real id because ConstraintSet stores and applies constraints
                // by view id; a view left without one could not be positioned.
                id = View.generateViewId()
                setImageDrawable(icon)
                // 150 by 150 is in raw pixels, not dp, so the icon's physical size changes with
                // screen density.
                layoutParams = ViewGroup.LayoutParams(150, 150)
            }
            addView(imageView)

            // Initialize and add TextView for title
            val tvTitle = TextView(activity).apply {
                id = View.generateViewId()
                setTextColor(colorSet.text)
                setBackgroundColor(colorSet.background)
                setTypeface(null, Typeface.BOLD)
                text = title
            }
            // The title gets no layout params, so addView gives it the ConstraintLayout default of
            // wrap-content width and height.
            addView(tvTitle)

            // Initialize and add TextView for description
            val tvDescription = TextView(activity).apply {
                id = View.generateViewId()
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setTextColor(colorSet.text)
                setBackgroundColor(colorSet.background)
                gravity = Gravity.CENTER
                text = description
            }
            addView(tvDescription)

            // Rounded 15-pixel corners in the highlight colour become the button's background,
            // replacing the platform button look.
            val background = GradientDrawable().apply {
                cornerRadius = 15f
                setColor(colorSet.highlight)
            }

            // Initialize and add Button
            val btnProceed = Button(activity).apply {
                id = View.generateViewId()
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setTextColor(colorSet.textOnHighlight)
                setBackground(background)
                setTypeface(null, Typeface.BOLD)
                text = buttonLabel
                // Keeps the label in the case it was given, instead of the upper-case styling that
                // button themes may apply.
                isAllCaps = false
                setOnClickListener {
                    onButtonClick()
                }
            }
            addView(btnProceed)

            // Apply ConstraintSet
            val set = ConstraintSet().apply {
                // Cloning first copies every child's current width and height into the set, so
                // applyTo keeps the sizes given above.
                clone(this@layout)
                connect(imageView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                connect(imageView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                connect(imageView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                // Tying the icon's top to the parent and its bottom to the button centres the icon
                // vertically in the space above the button.
                connect(imageView.id, ConstraintSet.BOTTOM, btnProceed.id, ConstraintSet.TOP)

                connect(tvTitle.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                connect(tvTitle.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                // The title is attached only below the icon, with a 20-pixel gap. It has no bottom
                // constraint, so the title and the description hang beneath the icon.
                connect(tvTitle.id, ConstraintSet.TOP, imageView.id, ConstraintSet.BOTTOM, 20)

                // Insets the description 40 pixels from each side; like every margin in this set,
                // the value is in pixels.
                connect(tvDescription.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 40)
                connect(tvDescription.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 40)
                connect(tvDescription.id, ConstraintSet.TOP, tvTitle.id, ConstraintSet.BOTTOM)

                connect(btnProceed.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 40)
                connect(btnProceed.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 40)
                // The button is anchored 80 pixels above the bottom edge. It is the reference
                // point for the icon and, through the icon, for both texts.
                connect(btnProceed.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 80)
            }

            // Writes the constraints onto the children; it must follow every addView, because the
            // set is applied to the layout's attached children.
            set.applyTo(this)
        }
    }
}
