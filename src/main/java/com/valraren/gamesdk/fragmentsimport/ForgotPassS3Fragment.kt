/*
 * Runs the last step of a phone-based password reset. It takes the user, the OTP and the last
 * digits handed over by the previous step, checks the new password and its confirmation, and sends
 * them to the server. onCreateView binds the views and reads the arguments, and initActions builds
 * the validation form, which needs userInfo to be loaded already. A tap on reset passes a
 * one-second debounce, the form check and a network check before nwHelper sends the request.
 * onResetPassSuccess then turns the JSON reply into an error toast, or into a success dialog that
 * closes this screen and opens AuthenActivity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.os.Bundle
import android.view.View

import org.json.JSONObject

class ForgotPassS3Fragment : BaseFragment(), View.OnClickListener {
    private var args: Bundle? = null
    /**
     * Set only from the arguments and stays null if the key is absent, so the later !! uses in
     * initActions and onClick would then throw.
     */
    private var userInfo: com.valraren.gamesdk.models.SplayUserInfo? = null
    /**
     * lastDigits and otp come from the earlier step and are sent unchanged with the new password;
     * the reset call unwraps both with !!.
     */
    private var lastDigits: String? = null
    private var otp: String? = null
    /**
     * Holds the password validator and the confirm validator, and validate() runs both when reset
     * is tapped.
     */
    private var form: com.valraren.gamesdk.validator.Form? = null
    private var textInputLayoutPassword: com.google.android.material.textfield.TextInputLayout? = null
    private var textInputLayoutPasswordConfirm: com.google.android.material.textfield.TextInputLayout? = null
    private var editUsername: com.google.android.material.textfield.TextInputEditText? = null
    private var editPassword: com.google.android.material.textfield.TextInputEditText? = null
    private var btnClose: android.widget.ImageButton? = null
    private var btnResetPassword: android.widget.Button? = null

    public override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View? {
        mParent = inflater.inflate(com.valraren.splay.R.layout.fragment_forgot_pw_3, container, false)
        textInputLayoutPassword = mParent!!.findViewById(com.valraren.splay.R.id.password_float_label)
        textInputLayoutPasswordConfirm = mParent!!.findViewById(com.valraren.splay.R.id.password_confirm_float_label)
        editUsername = mParent!!.findViewById(com.valraren.splay.R.id.edt_username)
        editPassword = mParent!!.findViewById(com.valraren.splay.R.id.edt_password)
        btnClose = mParent!!.findViewById(com.valraren.splay.R.id.btn_close)
        btnResetPassword = mParent!!.findViewById(com.valraren.splay.R.id.btn_reset_pw)
        btnResetPassword!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        // Arguments are read only here, after the views are bound; userInfo, otp and lastDigits
        // depend on this call for the later validation and request.
        processArguments()
        return mParent
    }

    protected override fun initVariables() {
        com.valraren.gamesdk.helper.AnalyticsHelper.sendScreenView(mContext as android.app.Activity?, "forgot_password_3")
    }

    protected override fun initActions() {
        form = com.valraren.gamesdk.validator.Form()
        // Rules on the password field in this order: not empty, pattern, different from the user
        // name, no whitespace.
        val validate = com.valraren.gamesdk.validator.AppCompatValidate(textInputLayoutPassword!!)
        validate.addValidator(com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator(mContext))
        val passwordPatternValidator = com.valraren.gamesdk.validator.validatorimport.RegExpValidator(mContext, com.valraren.splay.R.string.validator_password_length)
        // Requires 6 to 32 characters from the listed letters, digits and symbols, with at least
        // one letter and one digit; for example abc123 passes, while abcdef fails the digit
        // lookahead.
        passwordPatternValidator.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$")
        validate.addValidator(passwordPatternValidator)
        // Rejects a password equal to the account's user name, which needs userInfo to be non-null
        // at this point.
        validate.addValidator(
            com.valraren.gamesdk.validator.validatorimport.NotEqualValidator(
                mContext,
                userInfo!!.userName,
                com.valraren.splay.R.string.validator_username_different_from_pass
            )
        )
        validate.addValidator(com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator(mContext))
        // Compares the confirm field against the password field.
        val confirmValidate = com.valraren.gamesdk.validator.validateimport.AppCompatConfirmValidate(
            textInputLayoutPassword!!,
            textInputLayoutPasswordConfirm!!
        )
        form!!.addValidates(validate)
        form!!.addValidates(confirmValidate)
        setTitle(getString(com.valraren.splay.R.string.lbl_title_forgot_pass_s3))
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user")) {
                userInfo =
                    args!!.getParcelable<com.valraren.gamesdk.models.SplayUserInfo>("com.valraren.gamesdk.user")
            }
            if (args!!.containsKey("com.valraren.last.digits")) {
                lastDigits = args!!.getString("com.valraren.last.digits")
            }
            if (args!!.containsKey("com.valraren.otp")) {
                otp = args!!.getString("com.valraren.otp")
            }
        }
    }

    override fun onClick(view: android.view.View) {
        when (view.id) {
            com.valraren.splay.R.id.btn_close -> {
                // Closing ends the hosting activity with RESULT_OK without sending any request.
                activity!!.setResult(android.app.Activity.RESULT_OK)
                activity!!.finish()
            }
            com.valraren.splay.R.id.btn_reset_pw -> {
                // Debounce: if the last accepted tap was at 5000 ms and this one is at 5600 ms,
                // the gap is 600, which is under 1000, so the tap is ignored.
                if (android.os.SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                // The time is stored before validation, so a tap that fails validation still
                // blocks taps for the next second.
                mLastClickTime = android.os.SystemClock.elapsedRealtime()
                if (!form!!.validate()) return
                // Loading is shown before the network check, which is why the offline branch has
                // to hide it again.
                showLoading("", true)
                val isConnected = com.valraren.gamesdk.utils.Utils.isNetworkAvailable(activity)
                if (isConnected) {
                    nwHelper!!.resetPassByMobile(
                        TAG,
                        userInfo!!.userName!!,
                        otp!!,
                        lastDigits!!,
                        editPassword!!.text.toString().trim { it <= ' ' },
                        onResetPassSuccess(),
                        onError(
                            "api_reset_pass_mobile",
                            mContext!!.getString(com.valraren.splay.R.string.maintain_error_message)
                        )
                    )
                } else {
                    hideLoading()
                    android.widget.Toast.makeText(
                        mContext,
                        getString(com.valraren.splay.R.string.network_error_message),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Builds the Volley listener for the reply and hides loading first, so every outcome clears
     * it.
     */
    private fun onResetPassSuccess(): com.android.volley.Response.Listener<JSONObject> {
        return com.android.volley.Response.Listener<JSONObject> { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                // optBoolean returns false and optInt returns 0 for a missing key, so a reply
                // without status counts as a failure; status true with error_code 5 also fails.
                val status = response.optBoolean("status")
                val errCode = response.optInt("error_code")
                if (!status || errCode != 0) {
                    val rawMessage = response.optString("message")
                    // standardizeLog shapes the message used as the analytics label, while the
                    // toast shows the raw message.
                    val partMessage = com.valraren.gamesdk.utils.Utils.standardizeLog(rawMessage)
                    com.valraren.gamesdk.helper.AnalyticsHelper.sendEvent("api_reset_pass_mobile", "error", partMessage!!)
                    android.widget.Toast.makeText(mContext, rawMessage, android.widget.Toast.LENGTH_SHORT).show()
                    return@Listener
                }
                com.valraren.gamesdk.helper.AnalyticsHelper.sendEvent("api_reset_pass_mobile", "success", "success")
                // On confirmation, close this screen and reopen the login screen
                com.valraren.gamesdk.widgets.DialogManager.showPositiveDialog(mContext,
                    getString(com.valraren.splay.R.string.notice), getString(com.valraren.splay.R.string.update_password_successfully),
                    android.content.DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        // Sets the result, finishes the hosting activity and starts AuthenActivity
                        // with CLEAR_TOP and NEW_TASK, passing the loginMethod list; any exception
                        // in this block is swallowed.
                        try {
                            activity!!.setResult(android.app.Activity.RESULT_OK)
                            (mContext as android.app.Activity).finish()
                            val intentLogin = android.content.Intent(mContext, com.valraren.gamesdk.AuthenActivity::class.java)
                            intentLogin.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            val bundle = android.os.Bundle()
                            bundle.putStringArrayList("com.valraren.gamesdk.login.methods", getLoginMethod())
                            intentLogin.putExtras(bundle)
                            (mContext as android.app.Activity).startActivityForResult(intentLogin, 10024)
                            dialog.dismiss()
                        } catch (e: Exception) {
                        }
                    })
            } catch (exception: Exception) {
                // Any exception while reading the reply is logged as a generic error event and
                // printed, and the user sees no message.
                com.valraren.gamesdk.helper.AnalyticsHelper.sendEvent("api_reset_pass_mobile", "error", "error")
                exception.printStackTrace()
            }
        }
    }

}
