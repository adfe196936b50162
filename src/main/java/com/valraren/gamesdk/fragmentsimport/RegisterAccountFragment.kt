/*
 * Drives a username-and-password sign-up screen. onCreateView inflates the layout, binds its
 * widgets and turns the terms checkbox label into two tappable links. initActions builds a Form of
 * field validators that onClick later runs. A register tap that passes validation and has network
 * access sends the trimmed username and the password through the inherited nwHelper, and
 * onRegisterSuccess handles the reply. That reply either stores the session and moves to
 * RegisterSuccessFragment, moves to DuplicateUsernameFragment with the server's suggested names,
 * or shows an error.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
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
import java.util.Random
import org.json.JSONObject

/**
 * All three buttons share this fragment as their click listener, and onClick tells them apart by
 * view id.
 */
class RegisterAccountFragment : BaseFragment(), View.OnClickListener {
    private var textInputLayoutPassword: TextInputLayout? = null
    private var textInputLayoutPasswordConfirm: TextInputLayout? = null
    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var btnRegister: Button? = null
    private var btnRegisterMobile: ImageButton? = null
    private var checkBoxToS: CheckBox? = null
    private var btnClose: ImageButton? = null
    private var form: Form? = null

    /**
     * These stay empty until a validated register tap is accepted. After that, onRegisterSuccess
     * and showDialog reuse them to build the next fragment's arguments.
     */
    var username: String = ""
    var password: String = ""
    var i = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // mParent is the inherited root view, and every lookup below except the close button's
        // searches it, so it must be assigned first.
        mParent = inflater.inflate(R.layout.fragment_register_account, container, false)

        textInputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        textInputLayoutPasswordConfirm = mParent!!.findViewById(R.id.password_confirm_float_label)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        btnRegister = mParent!!.findViewById(R.id.btn_register)
        btnRegisterMobile = mParent!!.findViewById(R.id.btn_mobile_register)
        checkBoxToS = mParent!!.findViewById(R.id.chbox_tos)
        // The close button is looked up in the host activity's view tree, not in this layout, so
        // this needs the fragment attached and the activity's layout to contain btn_close.
        btnClose = activity!!.findViewById(R.id.btn_close)

        btnRegister!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        btnRegisterMobile!!.setOnClickListener(this)

        // Tapping the terms text inside the checkbox label opens WebFragment with link "tos". It
        // replaces R.id.container and goes on the back stack, so Back returns to this form.
        val spannableStringClickableTos = object : ClickableSpan() {
            override fun onClick(view: View) {
                // cancelPendingInputEvents drops the click that the checkbox had queued for the
                // same tap, so opening the page does not also toggle the box. The call exists only
                // from API 19.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.cancelPendingInputEvents()
                }
                val param = Bundle()
                param.putString("link", "tos")
                val webFragment = WebFragment()
                val fragmentManager = activity!!.supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                webFragment.arguments = param
                transaction.replace(R.id.container, webFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }

            // Keeps the default link styling from the superclass and then forces the underline on.
            override fun updateDrawState(ds: TextPaint) {// override updateDrawState
                super.updateDrawState(ds)
                ds.isUnderlineText = true // set to false to remove underline
            }
        }
        // Works like the terms span but passes "privacy" as the link argument.
        val spannableStringClickablePrivacyPolicy = object : ClickableSpan() {
            override fun onClick(view: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.cancelPendingInputEvents()
                }
                val param = Bundle()
                param.putString("link", "privacy")
                val webFragment = WebFragment()
                val fragmentManager = activity!!.supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                webFragment.arguments = param
                transaction.replace(R.id.container, webFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }

            override fun updateDrawState(ds: TextPaint) {// override updateDrawState
                super.updateDrawState(ds)
                ds.isUnderlineText = true // set to false to remove underline
            }
        }

