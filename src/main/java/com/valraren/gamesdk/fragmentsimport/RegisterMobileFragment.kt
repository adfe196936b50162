/*
 * Runs a phone-number registration screen: it inflates the form, turns part of the terms checkbox
 * label into two tappable links that open a WebFragment, and builds a Form of field validators. A
 * click on the register button is debounced, checked against that Form, and sent through
 * nwHelper.registerByMobile. The response listener then opens ConfirmMobileFragment or shows an
 * error dialog. The username and password captured at submit time are shared state that the
 * listener reads later. initActions dereferences the views with !!, so it needs onCreateView to
 * have run first.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.hbb20.CountryCodePicker
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.Validate
import com.valraren.gamesdk.validator.validateimport.AppCompatConfirmValidate
import com.valraren.gamesdk.validator.validateimport.CheckBoxValidate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator
import com.valraren.gamesdk.validator.validatorimport.PhoneValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

class RegisterMobileFragment : BaseFragment(), View.OnClickListener {

    /**
     * Set from the edit texts only when a submit passes validation, and read later by the success
     * listener. The confirm screen therefore gets the values that were submitted, not whatever the
     * fields hold when the reply arrives.
     */
    var username: String = ""
    var password: String = ""
    /**
     * These view references are null until onCreateView assigns them.
     */
    var editUsername: TextInputEditText? = null
    var editPassword: TextInputEditText? = null
    var countryCodePicker: CountryCodePicker? = null
    private var checkBoxToS: CheckBox? = null
    private var btnRegister: Button? = null
    private var btnRegisterAccount: ImageButton? = null
    private var btnClose: ImageButton? = null
    private var form: Form? = null
    private var textInputLayoutPassword: TextInputLayout? = null
    private var textInputLayoutPasswordConfirm: TextInputLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_register_mobile, container, false)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        textInputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        textInputLayoutPasswordConfirm = mParent!!.findViewById(R.id.password_confirm_float_label)
        countryCodePicker = mParent!!.findViewById(R.id.ccp)
        checkBoxToS = mParent!!.findViewById(R.id.chbox_tos)
        // Opens WebFragment with link "tos" in R.id.container of the activity's fragment manager,
        // and adds it to the back stack so Back returns to this form.
        val agreeSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // On API 19 and up, this drops the view's deferred click, so tapping the link does
                // not also toggle the checkbox the span sits in.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    widget.cancelPendingInputEvents()
                }
                val arg = Bundle()
                arg.putString("link", "tos")
                val fragment = WebFragment()
                activity!!.supportFragmentManager.beginTransaction().apply {
                    fragment.arguments = arg
                    replace(R.id.container, fragment)
                    addToBackStack(null)
                }.commit()
            }

            // Forces an underline on top of the default link styling, so the span reads as a link.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        // Works the same way as agreeSpan, but passes link "privacy".
        val privacySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    widget.cancelPendingInputEvents()
                }
                val arg = Bundle()
                arg.putString("link", "privacy")
                val fragment = WebFragment()
                activity!!.supportFragmentManager.beginTransaction().apply {
                    fragment.arguments = arg
                    replace(R.id.container, fragment)
                    addToBackStack(null)
                }.commit()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }

        // The span covers the whole string, from 0 to its length, so every character of the label
        // is clickable.
        val tos = SpannableString(getString(R.string.tos_2))
        tos.setSpan(agreeSpan, 0, tos.length, SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacy = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacy.setSpan(privacySpan, 0, privacy.length, SPAN_EXCLUSIVE_EXCLUSIVE)

        // expandTemplate substitutes tos and privacy for the ^1 and ^2 placeholders in the template
        // and keeps their spans.
        val tosAndPrivacy = TextUtils.expandTemplate(getString(R.string.tos_and_privacy), tos, privacy)
        checkBoxToS!!.text = tosAndPrivacy
        // Without LinkMovementMethod the ClickableSpans would never receive touches.
        checkBoxToS!!.movementMethod = LinkMovementMethod.getInstance()

        btnRegister = mParent!!.findViewById(R.id.btn_register)
        btnRegisterAccount = mParent!!.findViewById(R.id.btn_mobile_register)
        // The close button is looked up in the activity's view tree, not in mParent, because it
        // lies outside this fragment's layout.
        btnClose = activity!!.findViewById(R.id.btn_close)
        btnRegister!!.setOnClickListener(this)
        btnRegisterAccount!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "mobile_register")
    }

    override fun initActions() {

        // Each call builds a fresh Form, so validators from an earlier call are not carried over.
        form = Form()

        // The same edit text gets two separate Validates: one requires it to be non-empty and one
        // checks the phone format.
        val usernameField = Validate(editUsername!!)
        usernameField.addValidator(NotEmptyValidator(mContext))

        val phoneField = Validate(editUsername!!)
        phoneField.addValidator(PhoneValidator(mContext))

        val passwordField = AppCompatValidate(textInputLayoutPassword!!)

        passwordField.addValidator(NotEmptyValidator(mContext))
        // When the pattern fails, the error text comes from the validator_password_length string.
        val validator = RegExpValidator(mContext, R.string.validator_password_length)
        // Password: 6 - 32 characters with at least one letter and one digit.
        val PATTERN = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$"

        // The two lookaheads require at least one ASCII letter and one digit. The character class
        // limits which symbols are allowed, and {6,32} bounds the length. For example, "abc123"
        // passes, while "abcdef" fails for having no digit.
        validator.setPattern(PATTERN)
        passwordField.addValidator(validator)
        passwordField.addValidator(PasswordContainWhiteSpaceValidator(mContext))


        // Checks the confirm field against the password field, both given as their
        // TextInputLayouts.
        val confirmPasswordField = AppCompatConfirmValidate(
            textInputLayoutPassword!!,
            textInputLayoutPasswordConfirm!!
        )

        val agreeCheckboxField = CheckBoxValidate(checkBoxToS!!)

        // Registration goes ahead only when form.validate() over all five Validates returns true
        // in onClick.
        form!!.addValidates(usernameField)
        form!!.addValidates(passwordField)
        form!!.addValidates(phoneField)
        form!!.addValidates(confirmPasswordField)
        form!!.addValidates(agreeCheckboxField)
    }

    override fun onClick(v: View) {
        // Any click within 1000 ms of the last accepted click is ignored. For example, with an
        // accepted click at 5000, a click at 5800 gives 800 and is dropped, while one at 6000 is
        // accepted. mLastClickTime is shared by all three buttons.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        when (v.id) {
            R.id.btn_register -> {
                if (form!!.validate()) {
                    // The loading indicator is shown before the network check, so the offline
                    // branch must hide it again. The success listener hides it too.
                    showLoading("",true)
                    username = editUsername!!.text.toString()
                    password = editPassword!!.text.toString()
                    if (Utils.isNetworkAvailable(activity)) {
                        nwHelper.registerByMobile(
                            TAG,
                            username.trim { it <= ' ' },
                            password,
                            onRegisterSuccess(),
                            onError("api_register_mobile", getString(R.string.unknown_error))
                        )
                    } else {
                        hideLoading()
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.btn_mobile_register -> {
                // Unlike the other transitions, this one uses the fragment's own fragmentManager
                // and the R.id.container_1 container.
                fragmentManager!!.beginTransaction().apply {
                    val fragment = RegisterAccountFragment()
                    replace(R.id.container_1, fragment)
                    addToBackStack(null)
                }.commit()
            }
            R.id.btn_close -> {
                // Closing finishes the activity with RESULT_OK. It also sends the local
                // "com.splay.login.cancel" broadcast, so in-process receivers learn the flow was
                // cancelled.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
                val localIntent = Intent("com.splay.login.cancel")
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent)
            }
        }
    }

    /**
     * status and error_code are read with opt, so a missing key yields false or 0 instead of
     * throwing.
     */
    private fun onRegisterSuccess(): Response.Listener<JSONObject> {
        return Response.Listener {
            logger!!.info(TAG, it.toString())
            hideLoading()
            try {
                val status = it.optBoolean("status")
                val errorCode = it.optInt("error_code")
                // Both conditions are required. For example, status true with code 0 goes to
                // confirmation, while status false with code 0 falls through to the error dialog.
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_register_mobile", "success", "success")
                    val fragment = ConfirmMobileFragment()
                    activity!!.supportFragmentManager.beginTransaction().apply {
                        val bundle = Bundle()
                        bundle.putString("com.valraren.gamesdk.user_name",username)
                        bundle.putString("com.valraren.gamesdk.user_pw", password)
                        bundle.putString("com.valraren.gamesdk.user_phone.cpp", countryCodePicker!!.selectedCountryCode)
                        fragment.arguments = bundle
                        replace(R.id.container, fragment)
                        addToBackStack(null)
                    }.commit()
                } else if (errorCode == Constants.ERROR_CODE_MOBILE_NOT_ACTIVE) {
                    AnalyticsHelper.sendEvent("api_register_mobile", "error", "error: -701")
                    val fragment = ConfirmMobileFragment()
                    activity!!.supportFragmentManager.beginTransaction().apply {
                        val bundle = Bundle()
                        bundle.putString("com.valraren.gamesdk.user_name", username)
                        bundle.putString("com.valraren.gamesdk.user_pw", password)
                        bundle.putString("com.valraren.gamesdk.user_phone.cpp", countryCodePicker!!.selectedCountryCode)
                        fragment.arguments = bundle
                        replace(R.id.container, fragment)
                        addToBackStack(null)
                    }.commit()
                } else {
                    // optString returns an empty string when "message" is absent, and the dialog
                    // then shows no text.
                    val message = it.optString("message")
                    AnalyticsHelper.sendEvent("api_register_mobile", "error", Utils.standardizeLog(message).toString())
                    DialogManager.showPositiveDialog(
                        mContext,
                        mContext.resources.getString(R.string.title_register_err),
                        message,
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                    )
                }
            } catch (e: Exception) {
                // hideLoading already ran before the try, so a failure in parsing or in the
                // transaction only logs the exception. The analytics event is sent only when the
                // exception carries a message.
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsHelper.sendEvent("api_register_mobile", "error", Utils.standardizeLog(e.message).toString())
                }
                e.printStackTrace()
            }
        }
    }
}
