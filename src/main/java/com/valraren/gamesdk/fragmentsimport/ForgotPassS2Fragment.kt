/*
 * Collects a six-digit OTP during password reset and checks it with the server before moving on to
 * the next reset step. Digits are typed into one hidden field. A text watcher copies each
 * character into six visible boxes and highlights the next box to fill. Focus and key listeners
 * send any tap on a box back to the hidden field, and they turn delete into removal of the last
 * digit. The user and last-digits arguments, together with the entered OTP, are handed to the next
 * fragment only when the server reports status true and error_code 0.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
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

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

class ForgotPassS2Fragment : BaseFragment(), View.OnClickListener, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {

    /**
     * Filled from the arguments; processArguments dereferences it with !!, so the fragment expects
     * the user argument to be present.
     */
    var userInfo : SplayUserInfo? = null
    private var tvNotice : TextView? = null
    private var btnSendSMS : Button? = null
    private var editOTP1: TextInputEditText? = null
    private var editOTP2: TextInputEditText? = null
    private var editOTP3: TextInputEditText? = null
    private var editOTP4: TextInputEditText? = null
    private var editOTP5: TextInputEditText? = null
    private var editOTP6: TextInputEditText? = null
    /**
     * Holds the real OTP text; the six boxes only display its characters and never feed back into
     * it.
     */
    var editOTPHidden: TextInputEditText? = null
    /**
     * Taken from the arguments and passed unchanged to the OTP check, the last-digits check and
     * the next fragment.
     */
    var lastDigits : String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_2, container, false)
        editOTP1 = mParent!!.findViewById(R.id.edt_otp1)
        editOTP2 = mParent!!.findViewById(R.id.edt_otp2)
        editOTP3 = mParent!!.findViewById(R.id.edt_otp3)
        editOTP4 = mParent!!.findViewById(R.id.edt_otp4)
        editOTP5 = mParent!!.findViewById(R.id.edt_otp5)
        editOTP6 = mParent!!.findViewById(R.id.edt_otp6)
        editOTPHidden = mParent!!.findViewById(R.id.edt_otp_full)
        tvNotice = mParent!!.findViewById(R.id.tv_confirm_notice_start)
        btnSendSMS = mParent!!.findViewById<Button>(R.id.btn_send_sms)

        // Must run after tvNotice and btnSendSMS are looked up, because it writes their text.
        processArguments()
        initView()

        // The focus listener is already attached here, so focusing box 1 sends focus to the hidden
        // field and opens the keyboard.
        editOTP1!!.requestFocus()

        val btnNext = mParent!!.findViewById<Button>(R.id.btn_next)
        val btnBack = mParent!!.findViewById<Button>(R.id.btn_back)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)

        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)
        btnBack.setOnClickListener(this)
        btnSendSMS!!.setOnClickListener(this)

        return mParent
    }

    override fun onPause() {
        super.onPause()
    }

    private fun initView() {
        // Every OTP box ends up driven by this one watcher on the hidden field, not by watchers on
        // the boxes themselves.
        editOTPHidden!!.addTextChangedListener(this)

        editOTP1!!.onFocusChangeListener = this
        editOTP2!!.onFocusChangeListener = this
        editOTP3!!.onFocusChangeListener = this
        editOTP4!!.onFocusChangeListener = this
        editOTP5!!.onFocusChangeListener = this
        editOTP6!!.onFocusChangeListener = this

        editOTP1!!.setOnKeyListener(this)
        editOTP2!!.setOnKeyListener(this)
        editOTP3!!.setOnKeyListener(this)
        editOTP4!!.setOnKeyListener(this)
        editOTP5!!.setOnKeyListener(this)
        editOTP6!!.setOnKeyListener(this)
        // All seven fields share one key listener; onKey acts only for the hidden field and
        // returns false for the boxes.
        editOTPHidden!!.setOnKeyListener(this)
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "forgot_password_2")
    }

    private fun processArguments() {
        if (arguments == null) {
            return
        }
        val bundle = this.arguments!!
        // The same keys are written back when this fragment builds the bundle for
        // ForgotPassS3Fragment.
        if (bundle.containsKey("com.valraren.gamesdk.user")) {
            userInfo = bundle.getParcelable("com.valraren.gamesdk.user")
        }
        if (bundle.containsKey("com.valraren.last.digits")) {
            lastDigits = bundle.getString("com.valraren.last.digits")
        }

        // Both lines need userInfo, so they assume the user argument was supplied.
        tvNotice!!.text = getString(R.string.send_sms_confirm_otp_start, userInfo!!.mobile)
        btnSendSMS!!.text = "MID OTP " + userInfo!!.userName + " gửi 8030 "
    }

    override fun initActions() {
        setTitle(getString(R.string.lbl_title_forgot_pass_s2))
    }

    override fun onClick(v : View) {
        when (v.id) {
            R.id.btn_next -> {
                // xử lý 2 lần click trong 1 khoảng thời gian
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                // Needs exactly six characters; lengths 0 to 5 show a toast and send nothing.
                if (editOTPHidden!!.text.toString().length != 6) {
                    Toast.makeText(mContext, getString(R.string.must_input_otp), Toast.LENGTH_SHORT).show()
                    return
                }
                // Loading is shown before the network test, so the offline branch must hide it
                // itself; online, the response listeners hide it.
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // Success goes to onCheckOTPSuccess; failure goes to the inherited onError
                    // with a fixed tag and the maintenance message.
                    nwHelper.checkOTPInResetPass(TAG, userInfo!!.userName!!, editOTPHidden!!.text.toString(), lastDigits!!, onCheckOTPSuccess(),
                        onError("api_register_account", mContext.getString(R.string.maintain_error_message)))
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }

            R.id.btn_close -> {
                // close SDK
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }

            R.id.btn_back -> {
                activity!!.onBackPressed()
            }

            R.id.btn_send_sms -> {
                Utils.sendSMS(activity!!, userInfo!!.userName)
            }
        }
    }

    private fun onCheckOTPSuccess(): Response.Listener<JSONObject> {

        // Builds the listener for the OTP check; on success it replaces this screen with the third
        // reset step.
        return Response.Listener<JSONObject> { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val code = response.optInt("error_code")

                // optBoolean gives false and optInt gives 0 for missing keys, so a reply without
                // status always counts as failure.
                if (status && code == 0) {
                    AnalyticsHelper.sendEvent("api_verify_otp", "success", "success")
                    val fragment = ForgotPassS3Fragment()
                    val transaction = activity!!.supportFragmentManager.beginTransaction()
                    // Carries the server message, the user, the last digits and the verified OTP
                    // forward.
                    val bundle = Bundle()
                    bundle.putString("message", response.optString("message"))
                    bundle.putParcelable("com.valraren.gamesdk.user", this.userInfo)
                    bundle.putString("com.valraren.last.digits", lastDigits)
                    bundle.putString("com.valraren.otp", editOTPHidden!!.text.toString())
                    fragment.arguments = bundle
                    transaction.replace(R.id.container, fragment)
                    // Kept on the back stack so Back from the next step returns to this OTP
                    // screen.
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    val messageApi = response.optString("message")
                    AnalyticsHelper.sendEvent("api_verify_otp", "error", Utils.standardizeLog(messageApi)!!)
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.notice), messageApi,
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                }
            } catch (e: Exception) {
                // Any exception while handling the reply is only logged as an analytics error; the
                // user sees no message.
                AnalyticsHelper.sendEvent("api_verify_otp", "error", "error")
                e.printStackTrace()
                // Xử lý lỗi
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Keeps the cursor at the end so new digits always append rather than insert in the
        // middle.
        editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // All boxes are reset first, so at most one box is highlighted after each change.
        setDefaultPinBackground(editOTP1)
        setDefaultPinBackground(editOTP2)
        setDefaultPinBackground(editOTP3)
        setDefaultPinBackground(editOTP4)
        setDefaultPinBackground(editOTP5)
        setDefaultPinBackground(editOTP6)
        // Only the box at index length minus one is written and later boxes are cleared; typing
        // "123" puts 3 in box 3, clears boxes 4 to 6 and highlights box 4. Deleting back to "12"
        // rewrites box 2 and clears box 3. Lengths above six match no branch and leave the boxes
        // as they are.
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
            // At six digits no box is highlighted and the keyboard is hidden.
            setDefaultPinBackground(editOTP6)
            editOTP6!!.setText("" + s[5])
            hideSoftKeyboard(editOTP6)
        }
    }

    override fun afterTextChanged(s: Editable) {
        // Moves the cursor to the end again after the edit, matching beforeTextChanged.
        editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (v.id) {
            // Any tap on a box sends focus back to the hidden field with the cursor at the end, so
            // the boxes never take input themselves.
            R.id.edt_otp1, R.id.edt_otp2, R.id.edt_otp3, R.id.edt_otp4, R.id.edt_otp5, R.id.edt_otp6 -> if (hasFocus) {
                editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
                setFocus(editOTPHidden)
                showSoftKeyboard(editOTPHidden)
            }
        }
    }

    //custom background for pinview
    private fun setDefaultPinBackground(editText: EditText?) {
        setViewBackground(editText, resources.getDrawable(R.drawable.edt_fix_bg_normal))
    }

    private fun setFocusedPinBackground(editText: EditText?) {
        setViewBackground(editText, resources.getDrawable(R.drawable.edt_fix_bg_focus))
    }

    /**
     * Uses the background setter on API 16 and later, and the older drawable setter below that.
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
        // Hiding needs only the field's window token, not focus.
        val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    fun showSoftKeyboard(editText: EditText?) {
        if (editText == null) return
        val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    /**
     * On delete key-down in the hidden field, clears the box that matches the current length and
     * then drops the last character, which fires onTextChanged again. For "1234", box 4 is
     * cleared, the text becomes "123" and box 4 is highlighted. Returning true consumes the key,
     * so the field does not also delete on its own. Other keys and other views return false.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        when (v.id) {
            R.id.edt_otp_full ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                    when (editOTPHidden!!.text!!.length) {
                        6 -> {
                            editOTP6!!.setText("")
                        }
                        5 -> {
                            editOTP5!!.setText("")
                        }
                        4 -> {
                            editOTP4!!.setText("")
                        }
                        3 -> {
                            editOTP3!!.setText("")
                        }
                        2 -> {
                            editOTP2!!.setText("")
                        }
                        1 -> {
                            editOTP1!!.setText("")
                        }
                    }
                    // The guard stops subSequence from getting an end of -1 on an empty field.
                    if (editOTPHidden!!.length() > 0) {
                        editOTPHidden!!.setText(editOTPHidden!!.text!!.subSequence(0, editOTPHidden!!.length() - 1)) //remove last digit
                    }
                    return true
                }
        }
        return false
    }

    /**
     * Asks the server to check the last digits for the user again; replies go to the two listeners
     * below. Offline, only a toast is shown.
     */
    private fun resendOTP() {
        if (Utils.isNetworkAvailable(activity)) {
            nwHelper.checkLastDigitsMobile(TAG, userInfo!!.userName!!, lastDigits!!, onCheckLastDigitsSuccess(),
                onCheckLastDigitsError())
        } else {
            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onCheckLastDigitsSuccess(): Response.Listener<JSONObject> {

        return Response.Listener<JSONObject> { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val code = response.optInt("error_code")

                // Success only logs analytics; failure shows the server message as a toast.
                if (status && code == 0) {
                    AnalyticsHelper.sendEvent("api_check_last_digit", "success", "success")
                } else {
                    val message = response.optString("message")
                    // standardizeLog is dereferenced with !!, so it is expected to return non-null
                    // for the message.
                    AnalyticsHelper.sendEvent("api_check_last_digit", "error", Utils.standardizeLog(message)!!)
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Exceptions during parsing are logged to analytics and the stack trace only.
                AnalyticsHelper.sendEvent("api_check_last_digit", "error", "error")
                e.printStackTrace()
                // Xử lý lỗi
            }
        }
    }

    private fun onCheckLastDigitsError(): Response.ErrorListener {
        // Handles transport failures: logs the cause message when one exists, otherwise a generic
        // label, then shows the maintenance toast.
        return Response.ErrorListener { error ->
            hideLoading()
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent("api_check_last_digit", "connection_error", Utils.standardizeLog(error.cause!!.message)!!)
            } else {
                AnalyticsHelper.sendEvent("api_check_last_digit", "connection_error", "connection_error")
            }

            Toast.makeText(mContext, mContext.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Makes the field focusable in both modes first, since requestFocus has no effect on a
         * view that cannot take focus.
         */
        fun setFocus(editText: EditText?) {
            if (editText == null) return
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
        }
    }

}
