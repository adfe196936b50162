/*
 * A TextInputEditText with an action icon drawn at its end. setActionIconId sets the icon and
 * setListener the callback; lifting a finger on the icon calls onActionClick with this view
 * instead of moving the cursor. Touches elsewhere behave as in a plain TextInputEditText.
 */
package com.valraren.gamesdk.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.google.android.material.textfield.TextInputEditText

/** Built by the layout inflater, which uses this two-argument constructor. */
class ActionTextInputEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs) {

    private var mListener: EditTextActionListener? = null

    fun setActionIconId(iconId: Int) {
        val icons = compoundDrawablesRelative
        setCompoundDrawablesRelativeWithIntrinsicBounds(icons[0], icons[1], context.getDrawable(iconId), icons[3])
    }

    fun setListener(listener: EditTextActionListener) {
        mListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val icon = compoundDrawablesRelative[2]
        if (icon != null && mListener != null && event.action == MotionEvent.ACTION_UP) {
            // The icon sits inside the end padding: the right side, or the left one in RTL.
            val iconWidth = icon.bounds.width() + compoundDrawablePadding
            val onIcon = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                event.x <= paddingLeft + iconWidth
            } else {
                event.x >= width - paddingRight - iconWidth
            }
            if (onIcon) {
                mListener!!.onActionClick(this)
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
