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

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validateimport.AppCompatConfirmValidate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.NotEqualValidator
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

class ForgotPassS3Fragment : BaseFragment(), View.OnClickListener {
    private var args: Bundle? = null
    /**
     * Set only from the arguments and stays null if the key is absent, so the later !! uses in
     * initActions and onClick would then throw.
     */
    private var userInfo: SplayUserInfo? = null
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
    private var form: Form? = null
    private var textInputLayoutPassword: TextInputLayout? = null
    private var textInputLayoutPasswordConfirm: TextInputLayout? = null
    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var btnClose: ImageButton? = null
    private var btnResetPassword: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_3, container, false)
        textInputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        textInputLayoutPasswordConfirm = mParent!!.findViewById(R.id.password_confirm_float_label)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        btnResetPassword = mParent!!.findViewById(R.id.btn_reset_pw)
        btnResetPassword!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        // Arguments are read only here, after the views are bound; userInfo, otp and lastDigits
        // depend on this call for the later validation and request.
        processArguments()
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "forgot_password_3")
    }

    override fun initActions() {
        form = Form()
        // Rules on the password field in this order: not empty, pattern, different from the user
        // name, no whitespace.
        val validate = AppCompatValidate(textInputLayoutPassword!!)
        validate.addValidator(NotEmptyValidator(mContext))
        val passwordPatternValidator = RegExpValidator(mContext, R.string.validator_password_length)
        // Requires 6 to 32 characters from the listed letters, digits and symbols, with at least
        // one letter and one digit; for example abc123 passes, while abcdef fails the digit
        // lookahead.
        passwordPatternValidator.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$")
        validate.addValidator(passwordPatternValidator)
        // Rejects a password equal to the account's user name, which needs userInfo to be non-null
        // at this point.
        validate.addValidator(
            NotEqualValidator(
                mContext,
                userInfo!!.userName,
                R.string.validator_username_different_from_pass
            )
        )
        validate.addValidator(PasswordContainWhiteSpaceValidator(mContext))
        // Compares the confirm field against the password field.
        val confirmValidate = AppCompatConfirmValidate(
            textInputLayoutPassword!!,
            textInputLayoutPasswordConfirm!!
        )
        form!!.addValidates(validate)
        form!!.addValidates(confirmValidate)
        setTitle(getString(R.string.lbl_title_forgot_pass_s3))
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user")) {
                userInfo =
                    args!!.getParcelable<SplayUserInfo>("com.valraren.gamesdk.user")
            }
            if (args!!.containsKey("com.valraren.last.digits")) {
                lastDigits = args!!.getString("com.valraren.last.digits")
            }
            if (args!!.containsKey("com.valraren.otp")) {
                otp = args!!.getString("com.valraren.otp")
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_close -> {
                // Closing ends the hosting activity with RESULT_OK without sending any request.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_reset_pw -> {
                // Debounce: if the last accepted tap was at 5000 ms and this one is at 5600 ms,
                // the gap is 600, which is under 1000, so the tap is ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                // The time is stored before validation, so a tap that fails validation still
                // blocks taps for the next second.
                mLastClickTime = SystemClock.elapsedRealtime()
                if (!form!!.validate()) return
                // Loading is shown before the network check, which is why the offline branch has
                // to hide it again.
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    nwHelper.resetPassByMobile(
                        TAG,
                        userInfo!!.userName!!,
                        otp!!,
                        lastDigits!!,
                        editPassword!!.text.toString().trim { it <= ' ' },
                        onResetPassSuccess(),
                        onError(
                            "api_reset_pass_mobile",
                            mContext.getString(R.string.maintain_error_message)
                        )
                    )
                } else {
                    hideLoading()
                    Toast.makeText(
                        mContext,
                        getString(R.string.network_error_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Builds the Volley listener for the reply and hides loading first, so every outcome clears
     * it.
     */
    private fun onResetPassSuccess(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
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
                    val partMessage = Utils.standardizeLog(rawMessage)
                    AnalyticsHelper.sendEvent("api_reset_pass_mobile", "error", partMessage!!)
                    Toast.makeText(mContext, rawMessage, Toast.LENGTH_SHORT).show()
                    return@Listener
                }
                AnalyticsHelper.sendEvent("api_reset_pass_mobile", "success", "success")
                // On confirmation, close this screen and reopen the login screen
                DialogManager.showPositiveDialog(mContext,
                    getString(R.string.notice), getString(R.string.update_password_successfully),
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        // Sets the result, finishes the hosting activity and starts AuthenActivity
                        // with CLEAR_TOP and NEW_TASK, passing the loginMethod list; any exception
                        // in this block is swallowed.
                        try {
                            activity!!.setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                            val intentLogin = Intent(mContext, AuthenActivity::class.java)
                            intentLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                            val bundle = Bundle()
                            bundle.putStringArrayList("com.valraren.gamesdk.login.methods", getLoginMethod())
                            intentLogin.putExtras(bundle)
                            (mContext as Activity).startActivityForResult(intentLogin, Constants.RC_REQUEST_LOGIN)
                            dialog.dismiss()
                        } catch (e: Exception) {
                        }
                    })
            } catch (exception: Exception) {
                // Any exception while reading the reply is logged as a generic error event and
                // printed, and the user sees no message.
                AnalyticsHelper.sendEvent("api_reset_pass_mobile", "error", "error")
                exception.printStackTrace()
            }
        }
    }

}
