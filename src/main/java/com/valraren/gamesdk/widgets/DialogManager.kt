/*
 * Builds and shows the SDK's modal dialogs: one plain OK alert and several dialogs inflated from
 * custom layouts. Every method casts the context to Activity and shows nothing if that activity is
 * finishing; an exception at that step, including a failed cast, is caught inside the method. The
 * custom dialogs send both of their buttons to one CustomDialogOnClick and pass it the clicked
 * view. A button dismisses the dialog only when a listener was supplied, so with a null listener
 * the buttons do nothing.
 */
package com.valraren.gamesdk.widgets

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R

object DialogManager
{
	private val TAG = DialogManager::class.java.simpleName

	fun showPositiveDialog(
		context: Context, title: String?, message: CharSequence?,
		listener: DialogInterface.OnClickListener?
	)
	{
		val builder = AlertDialog.Builder(context)
		builder.setTitle(title)
		builder.setMessage(message)
		// Without a caller listener, the OK button falls back to a listener that only dismisses
		// the dialog.
		builder.setPositiveButton(
			R.string.ok,
			listener ?: DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
		)
		builder.setCancelable(false)

		try
		{
			// For a non-Activity context, such as the application context, this cast throws; the
			// catch logs it, and no dialog appears.
			if (!(context as Activity).isFinishing)
			{
				builder.show()
			}
		}
		catch (e: Exception)
		{
			Log.e(TAG, "" + e.message)
		}

	}

	fun showUpdateInfoDialog(
		context: Context?,
		listener: CustomDialogOnClick?
	)
	{
		// The non-null assertion runs before the try block, so a null context throws a
		// NullPointerException to the caller instead of being caught below.
		val builder = AlertDialog.Builder(context!!)
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val view = inflater.inflate(R.layout.dialog_update_info, null)
		builder.setView(view)
		builder.setCancelable(false)

		try
		{
			if (!(context as Activity).isFinishing)
			{
				val dialog = builder.show()
				// The window background is set after show(), when the dialog's window exists, and
				// it replaces the default frame with transparency.
				dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
				// Like back, a touch outside the dialog does not cancel it.
				dialog.setCanceledOnTouchOutside(false)

				val btnOk = view.findViewById<View>(R.id.btn_ok) as Button
				val btnLogin = view.findViewById<View>(R.id.btn_guest_login) as Button

				// Both buttons call the same listener; the caller tells them apart by the view's
				// id, btn_ok or btn_guest_login.
				btnOk.setOnClickListener { v ->
					if (listener != null)
					{
						dialog.dismiss()
						listener.onClick(v)
					}
				}

				btnLogin.setOnClickListener { v ->
					if (listener != null)
					{
						dialog.dismiss()
						listener.onClick(v)
					}
				}
			}
		}
		catch (e: Exception)
		{
			Log.e("Dialog", "" + e.message)
		}
	}

	fun showLockedAccountDialog(
		context: Context?,
		message: String?, listener: CustomDialogOnClick?
	)
	{
		val builder = AlertDialog.Builder(context!!)
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val view = inflater.inflate(R.layout.dialog_locked_account, null)
		builder.setView(view)
		builder.setCancelable(false)

		try
		{
			if (!(context as Activity).isFinishing)
			{
				val dialog = builder.show()
				dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

				// A null or empty message leaves whatever text the layout itself defines in
				// lbl_content.
				if (!TextUtils.isEmpty(message))
				{
					val lblContent = view.findViewById<View>(R.id.lbl_content) as TextView
					lblContent.text = message
				}

				val btnCancel = view.findViewById<View>(R.id.btn_cancel) as Button
				val btnCall = view.findViewById<View>(R.id.btn_call) as Button

				btnCancel.setOnClickListener { v ->
					if (listener != null)
					{
						dialog.dismiss()
						listener.onClick(v)
					}
				}

				btnCall.setOnClickListener { v ->
					if (listener != null)
					{
						dialog.dismiss()
						listener.onClick(v)
					}
				}
			}
		}
		catch (e: Exception)
		{
			Log.e(TAG, "" + e.message)
		}
	}

	fun showGuestLoginRemindDialog(
		context: Context?,
		listener: CustomDialogOnClick?
	)
	{
		val builder = AlertDialog.Builder(context!!)
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		// This reuses the update-info layout and then overrides its content text and the OK button
		// label.
		val view = inflater.inflate(R.layout.dialog_update_info, null)
		builder.setView(view)
		builder.setCancelable(false)

		try
		{
			if (!(context as Activity).isFinishing)
			{
				val dialog = builder.show()
				dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

				val lblContent = view.findViewById<View>(R.id.lbl_content) as TextView
				lblContent.text = context.getString(R.string.fast_login_account)

				val btnOk = view.findViewById<View>(R.id.btn_ok) as Button
				// The guest-login button keeps the label from the layout; only the OK button is
				// relabelled.
				btnOk.setText(R.string.btn_bind_account)

				val btnLogin = view.findViewById<View>(R.id.btn_guest_login) as Button

				btnOk.setOnClickListener { v ->
					if (listener != null)
					{
						dialog.dismiss()
						listener.onClick(v)
					}
				}

				btnLogin.setOnClickListener { v ->
					if (listener != null)
					{
						dialog.dismiss()
						listener.onClick(v)
					}
				}
			}
		}
		catch (ex: Exception)
		{
			Log.e(TAG, ex.message)
		}
	}

	fun showGuestLoginPaymentDialog(
		context: Context,
		listener: CustomDialogOnClick?
	)
	{
		val builder = AlertDialog.Builder(context)
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val view = inflater.inflate(R.layout.dialog_update_info, null)
		builder.setView(view)
		builder.setCancelable(false)

		try
		{
			if (!(context as Activity).isFinishing)
			{
				val dialog = builder.show()
				dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

				val lblContent = view.findViewById<View>(R.id.lbl_content) as TextView
				val btnOk = view.findViewById<View>(R.id.btn_ok) as Button
				val btnLogin = view.findViewById<View>(R.id.btn_guest_login) as Button

				// The language check chooses the strings in code: "vi" loads the _vi resources for
				// all three labels, and any other value, such as "en", loads the default
				// resources.
				if (TextUtils.equals(LocaleManager.getLanguage(context), "vi"))
				{
					btnOk.text = context.getText(R.string.btn_bind_account_vi)
					btnLogin.text = context.getText(R.string.cancel_vi)
					lblContent.text = context.getString(R.string.lbl_fast_login_warning_vi)
				}
				else
				{
					lblContent.text = context.getString(R.string.lbl_fast_login_warning)
					btnOk.text = context.getText(R.string.btn_bind_account)
					btnLogin.text = context.getText(R.string.cancel)
				}

				btnOk.setOnClickListener { v ->
					if (listener != null)
					{
						dialog.dismiss()
						listener.onClick(v)
					}
				}

				btnLogin.setOnClickListener { v ->
					if (listener != null)
					{
						dialog.dismiss()
						listener.onClick(v)
					}
				}
			}
		}
		catch (e: Exception)
		{
			Log.e(TAG, e.message)
		}
	}

	// The callback receives the clicked View, so one implementation can serve every button of a
	// dialog by switching on v.id.
	interface CustomDialogOnClick
	{
		fun onClick(v: View)
	}
}
