/*
 * Callback with one method, which receives the view, possibly null, on which an action was
 * clicked.
 */
package com.valraren.gamesdk.widgets

import android.view.View

interface EditTextActionListener
{
	fun onActionClick(v: View?)
}