        val tos = SpannableString(getString(R.string.tos_2))
        // The span runs from 0 to the string's length, so the whole piece of the label is
        // tappable.
        tos.setSpan(spannableStringClickableTos, 0, tos.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacy = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacy.setSpan(
            spannableStringClickablePrivacyPolicy, 0, privacy.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // expandTemplate puts tos and privacy in place of the template's ^1 and ^2 placeholders
        // and keeps their spans, so the links survive into the combined text.
        val tosAndPrivacy = TextUtils.expandTemplate(
            getString(R.string.tos_and_privacy),
            tos,
            privacy
        )
        checkBoxToS!!.text = tosAndPrivacy
        // Without LinkMovementMethod the TextView does not pass touches to a ClickableSpan, and
        // the links would not respond.
        checkBoxToS!!.movementMethod = LinkMovementMethod.getInstance()

        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(activity, "account_register")
    }

    /**
     * Builds the form that onClick validates. onClick dereferences form with !!, so this must have
     * run before the first register tap.
     */
    override fun initActions() {
        form = Form()

        // The username must not be empty, must be 4 to 30 ASCII letters or digits, and must not
        // consist only of digits.
        val validatesUsername = Validate(editUsername!!).apply {
            addValidator(NotEmptyValidator(mContext))
            addValidator(RegExpValidator(mContext, R.string.validator_user_name_string_length).apply {
                pattern = "^[A-Za-z0-9]{4,30}\$"
            })
            addValidator(RegExpValidator(mContext, R.string.validator_user_name_only_number).apply {
                // The negative lookahead rejects a value that is digits from start to end, so
                // "12345" fails while "user12345" passes.
                pattern = "(?!^\\d+$)^.+$"
            })
            addValidator(SimplePasswordValidator(mContext, R.string.validator_simple_user))
        }

        val validatesPassword = AppCompatValidate(textInputLayoutPassword!!).apply {
            addValidator(NotEmptyValidator(mContext))
            addValidator(RegExpValidator(mContext, R.string.validator_password_length).apply {
                // Two lookaheads require at least one letter and one digit anywhere, and the total
                // must be 6 to 32 characters drawn from letters, digits and the listed symbols.
                // For example, "abc123" passes, and "abcdef" fails because it has no digit.
                pattern = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$"
            })
            addValidator(PasswordContainWhiteSpaceValidator(mContext))
        }

        // The third and fourth groups pair fields instead of checking one: the password with its
        // confirmation layout, and the username with the password.
        val validatesConfirm =
            AppCompatConfirmValidate(textInputLayoutPassword!!, textInputLayoutPasswordConfirm!!)

        val validatesNotEqual = AppCompatNotEqualValidate(
            editUsername!!,
            textInputLayoutPassword!!
        )

        val validatesCheckBox = CheckBoxValidate(checkBoxToS!!)

        // onClick sends a request only when form.validate() over these five groups returns true.
        form!!.addValidates(validatesUsername)
        form!!.addValidates(validatesPassword)
        form!!.addValidates(validatesConfirm)
        form!!.addValidates(validatesNotEqual)
        form!!.addValidates(validatesCheckBox)
    }

    override fun onClick(v: View) {
        // mis-clicking prevention, using threshold of 1000 ms
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        when (v.id) {
            R.id.btn_register -> {
                if (form!!.validate()) {
                    // The loading indicator is shown before the network check, so the offline
                    // branch must hide it again.
                    showLoading("",true)
                    // The raw field text is stored here. Only the copy sent to the server is
                    // trimmed of leading and trailing characters at or below a space.
                    username = editUsername!!.text.toString()
                    password = editPassword!!.text.toString()

                    if (Utils.isNetworkAvailable(activity)) {
                        // The failure listener comes from the inherited onError, which is given
                        // the analytics label and the maintenance message.
                        nwHelper.registerByUsername(
                            TAG,
                            username.trim { it <= ' ' },
                            password,
                            onRegisterSuccess(),
                            onError(
                                "api_register_account",
                                getString(R.string.maintain_error_message)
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

            R.id.btn_mobile_register -> {
                // Unlike the other transitions, this one uses the fragment's own manager and swaps
                // into container_1 instead of container.
                val transaction = fragmentManager!!.beginTransaction()
                val registerMobileFragment = RegisterMobileFragment()
                transaction.replace(R.id.container_1, registerMobileFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }

            R.id.btn_close -> {
                // Finishes the host activity with RESULT_OK, then sends a local
                // "com.splay.login.cancel" broadcast so receivers in this app process learn that
                // the screen was closed.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
                val intent = Intent("com.splay.login.cancel")
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
            }
        }
    }

    /**
     * Returns a listener that reads status, error_code and first_login. Missing keys read as
     * false, 0 and 0, so a reply with status true and no error_code counts as success.
     */
    private fun onRegisterSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                logger!!.info(TAG, response.toString())
                // The loader is hidden before the try, so it is dismissed even when parsing
                // throws.
                hideLoading()
                try {
                    val isSuccess = response.optBoolean("status")
                    val errorCode = response.optInt("error_code")
                    val firstLogin = response.optInt("first_login")
                    if (isSuccess && errorCode == 0) {
                        AnalyticsHelper.sendEvent("api_register_account", "success", "success")
                        val user = SplaySession.deserialize(response)
                        // If deserialize returns null, the !! throws and the catch below only
                        // prints the trace, so the user sees no dialog and no navigation.
                        preferenceHelper!!.setSession(user!!)
                        AnalyticsHelper.logCompletedRegistrationEvent(
                            "splay_account",
                            firstLogin
                        )
                        showDialog(user)

                    } else if (errorCode == Constants.ERROR_CODE_DUPLICATED_ACCOUNT) {
                        AnalyticsHelper.sendEvent(
                            "api_register_account",
                            "error",
                            "error: -30"
                        )
                        val jsonArray = response.optJSONArray("data")

                        if (jsonArray != null) {
                            val duplicateUsernameFragment = DuplicateUsernameFragment()
                            val fragmentManager = activity!!.supportFragmentManager
                            val transaction = fragmentManager.beginTransaction()
                            val param = Bundle()
                            param.putString("com.valraren.gamesdk.user_name", username)
                            param.putString("com.valraren.gamesdk.user_name.list", jsonArray.toString())
                            param.putString("com.valraren.gamesdk.user_pw", password)
                            duplicateUsernameFragment.arguments = param
                            transaction.replace(R.id.container, duplicateUsernameFragment)
                            transaction.addToBackStack(null)
                            transaction.commit()

                        } else {//suggestions do not contain available names
                            // Taken when the reply has code -30 but no "data" array, so there are
                            // no suggestions to offer and only a generic error toast appears.
                            AnalyticsHelper.sendEvent(
                                "api_register_account",
                                "error",
                                "error: suggestion_names_empty"
                            )
                            Toast.makeText(mContext, getString(R.string.error), Toast.LENGTH_SHORT).show()
                        }
                    } else {//other errors
                        // Any other reply shows the server's message in a dismissible dialog and
                        // logs a standardized form of it. If standardizeLog returns null, the !!
                        // throws and control lands in the catch.
                        val message = response.optString("message")
                        val errorLog = Utils.standardizeLog(message)!!
                        AnalyticsHelper.sendEvent(
                            "api_register_account",
                            "error",
                            errorLog
                        )
                        DialogManager.showPositiveDialog(
                            mContext,
                            mContext.resources.getString(R.string.title_register_err),
                            message,
                            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

        }
    }

    /**
     * Moves to RegisterSuccessFragment and hands over the stored username and password plus the
     * session as a Parcelable. The parameter is nullable, so the session may be null here.
     */
    fun showDialog(user: SplaySession?) {
        val registerSuccessFragment = RegisterSuccessFragment()
        val fragmentManager = activity!!.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val param = Bundle()
        param.putString("com.valraren.gamesdk.user_name", username)
        param.putString("com.valraren.gamesdk.user_pw", password)
        param.putParcelable("com.valraren.gamesdk.user", user)
        registerSuccessFragment.arguments = param
        transaction.replace(R.id.container, registerSuccessFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    companion object {
        private val ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm"

        /**
         * Builds a string of the requested length by picking each character at random from the 36
         * lowercase letters and digits. A size of 0 gives an empty string, and a negative size
         * makes the StringBuilder constructor throw.
         */
        private fun getRandomString(sizeOfRandomString: Int): String {
            val random = Random()
            val sb = StringBuilder(sizeOfRandomString)
            for (i in 0 until sizeOfRandomString)
                sb.append(ALLOWED_CHARACTERS[random.nextInt(ALLOWED_CHARACTERS.length)])
            return sb.toString()
        }
    }
}
