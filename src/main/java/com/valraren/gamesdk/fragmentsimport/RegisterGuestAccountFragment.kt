/*
 * Lets a guest user bind a username and password to their account. onCreateView inflates the
 * layout, sets up click handling and turns the terms checkbox label into two links that each open
 * a WebFragment. initActions builds the Form of validators. A register tap that passes the form
 * stores the trimmed credentials in username and password and sends them with the user id to
 * bindAccount. The success listener reads status and error_code and then shows a success screen, a
 * DuplicateUsernameFragment or an error dialog. Each follow-up screen replaces R.id.container and
 * is added to the back stack.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.Validate
import com.valraren.gamesdk.validator.validateimport.AppCompatConfirmValidate
import com.valraren.gamesdk.validator.validateimport.AppCompatNotEqualValidate
import com.valraren.gamesdk.validator.validateimport.CheckBoxValidate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.validator.validatorimport.SimplePasswordValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONArray
import org.json.JSONObject

class RegisterGuestAccountFragment : BaseFragment(), View.OnClickListener {

    private var textInputLayoutPassword: TextInputLayout? = null
    private var textInputLayoutPasswordConfirm: TextInputLayout? = null
    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var btnRegister: Button? = null
    private var checkBoxToS: CheckBox? = null
    private var btnClose: ImageButton? = null
    /**
     * Holds every Validate built in initActions, so initActions must run before a register tap
     * reaches form!!.validate().
     */
    private var form: Form? = null
    /**
     * Set only when a register tap passes validation, from trimmed input. Later screens get these
     * as bundle arguments, so they carry what was sent, not what is typed now.
     */
    var username: String = ""
    var password: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // mParent must be assigned first, because every view field below is looked up through it.
        mParent = inflater.inflate(R.layout.fragment_register_guest_account, container, false)
        textInputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        textInputLayoutPasswordConfirm = mParent!!.findViewById(R.id.password_confirm_float_label)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        btnRegister = mParent!!.findViewById(R.id.btn_register)
        checkBoxToS = mParent!!.findViewById(R.id.chbox_tos)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        // This fragment is the single listener for both buttons, and onClick tells them apart by
        // view id.
        btnRegister!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        // Tapping the terms part of the checkbox label opens WebFragment with link=tos in place of
        // this screen. Back returns here because the transaction goes on the back stack.
        val tosSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // cancelPendingInputEvents drops input already queued on the widget, so the
                    // checkbox's own click is not performed as well. The call exists only from
                    // KitKat on, hence the version guard.
                    widget.cancelPendingInputEvents()
                }
                val bundle = Bundle()
                bundle.putString("link", "tos")
                val fragment: Fragment = WebFragment()
                val fragmentManager = activity!!.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragment.setArguments(bundle)
                fragmentTransaction.replace(R.id.container, fragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Forces an underline so the link text stays marked as clickable.
                ds.setUnderlineText(true)
            }
        }

        // Same as tosSpan, but it passes link=privacy to WebFragment.
        val privacySpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    widget.cancelPendingInputEvents()
                }

                val bundle = Bundle()
                bundle.putString("link", "privacy")
                val fragment: Fragment = WebFragment()
                val fragmentManager = activity!!.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragment.setArguments(bundle)
                fragmentTransaction.replace(R.id.container, fragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.setUnderlineText(true)
            }
        }

        val tos = SpannableString(getString(R.string.tos_2))
        // The span covers the whole string, so every character of the terms label is a link.
        // EXCLUSIVE_EXCLUSIVE keeps the span from widening if text is inserted at either edge.
        tos.setSpan(tosSpan, 0, tos.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacy = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacy.setSpan(privacySpan, 0, privacy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val text = TextUtils.expandTemplate(getString(R.string.tos_and_privacy), tos, privacy)

        checkBoxToS!!.text = text
        // Without LinkMovementMethod the ClickableSpans would draw but never receive clicks.
        checkBoxToS!!.movementMethod = LinkMovementMethod.getInstance()

        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(activity, "guest_login_register")
    }

    override fun initActions() {
        form = Form()
        // The username must be non-empty and 4 to 30 ASCII letters or digits. It must not be all
        // digits, and it must also pass SimplePasswordValidator, which reports a username message
        // here.
        val validateUsername = Validate(editUsername!!)
        validateUsername.addValidator(NotEmptyValidator(mContext))
        validateUsername.addValidator(RegExpValidator(mContext, R.string.validator_user_name_string_length).apply {
            setPattern("^[A-Za-z0-9]{4,30}$")
        })
        validateUsername.addValidator(RegExpValidator(mContext, R.string.validator_user_name_only_number).apply {
            // A negative lookahead rejects all-digit input: "12345" fails and "ab123" passes.
            setPattern("(?!^\\d+$)^.+$")
        })
        validateUsername.addValidator(SimplePasswordValidator(mContext, R.string.validator_simple_user))


        val validatePassword = AppCompatValidate(textInputLayoutPassword!!)
        validatePassword.addValidator(NotEmptyValidator(mContext))
        validatePassword.addValidator(RegExpValidator(mContext, R.string.validator_password_length).apply {
            // The password must be 6 to 32 characters from letters, digits and the listed symbols,
            // with at least one letter and one digit. "abc123" passes, "abcdef" fails for lack of
            // a digit, and "ab1" fails on length.
            setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$")
        })
        validatePassword.addValidator(PasswordContainWhiteSpaceValidator(mContext))

        // The confirm check compares the two password layouts. The not-equal check rejects a
        // password identical to the username.
        val validateConfirmPassword = AppCompatConfirmValidate(
                textInputLayoutPassword!!, textInputLayoutPasswordConfirm!!)
        val validateUsernameNotEqualPassword = AppCompatNotEqualValidate(
                editUsername!!, textInputLayoutPassword!!)
        val validateCheckboxToS = CheckBoxValidate(checkBoxToS!!)
        form!!.addValidates(validateUsername)
        form!!.addValidates(validatePassword)
        form!!.addValidates(validateConfirmPassword)
        form!!.addValidates(validateUsernameNotEqualPassword)
        form!!.addValidates(validateCheckboxToS)

        setTitle(getString(R.string.title_bind_account))
    }

    override fun onClick(v: View?) {
        // Taps within 1000 ms of the last accepted tap are dropped for both buttons.
        // mLastClickTime moves only on an accepted tap, so taps at 0, 600 and 1100 ms run the
        // first and the third.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        when (v!!.id) {
            R.id.btn_register ->
                if (form!!.validate()) {
                    Log.e(TAG, "validate success")
                    showLoading("", true)
                    // The predicate it <= ' ' strips spaces and control characters from both ends.
                    username = editUsername!!.text.toString().trim { it <= ' ' }
                    password = editPassword!!.text.toString().trim { it <= ' ' }
                    // showLoading has already run, so the offline branch has to hide it itself.
                    if (Utils.isNetworkAvailable(activity)) {
                        Log.i(TAG, "network success")
                        // The request carries the stored user id, the trimmed credentials and an
                        // empty fifth argument. Replies go to onBindAccountSuccess, and failures
                        // go to an onError built with an analytics label and a fallback message.
                        nwHelper.bindAccount(
                                TAG,
                                preferenceHelper!!.getUserId(),
                                username,
                                password,
                                "",
                                onBindAccountSuccess(),
                                onError(
                                        "api_register_guest_login", getString(R.string.unknown_error)))
                    } else {
                        hideLoading()
                        Toast.makeText(
                                mContext,
                                getString(R.string.network_error_message),
                                Toast.LENGTH_SHORT).show()
                    }
                }
            // Close reports RESULT_OK and finishes the whole activity, not just this fragment.
            R.id.btn_close -> {
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            else -> {
            }
        }
    }

    /**
     * hideLoading runs before any parsing, so every branch, including an exception, leaves the
     * spinner hidden.
     */
    private fun onBindAccountSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, "response.toString() = $response")
            hideLoading()
            try {
                // The opt getters return false, 0 or an empty string for missing keys. A reply
                // without status therefore counts as failure, and a missing error_code reads as 0.
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val isFirstLogin = response.optInt("first_login")
                Log.i(TAG, "status = " + status + "errorCode" + errorCode + "firstLogin" + isFirstLogin)
                // Success needs both status true and error_code 0. Status true with code -30 still
                // takes the -30 branch.
                if (status && errorCode == 0) {
                    Log.i(TAG, "1")
                    AnalyticsHelper.sendEvent("api_register_guest_login", "success", "success")
                    Log.i(TAG, "2")
                    // The session is saved through preferenceHelper before RegisterSuccessFragment
                    // is shown.
                    val user = SplaySession.deserialize(response)!!
                    Log.i(TAG, "3")
                    preferenceHelper!!.setSession(user)
                    Log.i(TAG, "4")
                    showDialog(user)
                    Log.i(TAG, "5")
                } else
                    if (errorCode == Constants.ERROR_CODE_DUPLICATED_ACCOUNT) {
                        Log.i(TAG, "6")
                        AnalyticsHelper.sendEvent("api_register_guest_login", "error", "error: -30")
                        Log.i(TAG, "7")
                        val data: JSONArray? = response.optJSONArray("data")
                        if (data != null) {
                            val fragment: Fragment = DuplicateUsernameFragment()
                            Log.i(TAG, "8")
                            val fragmentManager = activity!!.supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            Log.i(TAG, "9")
                            val bundle = Bundle()
                            bundle.putString("com.valraren.gamesdk.user_name", username)
                            bundle.putString("com.valraren.gamesdk.user_name.list", data.toString())
                            bundle.putBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE, true)
                            bundle.putString("com.valraren.gamesdk.user_pw", password)
                            fragment.setArguments(bundle)
                            fragmentTransaction.replace(R.id.container, fragment)
                            fragmentTransaction.addToBackStack(null)
                            fragmentTransaction.commit()
                        }
                    } else {
                        // Any other outcome shows the server's message in a dialog whose only
                        // button dismisses it.
                        val msg: String = response.optString("message")
                        Log.e(TAG, "API_REGISTER_GUEST_LOGIN = $msg")
                        AnalyticsHelper.sendEvent("api_register_guest_login", "error", Utils.standardizeLog(msg)!!)
                        DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_register_err), msg, DialogInterface.OnClickListener{ dialog, _ -> dialog.dismiss()})
                    }
            } catch (e: Exception) {
                // Exceptions from parsing or navigation are only logged, so the user is left on
                // this screen with the spinner hidden.
                Log.e(TAG, "Exception " + e.message)
            }
        }
    }

    /**
     * Opens RegisterSuccessFragment with the submitted username, password and parsed session as
     * arguments. It replaces this screen and keeps it on the back stack.
     */
    fun showDialog(user: SplaySession?) {
        Log.i(TAG, "showDialog")
        val fragment: Fragment = RegisterSuccessFragment()
        val fragmentManager = activity!!.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val bundle = Bundle()
        bundle.putString("com.valraren.gamesdk.user_name", username)
        bundle.putString("com.valraren.gamesdk.user_pw", password)
        bundle.putParcelable("com.valraren.gamesdk.user", user)
        fragment.setArguments(bundle)
        fragmentTransaction.replace(R.id.container, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }
}
