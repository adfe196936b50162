/*
 * Lets the user choose another username for sign-up, then registers it, binds it to the current
 * guest account, or falls back to guest login. onCreateView inflates the layout and wires the
 * listeners. processArguments then reads the password, suggested names, current username and bind
 * flag from the fragment arguments. initActions builds the validation form that onClick checks
 * before any register or bind request. Each network reply goes to one of the listener factories
 * below, which hide the loading state, send analytics events, store the session and then either
 * open RegisterSuccessFragment through showDialog or finish the host activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.facebook.login.LoginManager
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.NotEqualValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.validator.validatorimport.SimplePasswordValidator
import com.valraren.gamesdk.widgets.ActionTextInputEditText
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.gamesdk.widgets.EditTextActionListener
import com.valraren.splay.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * username and password are shared between onClick, the username field's action listener and
 * showDialog, which forwards both to RegisterSuccessFragment; the radio group is filled both from
 * arguments and from suggestion replies.
 */
class DuplicateUsernameFragment : BaseFragment(), View.OnClickListener {
    /**
     * Stays null until initActions runs, and onClick dereferences it with !!, so initActions must
     * have run before the register button can be tapped.
     */
    private var form: Form? = null
    private var args: Bundle? = null
    /**
     * Starts as the argument value; a register tap overwrites it with the field text, and it is
     * what the field's action request sends and what showDialog passes on.
     */
    var username = ""
    /**
     * Set only from arguments; NotEqualValidator receives the string when initActions builds the
     * form, so assigning password afterwards does not change that check.
     */
    var password = ""
    /**
     * When true, a register tap binds the name to the stored guest user id instead of creating a
     * new account.
     */
    private var isUpdateFastLogin = false
    var editUsername: ActionTextInputEditText? = null
    var floatInputLayoutUsername: TextInputLayout? = null
    var radioGroup: RadioGroup? = null
    private var btnQuickLogin: Button? = null
    private var btnClose: ImageButton? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_duplicate_username, container, false)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        floatInputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        radioGroup = mParent!!.findViewById(R.id.radio_group_username)
        val btnRegister = mParent!!.findViewById<Button>(R.id.btn_register)
        btnQuickLogin = mParent!!.findViewById(R.id.btn_guest_login)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        btnRegister.setOnClickListener(this)
        btnQuickLogin!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        // The action icon asks the server again with the current username and password; the reply
        // replaces the radio options through onGetSuggestionSuccess.
        editUsername!!.setActionIconId(R.drawable.ic_refresh_blue)
        editUsername!!.setListener(object: EditTextActionListener {
            override fun onActionClick(v: View?) {
                if (Utils.isNetworkAvailable(activity)) {
                    nwHelper.registerByUsername(
                        TAG, username, password, onGetSuggestionSuccess(),
                        onError("api_register_account", mContext.getString(R.string.maintain_error_message))
                    )
                } else {
                    // Offline, only a toast is shown and no request is sent.
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Checking an option copies its label into the username field; after clearCheck the id is
        // -1, findViewById returns null and the guard skips the copy.
        radioGroup!!.setOnCheckedChangeListener { group, checkedId ->
            val radioButton = mParent!!.findViewById<RadioButton>(checkedId)
            if (radioButton != null) {
                editUsername!!.setText(radioButton.text)
            }
        }

        // Must come after radioGroup is assigned, because processArguments adds radio buttons to
        // it.
        processArguments()
        return mParent
    }

    private fun processArguments() {
        // check params
        if (arguments != null) {
            // Each key is read only when present, so missing keys leave the defaults: empty
            // strings and false.
            args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user_pw")) {
                password = args!!.getString("com.valraren.gamesdk.user_pw")!!
            }
            if (args!!.containsKey("com.valraren.gamesdk.user_name.list")) {
                val listUsername = args!!.getString("com.valraren.gamesdk.user_name.list")!!
                try {
                    // Expects a JSON array of objects, each with a UserName. For example,
                    // [{"UserName":"abc1"},{"UserName":"abc2"}] adds two options. A non-object
                    // element throws, which is caught and logged, and options added before it
                    // stay.
                    val jsonArray = JSONArray(listUsername)
                    if (jsonArray.length() > 0) {
                        var i = 0
                        val length = jsonArray.length()
                        while (i < length) {
                            val suggestion = jsonArray.getJSONObject(i)
                            val radioButton = RadioButton(mContext)
                            // optString gives an empty string when UserName is absent, so such an
                            // entry becomes an option with an empty label.
                            radioButton.text = suggestion.optString("UserName")
                            radioGroup!!.addView(radioButton)
                            i++
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            if (args!!.containsKey("com.valraren.gamesdk.user_name")) {
                username = args!!.getString("com.valraren.gamesdk.user_name")!!
            }
            if (args!!.containsKey(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)) {
                isUpdateFastLogin = args!!.getBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)
            }
        }
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(activity, "duplicate_username")
    }

    override fun initActions() {
        form = Form()
        // Every validator is attached to the floating-label layout, and form.validate checks them
        // together before any register or bind request.
        val validate = AppCompatValidate(floatInputLayoutUsername!!)
        validate.addValidator(NotEmptyValidator(mContext))
        val lengthValidator = RegExpValidator(mContext,
                                              R.string.validator_user_name_string_length)
        // Accepts 4 to 30 ASCII letters or digits only. For example, "abc" fails on length,
        // "ab_cd" fails on the underscore, and "abcd1" passes.
        lengthValidator.setPattern("^[A-Za-z0-9]{4,30}$")
        validate.addValidator(lengthValidator)
        val onlyNumberValidator = RegExpValidator(mContext,
                                                  R.string.validator_user_name_only_number)
        // The lookahead rejects text made only of digits. For example, "12345" fails and "abc123"
        // passes.
        onlyNumberValidator.setPattern("(?!^\\d+$)^.+$")
        validate.addValidator(onlyNumberValidator)
        // Rejects a username equal to the password passed in through arguments.
        validate.addValidator(NotEqualValidator(mContext,
                                                password,
                                                R.string.validator_username_different_from_pass))
        validate.addValidator(SimplePasswordValidator(mContext,
                                                      R.string.validator_simple_user))

        form!!.addValidates(validate)
        setTitle(getString(R.string.title_signup))
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Both buttons share mLastClickTime, so any tap within 1000 ms of the last accepted
            // one is ignored. For example, a guest tap at 5000 makes a register tap at 5600 do
            // nothing.
            R.id.btn_register -> if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                mLastClickTime = SystemClock.elapsedRealtime()
                if (form!!.validate()) {
                    // Loading is shown before the network check, so each offline branch below has
                    // to call hideLoading itself.
                    showLoading("", true)
                    // The new-account path trims before sending, while the stored username and the
                    // bind path keep the raw text; the length pattern already rejects spaces, so
                    // validated text is unchanged by the trim.
                    username = editUsername!!.text.toString()

                    if (!isUpdateFastLogin) {
                        if (Utils.isNetworkAvailable(activity)) {
                            nwHelper.registerByUsername(
                                TAG, username.trim { it <= ' ' }, password, onRegisterSuccess(),
                                onError("api_register_account", mContext.getString(R.string.maintain_error_message))
                            )
                        } else {
                            hideLoading()
                            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        if (Utils.isNetworkAvailable(activity)) {
                            // Binds the chosen name and password to the guest user id held in
                            // preferences. Success goes to onBindAccountSuccess, and failures are
                            // tagged api_register_guest_login.
                            nwHelper.bindAccount(
                                TAG,
                                preferenceHelper!!.getUserId(),
                                username,
                                password,
                                "",
                                onBindAccountSuccess(),
                                onError("api_register_guest_login", mContext.getString(R.string.maintain_error_message))
                            )
                        } else {
                            hideLoading()
                            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            R.id.btn_guest_login -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                    mLastClickTime = SystemClock.elapsedRealtime()
                    showLoading("", true)
                    if (Utils.isNetworkAvailable(activity)) {
                        // Guest login skips form validation, so it works whatever is typed in the
                        // username field.
                        nwHelper.guestLogin(TAG, onLoginSuccess(), onLoginError())
                    } else {
                        hideLoading()
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.btn_close -> {
                // Closing still reports RESULT_OK to the caller before finishing.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
        }
    }

    /**
     * Success needs both status true and error_code 0. getBoolean and getInt throw when a key is
     * missing; that is caught and logged, and no dialog is shown. first_login uses optInt, so it
     * counts as 0 when absent and the registration events fire only when the server sends 1.
     */
    private fun onRegisterSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.getBoolean("status")
                val errorCode = response.getInt("error_code")
                val firstLogin = response.optInt("first_login")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_register_account", "success", "success")
                    val user = SplaySession.deserialize(response)

                    // The session is stored before the success screen opens.
                    preferenceHelper!!.setSession(user!!)
                    if(firstLogin == 1) {
                        AnalyticsHelper.logCompletedRegistrationEvent("splay_account", firstLogin)
                        AnalyticsHelper.setUserProperties("splay_account", user.userId)
                    }
                    showDialog(user)
                } else {
                    // optString yields an empty string when there is no message, so the dialog
                    // body can be blank.
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent("api_register_account", "error", Utils.standardizeLog(message)!!)
                    DialogManager.showPositiveDialog(mContext,
                                                     mContext.resources.getString(R.string.title_register_err),
                                                     message,
                                                     { dialog, which -> dialog.dismiss() })
                }
            } catch (exception: JSONException) {
                AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                exception.printStackTrace()
            }
        }
    }

    /**
     * status is not read here. Only error_code -30 is taken as a reply that carries suggestions in
     * data, and every other code, including 0, shows the error dialog.
     */
    fun onGetSuggestionSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val errorCode = response.getInt("error_code")
                if (errorCode == Constants.ERROR_CODE_DUPLICATED_ACCOUNT) {
                    val arrUsername = response.optJSONArray("data")
                    AnalyticsHelper.sendEvent("api_register_account", "success", "success")
                    if (arrUsername != null) {
                        try {
                            if (arrUsername.length() > 0) {
                                // Old options are cleared only when the new array is non-empty, so
                                // an empty or missing data array keeps the current choices.
                                radioGroup!!.removeAllViews()
                                var i = 0
                                val length = arrUsername.length()
                                while (i < length) {
                                    val suggestion = arrUsername.getJSONObject(i)
                                    val radioButton = RadioButton(mContext)
                                    radioButton.text = suggestion.optString("UserName")
                                    radioGroup!!.addView(radioButton)
                                    i++
                                }
                            }
                        } catch (e: JSONException) {
                            AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                            e.printStackTrace()
                        }
                    }
                } else {
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent("api_register_account", "error", Utils.standardizeLog(message)!!)
                    DialogManager.showPositiveDialog(mContext,
                                                     mContext.resources.getString(R.string.title_register_err),
                                                     message,
                                                     { dialog, which -> dialog.dismiss() })
                }
            } catch (exception: JSONException) {
                AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                exception.printStackTrace()
            }
        }
    }

    /**
     * Replaces the container with RegisterSuccessFragment under the same name and password keys
     * that processArguments reads. Adding the transaction to the back stack lets Back return to
     * this screen.
     */
    fun showDialog(user: SplaySession?) {
        val splayRegisterSuccessFragment: RegisterSuccessFragment = RegisterSuccessFragment()
        val fragmentTransaction = activity!!.supportFragmentManager.beginTransaction()
        val args = Bundle()
        args.putString("com.valraren.gamesdk.user_name", username)
        args.putString("com.valraren.gamesdk.user_pw", password)
        args.putParcelable("com.valraren.gamesdk.user", user)
        // set Arguments
        splayRegisterSuccessFragment.arguments = args
        fragmentTransaction.replace(R.id.container, splayRegisterSuccessFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * status and error_code are read with throwing getters; a reply without first_login counts as
     * a returning login. The LoginManager logout runs for every reply that parses, before status
     * is checked.
     */
    private fun onLoginSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.getBoolean("status")
                val errorCode = response.getInt("error_code")
                val firstLogin = response.optInt("first_login")
                LoginManager.getInstance().logOut()
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_register_guest_login", "success", "success")

                    // parse user data
                    val user = SplaySession.deserialize(response)!!
                    // The session is saved, then other components get a local broadcast carrying
                    // the user, and a welcome message is shown.
                    if (user != null) {
                        // save session
                        preferenceHelper!!.setSession(user)
                        if(firstLogin == 1) {
                            AnalyticsHelper.logCompletedRegistrationEvent("guest_account", firstLogin)
                            AnalyticsHelper.setUserProperties("guest_account", user.userId)
                        }
                        // noti for other component
                        val broadcastIntent = Intent("com.splay.login.success")
                        val extras = Bundle()
                        extras.putParcelable("com.valraren.gamesdk.user", user)
                        broadcastIntent.putExtras(extras)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent)
                        // show welcome message
                        Utils.showWelcomeMessage(mContext, user.userName)

                        // The host finishes only when mContext is set and its activity is not
                        // already finishing; the result is set on the fragment's activity first.
                        if (mContext != null) {
                            if (!(mContext as Activity).isFinishing) {
                                activity!!.setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                            }
                        }
                    }
                } else {
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent("api_register_guest_login", "error", Utils.standardizeLog(message)!!)
                    DialogManager.showPositiveDialog(mContext,
                                                     mContext.resources.getString(R.string.title_register_err),
                                                     message,
                                                     { dialog, which -> dialog.dismiss() })
                }
            } catch (exception: JSONException) {
                // A parse failure here is counted under the api_register_account event name.
                AnalyticsHelper.sendEvent("api_register_account",
                                          "error", "json_exception")
                exception.printStackTrace()
            }
        }
    }

    /**
     * The event label is the cause's message passed through standardizeLog, or connection_error
     * when there is no cause or its message is empty. The same maintenance toast is shown in every
     * case.
     */
    private fun onLoginError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            if (error!!.cause != null) {
                if (!TextUtils.isEmpty(error.cause!!.message)) {
                    AnalyticsHelper.sendEvent("api_register_guest_login", "connection_error",
                            Utils.standardizeLog(error.cause!!.message)!!)
                } else {
                    AnalyticsHelper.sendEvent("api_register_guest_login", "connection_error",
                            "connection_error")
                }
            } else {
                AnalyticsHelper.sendEvent("api_register_guest_login", "connection_error", "connection_error")
            }
            Toast.makeText(mContext, mContext.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Follows the same status and error_code rule as onRegisterSuccess. The bound account's
     * session replaces the stored one before the success screen opens, and no registration event
     * is logged.
     */
    private fun onBindAccountSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response: JSONObject ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.getBoolean("status")
                val errorCode = response.getInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_register_guest_login", "success", "success")
                    val user = SplaySession.deserialize(response)

                    preferenceHelper!!.setSession(user!!)
                    showDialog(user)
                } else {
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent("api_register_guest_login", "error", Utils.standardizeLog(message)!!)
                    DialogManager.showPositiveDialog(mContext,
                                                     mContext.resources.getString(R.string.title_register_err),
                                                     message,
                                                     { dialog: DialogInterface, which: Int -> dialog.dismiss() })
                }
            } catch (exception: JSONException) {
                AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                exception.printStackTrace()
            }
        }
    }
}
