/*
 * Runs the mobile-number confirmation screen. The user types a six-digit one-time code, which is
 * sent with the stored user name, password and country code to activate the account. Arguments are
 * read first, and when no country code arrives a mobile registration request is sent at once; its
 * reply is only logged to analytics. Typing goes into one hidden field, whose text watcher copies
 * each digit into six display boxes, while focus and key listeners route every tap and delete back
 * to that field. A successful confirmation stores the session, broadcasts it locally and closes
 * the activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.facebook.login.LoginManager
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONException
import org.json.JSONObject

class ConfirmMobileFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    View.OnFocusChangeListener, View.OnKeyListener {
    private var editOTP1: TextInputEditText? = null
    private var editOTP2: TextInputEditText? = null
    private var editOTP3: TextInputEditText? = null
    private var editOTP4: TextInputEditText? = null
    private var editOTP5: TextInputEditText? = null
    private var editOTP6: TextInputEditText? = null
    /**
     * Holds the whole code as typed. The six boxes above only display its characters, so this
     * field's text is what the confirm button sends.
     */
    private var editOTPHidden: TextInputEditText? = null
    private var tvNoticeStart: TextView? = null
    private var tvNoticeEnd: TextView? = null
    private var btnSendSMS: Button? = null

    /**
     * Filled from the fragment arguments and reused by the register request, the activate request
     * and the send-SMS button.
     */
    private var userName: String? = null
    private var password: String? = null
    /**
     * Set only when the arguments carry it; when it is absent, processArguments sends a
     * registration request instead.
     */
    private var countryCode: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_confirm_mobile, container, false)
        editOTP1 = rootView.findViewById(R.id.edt_otp1)
        editOTP2 = rootView.findViewById(R.id.edt_otp2)
        editOTP3 = rootView.findViewById(R.id.edt_otp3)
        editOTP4 = rootView.findViewById(R.id.edt_otp4)
        editOTP5 = rootView.findViewById(R.id.edt_otp5)
        editOTP6 = rootView.findViewById(R.id.edt_otp6)
        editOTPHidden = rootView.findViewById(R.id.edt_otp_full)
        tvNoticeStart = rootView.findViewById(R.id.tv_confirm_notice_start)
        tvNoticeEnd = rootView.findViewById(R.id.tv_confirm_notice_end)
        btnSendSMS = rootView.findViewById(R.id.btn_send_sms)
        // Must run after the findViewById calls, because it writes text into the notice views and
        // the SMS button.
        processArguments()
        initView()
        // The focus listeners are already attached by initView, so focusing box one at once moves
        // focus to the hidden field and opens the keyboard.
        editOTP1!!.requestFocus()
        val btnConfirm: Button = rootView.findViewById(R.id.btn_confirm)
        val btnClose: ImageButton = rootView.findViewById(R.id.btn_close)
        btnConfirm.setOnClickListener(this)
        btnClose.setOnClickListener(this)
        btnSendSMS!!.setOnClickListener(this)
        return rootView
    }

    private fun initView() {
        // The watcher sits on the hidden field only; the boxes are never typed into directly, so
        // they get no watcher.
        editOTPHidden!!.addTextChangedListener(this)
        editOTP1!!.setOnFocusChangeListener(this)
        editOTP2!!.setOnFocusChangeListener(this)
        editOTP3!!.setOnFocusChangeListener(this)
        editOTP4!!.setOnFocusChangeListener(this)
        editOTP5!!.setOnFocusChangeListener(this)
        editOTP6!!.setOnFocusChangeListener(this)
        // The boxes fall through onKey unhandled; only the hidden field's delete key is
        // intercepted there.
        editOTP1!!.setOnKeyListener(this)
        editOTP2!!.setOnKeyListener(this)
        editOTP3!!.setOnKeyListener(this)
        editOTP4!!.setOnKeyListener(this)
        editOTP5!!.setOnKeyListener(this)
        editOTP6!!.setOnKeyListener(this)
        editOTPHidden!!.setOnKeyListener(this)
    }

    override fun initVariables() {
        // mContext is cast to Activity here, so the fragment must be attached to an Activity
        // context.
        AnalyticsHelper.sendScreenView(mContext as Activity, "confirm_mobile")
        setTitle(mContext.getString(R.string.confirmation))
    }

    private fun processArguments() {
        // With no arguments, nothing is read, no notice text is set and no request is sent.
        arguments?.let { args ->
            if (args.containsKey("com.valraren.gamesdk.user_name")) {
                this.userName = args.getString("com.valraren.gamesdk.user_name")
            }
            if (args.containsKey("com.valraren.gamesdk.user_pw")) {
                this.password = args.getString("com.valraren.gamesdk.user_pw")
            }
            // <b> send sms to xxx to get mobile OTP </b>
            val confirmOtpStart =
                mContext.getString(R.string.send_sms_confirm_otp_start, "<b>" + this.userName + "</b>")
            // The user name is wrapped in bold tags inside the formatted string, so Html.fromHtml
            // is needed to show it bold instead of showing the tags.
            tvNoticeStart!!.text = Html.fromHtml(confirmOtpStart)
            // The label includes the user name, which is also what the send-SMS click passes to
            // Utils.sendSMS.
            btnSendSMS!!.text = "MID OTP " + userName + " gửi 8030 "
            tvNoticeEnd!!.text = mContext.getString(R.string.send_sms_confirm_otp_end)

            if (args.containsKey("com.valraren.gamesdk.user_phone.cpp")) {
                this.countryCode = args.getString("com.valraren.gamesdk.user_phone.cpp")
            } else {
                // The reply goes to onRegisterSuccess, which only hides loading and logs
                // analytics; the screen stays open for the code in either case.
                nwHelper.registerByMobile(
                    TAG, userName!!, password!!,
                    onRegisterSuccess(),
                    onError("api_register_mobile", "")
                )
            }
        }

    }

    override fun initActions() {
        setTitle(mContext.getString(R.string.confirmation))
    }
    /**
     * [View.OnClickListener] implementation
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_confirm -> {
                // Get current time in millis using SystemClock
                val currentTimeMillis = SystemClock.elapsedRealtime()
                // Only send log-in request every 1000 millis
                if (currentTimeMillis - mLastClickTime < 1000) {
                    return
                }
                // The time is recorded before the length check, so a rejected tap with a short
                // code still blocks another confirm for one second.
                mLastClickTime = currentTimeMillis

                // For example "1234" is four characters, so it shows the toast and sends nothing.
                if (editOTPHidden!!.text.toString().length != 6) {
                    Toast.makeText(
                        mContext, mContext.getString(R.string.must_input_otp), Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // Loading is shown before the network check, so the offline branch has to hide it
                // again.
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // The user name and password are asserted non-null here; a screen opened
                    // without a country code sends an empty one.
                    nwHelper.activeMobileRegister(
                        TAG,
                        this.userName!!,
                        this.password!!,
                        this.countryCode ?: "",
                        editOTPHidden!!.text.toString(),
                        onLoginSuccess(),
                        onError(
                            "api_confirm_mobile",
                            mContext.getString(R.string.maintain_error_message)
                        )
                    )
                } else {
                    hideLoading()
                    Toast.makeText(
                        mContext, mContext.getString(R.string.network_error_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            R.id.btn_close -> {
                // Closing also reports RESULT_OK to the calling activity, the same result a
                // successful confirmation gives.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_send_sms -> {
                Log.i(TAG, "send sms called")
                Utils.sendSMS(activity!!, userName)
            }
        }
    }

    /**
     * Builds the activate-request listener. It hides loading, and on status true with error_code 0
     * it saves the session, logs analytics, broadcasts the login and finishes the activity. Any
     * other reply shows the server message in a dialog.
     */
    private fun onLoginSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                logger!!.info(TAG, response.toString())
                hideLoading()
                try {
                    val status = response.getBoolean("status")
                    val errorCode = response.getInt("error_code")
                    // optInt gives 0 when first_login is missing, so a missing value is logged as
                    // a normal login and not as a registration.
                    val firstLogin = response.optInt("first_login")
                    // Facebook logout runs on every reply whose status and error_code parse,
                    // before success is checked.
                    LoginManager.getInstance().logOut()
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent(
                            "api_confirm_mobile",
                            "success", "success"
                        )
                        // A null result from deserialize throws here and is caught below, so
                        // nothing is stored or broadcast.
                        val session = SplaySession.deserialize(response)!!
                        session.let {
                            preferenceHelper!!.setSession(it)

                            // Zero means a returning user; any other value is passed on as the
                            // registration count along with the user id property.
                            if (firstLogin == 0) {
                                AnalyticsHelper.logLoginEvent("splay_mobile")
                            } else {
                                AnalyticsHelper.logCompletedRegistrationEvent(
                                    "splay_mobile",
                                    firstLogin
                                )
                                AnalyticsHelper.setUserProperties(
                                    "splay_mobile",
                                    it.userId
                                )
                            }
                            // The session travels as a parcelable extra under the user key, so
                            // local receivers can read it without using the preference store.
                            val intent = Intent("com.splay.login.success")
                            val bundle = Bundle()
                            bundle.putParcelable("com.valraren.gamesdk.user", session)
                            intent.putExtras(bundle)
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                            Utils.showWelcomeMessage(mContext, session.userName)
                            if (mContext != null) {
                                // The activity is finished only if it is not already finishing,
                                // which avoids finishing it twice.
                                if (!(mContext as Activity).isFinishing) {
                                    activity!!.setResult(Activity.RESULT_OK)
                                    (mContext as Activity).finish()
                                }
                            }
                        }
                    } else {
                        // optString gives an empty string when message is absent, so the dialog
                        // may have an empty body.
                        val message = response.optString("message")
                        AnalyticsHelper.sendEvent(
                            "api_confirm_mobile",
                            "error", "error: " + message
                        )
                        DialogManager.showPositiveDialog(
                            mContext,
                            mContext.resources.getString(R.string.title_login_err),
                            message,
                            DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                            })
                    }
                } catch (e: Exception) {
                    // Parse errors are only printed; loading is already hidden, so the screen
                    // stays usable.
                    e.printStackTrace()
                }
            }
        }
    }

    // TextWatcher
    override fun afterTextChanged(s: Editable) {
    }

    /**
     * Copies the hidden field's text into the boxes. Each branch writes only the newest character
     * and clears the boxes after it, so earlier boxes keep what the shorter lengths wrote. Typing
     * 1, 2, 3 gives boxes "1", "2", "3" with box four highlighted.
     */
    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {
        // Every box is reset to the normal background first, so at most one highlight remains
        // after the branch below.
        setDefaultPinBackground(editOTP1)
        setDefaultPinBackground(editOTP2)
        setDefaultPinBackground(editOTP3)
        setDefaultPinBackground(editOTP4)
        setDefaultPinBackground(editOTP5)
        setDefaultPinBackground(editOTP6)

        // An empty field clears only box one; the other boxes were already cleared when the text
        // was one character long.
        if (s.isEmpty()) {
            setFocusedPinBackground(editOTP1)
            editOTP1!!.setText("")

        } else if (s.length == 1) {
            setFocusedPinBackground(editOTP2)
            editOTP1!!.setText("" + s[0])
            editOTP2!!.setText("")
            editOTP3!!.setText("")
            editOTP4!!.setText("")
            editOTP5!!.setText("")
            editOTP6!!.setText("")

        } else if (s.length == 2) {
            // The box after the newest digit is highlighted to show where the next digit lands.
            setFocusedPinBackground(editOTP3)
            editOTP2!!.setText("" + s[1])
            editOTP3!!.setText("")
            editOTP4!!.setText("")
            editOTP5!!.setText("")
            editOTP6!!.setText("")

        } else if (s.length == 3) {
            setFocusedPinBackground(editOTP4)
            editOTP3!!.setText("" + s[2])
            editOTP4!!.setText("")
            editOTP5!!.setText("")
            editOTP6!!.setText("")

        } else if (s.length == 4) {
            setFocusedPinBackground(editOTP5)
            editOTP4!!.setText("" + s[3])
            editOTP5!!.setText("")
            editOTP6!!.setText("")

        } else if (s.length == 5) {
            setFocusedPinBackground(editOTP6)
            editOTP5!!.setText("" + s[4])
            editOTP6!!.setText("")

        } else if (s.length == 6) {
            setDefaultPinBackground(editOTP5)
            editOTP6!!.setText("" + s[5])
            // Once the sixth digit arrives the keyboard is hidden, since the code is complete.
            hideSoftKeyboard(editOTP6)
        }
    }

    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    // OnFocusChangeListener
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (v.id) {
            // Any box that gains focus hands it to the hidden field, so taps on a box still type
            // into the single real input.
            R.id.edt_otp1, R.id.edt_otp2, R.id.edt_otp3, R.id.edt_otp4, R.id.edt_otp5, R.id.edt_otp6 -> if (hasFocus) {
                setFocus(editOTPHidden)
                showSoftKeyboard(editOTPHidden)
            }
        }
    }

    private fun setDefaultPinBackground(editText: EditText?) {
        setViewBackground(editText, mContext.resources.getDrawable(R.drawable.edt_fix_bg_normal))
    }

    private fun setFocusedPinBackground(editText: EditText?) {
        setViewBackground(editText, mContext.resources.getDrawable(R.drawable.edt_fix_bg_focus))
    }

    /**
     * On API 16 and above the background property is used; older versions fall back to
     * setBackgroundDrawable. A null view or drawable does nothing.
     */
    fun setViewBackground(view: View?, background: Drawable?) {
        if (view == null || background == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.background = background
        } else {
            view.setBackgroundDrawable(background)
        }
    }

    fun hideSoftKeyboard(editText: EditText?) {
        if (editText == null) return
        // activity is asserted non-null, so this must only be called while the fragment is
        // attached.
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    fun showSoftKeyboard(editText: EditText?) {
        if (editText == null) return
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    companion object {
        /**
         * The field is made focusable in touch mode first, because requestFocus has no effect on a
         * view that cannot take focus.
         */
        fun setFocus(editText: EditText?) {
            if (editText == null) return
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
        }
    }

    /**
     * Handles delete on the hidden field by hand. It clears the box for the last character and
     * then trims one character, which fires onTextChanged to redraw the boxes.
     */
    override fun onKey(
        v: View,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        // Only key-down is handled, so each press removes one character instead of two.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (v.id) {
                R.id.edt_otp_full -> when (keyCode) {
                    KeyEvent.KEYCODE_DEL -> {
                        // With six characters the sixth box is cleared. The length has not changed
                        // yet, so the else-if chain below finds no match.
                        if (editOTPHidden!!.text!!.length == 6) {
                            editOTP6!!.setText("")
                        }
                        if (editOTPHidden!!.text!!.length == 5) {
                            editOTP5!!.setText("")
                        } else if (editOTPHidden!!.text!!.length == 4) {
                            editOTP4!!.setText("")
                        } else if (editOTPHidden!!.text!!.length == 3) {
                            editOTP3!!.setText("")
                        } else if (editOTPHidden!!.text!!.length == 2) {
                            editOTP2!!.setText("")
                        } else if (editOTPHidden!!.text!!.length == 1) {
                            editOTP1!!.setText("")
                        }
                        // The trim is skipped on an empty field, so deleting at length zero does
                        // nothing.
                        if (editOTPHidden!!.length() > 0) {
                            // Get editext's current text
                            val text = editOTPHidden!!.text
                            // Remove one char
                            editOTPHidden!!.setText(
                                text!!.subSequence(
                                    0,
                                    editOTPHidden!!.length() - 1
                                )
                            )
                            // setText puts the cursor at the start; the next digit goes at the end.
                            editOTPHidden!!.setSelection(editOTPHidden!!.length())
                        }
                        // Returning true consumes the delete key, so the field's own deletion does
                        // not also remove a character.
                        return true
                    }
                }
            }
        }
        // All other keys and views return false and get the default handling, which is how digits
        // reach the hidden field.
        return false
    }

    /**
     * Builds the registration listener. It only hides loading and reports success or failure to
     * analytics, without changing the screen.
     */
    private fun onRegisterSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                logger!!.info(TAG, response.toString())
                hideLoading()
                try {
                    val status = response.getBoolean("status")
                    val errorCode = response.getInt("error_code")
                    // Stays empty unless the else branch below reads the server message.
                    var message = ""
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent(
                            "api_register_mobile",
                            "success", "success"
                        )
                    }
                    else {
                        // Error -701 is logged with a fixed label and the server message is not
                        // read; any other code logs the standardized message text.
                        when (errorCode) {
                            Constants.ERROR_CODE_MOBILE_NOT_ACTIVE -> {
                                AnalyticsHelper.sendEvent(
                                    "api_register_mobile",
                                    "error", "error: -701"
                                )
                            }
                            else -> {
                                message = response.optString("message")
                                AnalyticsHelper.sendEvent(
                                    "api_register_mobile",
                                    "error", Utils.standardizeLog(message).toString()
                                )
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
