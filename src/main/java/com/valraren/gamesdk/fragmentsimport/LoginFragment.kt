/*
 * Builds the SDK's login screen and runs four sign-in routes (username and password, guest, Google
 * and Facebook), each of which hands its data to nwHelper together with a JSON response listener
 * and an error listener. onCreateView inflates and wires the views and sets up the Google and
 * Facebook clients, initVariables reads the decrypted config to learn which routes are enabled,
 * and initActions builds the non-empty validation form. Clicks pass through a one-second debounce
 * in onClick, while Google and Facebook results return through onActivityResult or the Facebook
 * callback. On success a listener stores the session, sends a local "com.splay.login.success"
 * broadcast carrying the user and finishes the host activity. Known error codes instead open a
 * locked-account dialog or the mobile-confirmation fragment, and other failures are reported to
 * analytics and shown to the user.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import java.util.ArrayList
import java.util.Arrays

import org.json.JSONObject

/**
 * Implements View.OnClickListener itself, so every button wired with setOnClickListener(this) is
 * routed through the single onClick below and shares its debounce.
 */
class LoginFragment : BaseFragment(), View.OnClickListener {

    /**
     * Hidden by default in the layout as far as this class goes; it is only ever made visible
     * here, when Google or Facebook login is enabled, and never hidden again.
     */
    private var dividerGroup: Group? = null
    /**
     * Stays null until initActions runs, and onClick dereferences it with !! for the login button,
     * so initActions must run before a login click can arrive.
     */
    private var form: Form? = null
    /**
     * Read by the login click and also copied into the ConfirmMobileFragment arguments when any
     * route reports an inactive account.
     */
    internal var editUsername: TextInputEditText? = null
    internal var editPassword: TextInputEditText? = null

    /**
     * Counts every onItemSelected call. The spinner fires once when its adapter is attached, so
     * the value 0 marks that automatic call, and only later calls change the language.
     */
    var languageSelections = 0

    private var inputLayoutUsername: TextInputLayout? = null
    private var inputLayoutPassword: TextInputLayout? = null
    private var btnLogin: Button? = null
    private var btnLoginFacebook: LoginButton? = null
    private var btnLoginGoogle: ImageButton? = null
    private var btnQuickLogin: Button? = null
    private var btnForgot: TextView? = null
    private var btnClose: ImageButton? = null

    /**
     * Built in onCreateView with email scope and used only by signIn to obtain the Google sign-in
     * intent.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null

    /**
     * Must exist before onActivityResult runs, because the Facebook LoginButton delivers its
     * result only when this manager is handed the activity result.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * Filled from the decrypted config by processArguments. Entries such as "LOGIN_FAST",
     * "LOGIN_GG" and "LOGIN_FB" switch the matching buttons on, and the list stays null if config
     * parsing fails.
     */
    private var loginMethods: ArrayList<String>? = null

    /**
     * Inflates the layout into mParent, binds every view, configures the Google and Facebook
     * sign-in clients, applies the enabled login methods and attaches the language spinner. It
     * returns mParent as the fragment's root view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_login, container, false)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        inputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        btnLogin = mParent!!.findViewById(R.id.btn_login)
        btnQuickLogin = mParent!!.findViewById(R.id.btn_guest_login)
        dividerGroup = mParent!!.findViewById(R.id.group)
        btnLoginGoogle = mParent!!.findViewById(R.id.btn_gg)
        btnLoginFacebook = mParent!!.findViewById(R.id.btn_fb)
        btnLoginFacebook!!.setBackgroundResource(R.drawable.btn_background_facebook)
        // The close button is looked up on the host activity rather than in mParent, so it belongs
        // to the activity's layout, and this line throws if the fragment has no activity yet.
        btnClose = activity!!.findViewById(R.id.btn_close)

        // [START configure_signin]
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        var gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        // [END configure_signin]

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(activity!!, gso)

        // The guest button receives its listener before the loginMethods check, so it stays
        // clickable even when loginMethods is null and the block below is skipped.
        btnQuickLogin!!.setOnClickListener(this)
        btnForgot = mParent!!.findViewById(R.id.txt_forgot_pass)

        // When processArguments has not filled loginMethods, none of the visibility changes below
        // happen and every button keeps the visibility set in the layout.
        if (loginMethods != null) {
            if (loginMethods!!.contains("LOGIN_FAST")) {
                btnQuickLogin!!.visibility = View.VISIBLE
                btnQuickLogin!!.setOnClickListener(this)
            } else {
                btnQuickLogin!!.visibility = View.GONE
            }
            // The Google button gets this fragment as its click listener only inside this branch.
            // If "LOGIN_GG" is absent, btn_gg never reaches onClick.
            if (loginMethods!!.contains("LOGIN_GG")) {
                btnLoginGoogle!!.visibility = View.VISIBLE
                btnLoginGoogle!!.setOnClickListener(this)
                dividerGroup!!.visibility = View.VISIBLE
            } else {
                btnLoginGoogle!!.visibility = View.GONE
            }
            // The Facebook button receives no listener from this fragment. LoginButton starts the
            // login flow itself and reports back through the callback registered further down.
            if (loginMethods!!.contains("LOGIN_FB")) {
                btnLoginFacebook!!.visibility = View.VISIBLE
                dividerGroup!!.visibility = View.VISIBLE
            } else {
                btnLoginFacebook!!.visibility = View.GONE
            }
        }
        btnLogin!!.setOnClickListener(this)
        btnForgot!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        // The `as Spinner` cast throws if the view is missing or is not a Spinner.
        val spinner = mParent!!.findViewById<View>(R.id.language_spinner) as Spinner
        val adapter = ArrayAdapter.createFromResource(
            mContext,
            R.array.language_array, R.layout.spinner_item_language
        )
        // The closed spinner uses spinner_item_language, while the open dropdown uses the support
        // library's simple dropdown item layout.
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)

        if (spinner != null) {
            spinner.adapter = adapter
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Switches the screen language only after the first automatic call has passed,
                // because the language counter starts at 0.
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?, position: Int, id: Long
                ) {
                    // languageSelections: skip first activation of listener
                    if (languageSelections > 0) {
                        // Compares the visible label of the selected entry. Only an exact match
                        // with the Vietnamese label selects "vi", and any other entry falls back
                        // to "en".
                        if (TextUtils.equals(spinner.selectedItem.toString(), "Tiếng Việt")) {
                            updateViews("vi", loginMethods)
                        } else {
                            updateViews("en", loginMethods)
                        }
                    }
                    // Increments on every call. For example, the adapter is attached and the
                    // listener is called with 0, which is skipped and raises the count to 1; when
                    // the user then picks an entry, 1 > 0, so updateViews runs and the count
                    // becomes 2.
                    languageSelections++
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }

        // init Fb SDK
        callbackManager = CallbackManager.Factory.create()
        // Asks Facebook for email and public_profile, which the Graph me request below needs in
        // order to return the email field.
        btnLoginFacebook!!.setReadPermissions(Arrays.asList("email", "public_profile"))
        // If using in a fragment
        btnLoginFacebook!!.setFragment(this)
        // Callback registration
        btnLoginFacebook!!.registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                // A successful Facebook login only yields an access token. The user's profile is
                // fetched with a Graph me request, and that profile is then sent to
                // nwHelper.loginFacebook.
                override fun onSuccess(loginResult: LoginResult) {

                    val request = GraphRequest.newMeRequest(
                        loginResult.accessToken
                    ) { user: JSONObject?, response: GraphResponse ->
                        try {
                            if (Utils.isNetworkAvailable(activity) && user != null) {
                                // Missing JSON fields become empty strings through optString. The
                                // "name" field is passed twice, once in each of the two name
                                // positions the helper takes.
                                nwHelper.loginFacebook(TAG,
                                    user.optString("id"),
                                    user.optString("email"),
                                    user.optString("name"),
                                    user.optString("name"),
                                    user.optString("gender"),
                                    user.optString("token_for_business"),
                                    onLoginFBSuccess(), onLoginError("api_facebook_login"))
                            } else {
                                // Shown both when the device is offline and when the Graph request
                                // returned no user object, so the message does not tell these two
                                // cases apart.
                                Toast.makeText(
                                    mContext, getString(R.string.network_error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                        } catch (e: Exception) {
                            // Any exception from the network check or the helper call is only
                            // printed. No loading state was started on this path, so nothing needs
                            // hiding.
                            e.printStackTrace()
                        }
                    }
                    // The "fields" parameter limits the me request to exactly the keys read
                    // through optString above.
                    val parameters = Bundle()
                    parameters.putString(
                        "fields",
                        "id,email,gender,name,token_for_business"
                    )
                    request.parameters = parameters
                    // The request runs in the background. The lambda above runs later, when the
                    // Graph response arrives.
                    request.executeAsync()
                }

                // A cancelled Facebook login is only logged, and the user gets no message.
                override fun onCancel() {
                    Log.e("Login_Facebook", "User_Canceled")
                }

                // A Facebook error is also only logged. The fragment stays on screen with no
                // visible feedback.
                override fun onError(exception: FacebookException) {
                    Log.e("Login_Facebook", exception.toString())
                }
            })

        return mParent
    }

    /**
     * Runs after onCreateView, when btnLoginFacebook exists, and restyles the LoginButton's icon
     * and padding.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val res = mContext.resources

        // modify Facebook button
        val unwrappedDrawable = res.getDrawable(R.drawable.btn_background_facebook)
        // Places the Facebook background drawable as the left compound drawable, with no top,
        // right or bottom drawables.
        btnLoginFacebook!!.setCompoundDrawables(unwrappedDrawable, null, null, null)
        val lrOverride = res.getDimensionPixelSize(R.dimen.fb_margin_override_lr)
        val topOverride = res.getDimensionPixelSize(R.dimen.fb_margin_override_top)
        val bottomOverride = res.getDimensionPixelSize(R.dimen.fb_margin_override_bottom)
        // The left and right sides both use the fb_margin_override_lr dimension, and top and
        // bottom have their own dimensions.
        btnLoginFacebook!!.setPadding(lrOverride, topOverride, lrOverride, bottomOverride)
    }

    // [START signIn]
    private fun signIn() {
        // Starts the Google account picker. The result returns in onActivityResult under
        // RC_SIGN_IN.
        val signInIntent = mGoogleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }
    // [END signIn]

    private fun loginWithGoogle(account: GoogleSignInAccount?) {
        // A null account, which handleSignInResult passes after an ApiException, makes this method
        // do nothing. No request is sent and no message is shown.
        if (account != null) {
            // The string templates turn a null id, email or display name into the literal text
            // "null" rather than failing. The fourth argument is always an empty string.
            nwHelper.loginGoogle(TAG,
                "${account.id}", "${account.email}", "${account.displayName}", "",
                onLoginGGSuccess(), onError("api_google_login", getString(R.string.maintain_error_message))
            )
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Called by the base class. It only loads the login configuration through processArguments.
     */
    override fun initVariables() {
        processArguments()

    }

    private fun processArguments() {
        try {
            // Reads and decrypts config.sdk through Utils.decrypt, parses the result as JSON and
            // builds a SplayConfig from it. Any step that throws leaves loginMethods null.
            val configJson = Utils.decrypt("config.sdk", mContext)
            val configObj = JSONObject(configJson)
            val config = SplayConfig.parseConfiguration(configObj)
            loginMethods = config.loginMethods
            setLoginMethod(loginMethods)
        } catch (err: Exception) {
            // A failure is only printed, so the screen then shows the layout's default buttons.
            err.printStackTrace()
        }
    }

    /**
     * Builds the validation form from two AppCompatValidate wrappers. Each one only checks that
     * its field is not empty, and errors are shown on the TextInputLayout that wraps the field.
     */
    override fun initActions() {
        form = Form()

        // create validator for ValidateText
        var usernameValidate = AppCompatValidate(inputLayoutUsername!!)
        usernameValidate.addValidator(NotEmptyValidator(mContext))
        var passwordValidate = AppCompatValidate(inputLayoutPassword!!)
        passwordValidate.addValidator(NotEmptyValidator(mContext))

        form!!.addValidates(usernameValidate)
        form!!.addValidates(passwordValidate)

        // Reports the "login" screen view once the form is ready.
        AnalyticsHelper.sendScreenView(activity, "login")
    }

    /**
     * Receives both the Facebook and the Google results. The network check comes first, so when
     * the device is offline neither provider sees its result and only the network toast appears.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Utils.isNetworkAvailable(activity)) {
            // for Facebook.loginButton
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
            // for Google
            if (requestCode == RC_SIGN_IN) {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                if (resultCode == Activity.RESULT_OK) {
                    // Per the note above, the returned Task is already complete.
                    // handleSignInResult can therefore read it synchronously.
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    handleSignInResult(task)
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled Google picker and any other result code each produce only a
                    // toast, and no login request is made.
                    Toast.makeText(mContext, getString(R.string.user_canceled), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(mContext, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // This check also drops Facebook results, so an offline device never completes the
            // Facebook callback.
            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Turns the completed Google task into an account. On success the account goes to
     * loginWithGoogle, and on failure only the status code is logged.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult rethrows the task's failure as ApiException, which the catch below
            // handles.
            val account = completedTask.getResult(ApiException::class.java)
            loginWithGoogle(account)
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.statusCode)
            // Passing null makes loginWithGoogle return without contacting the server, so a failed
            // Google sign-in only leaves the warning log.
            loginWithGoogle(null)
        }

    }

    /**
     * Routes clicks from every button registered with this listener. The close button lives in the
     * activity but is handled here too.
     */
    override fun onClick(v: View) {
        // Ignores any click that comes less than 1000 ms after the last accepted one. For example,
        // with an accepted click at 5000 ms, a click at 5600 ms is dropped, while a click at 6100
        // ms is accepted and becomes the new reference.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        when (v.id) {
            R.id.btn_login -> {
                // Nothing happens when validation fails. The loading indicator starts only for a
                // valid form.
                if (form!!.validate()) {
                    showLoading("", true)

                    if (Utils.isNetworkAvailable(activity)) {
                        // The username is trimmed of leading and trailing characters at or below a
                        // space, while the password is sent exactly as typed.
                        nwHelper.login(
                            TAG, editUsername!!.text.toString().trim { it <= ' ' },
                            editPassword!!.text.toString(), onLoginSuccess("splay_account"),
                            onError("api_splay_login", getString(R.string.maintain_error_message))
                        )
                    } else {
                        // showLoading has already run, so the indicator must be hidden again
                        // before the offline toast, or it would stay on screen.
                        hideLoading()
                        Toast.makeText(
                            mContext,
                            getString(R.string.network_error_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            // Guest login skips the form. It needs only the network, and the listener is given
            // "guest_account" as its analytics label.
            R.id.btn_guest_login -> {
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    nwHelper.guestLogin(
                        TAG, onLoginSuccess("guest_account"),
                        onError("api_guest_login", getString(R.string.maintain_error_message))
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
            // Google login starts no loading indicator here. The account picker runs first, and
            // the server call only happens later in loginWithGoogle.
            R.id.btn_gg -> when {
                Utils.isNetworkAvailable(activity) -> signIn()
                else -> Toast.makeText(
                    activity,
                    getString(R.string.network_error_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Replaces this screen in R.id.container and adds it to the back stack, so pressing
            // back returns to the login form.
            R.id.txt_forgot_pass -> {
                val forgotPassFragment = ForgotPassFragment()
                val transaction = activity!!.supportFragmentManager.beginTransaction()
                transaction.replace(R.id.container, forgotPassFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
            // Closes the login screen with RESULT_OK and then broadcasts "com.splay.login.cancel",
            // so SDK receivers learn the user dismissed the login without a session.
            R.id.btn_close -> {
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
                // send result to SDK broadcast receiver.
                val outIntent = Intent("com.splay.login.cancel")
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(outIntent)
            }
        }
    }

    /**
     * Builds the success listener for username and guest login. The name is the analytics method
     * label, such as "splay_account" or "guest_account".
     */
    private fun onLoginSuccess(name: String): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())

            hideLoading()
            try {
                // optBoolean gives false and optInt gives 0 for missing keys. A response without
                // "status" therefore never counts as a success, while one without "error_code"
                // counts as error 0.
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                // Logs out of the Facebook SDK on every response, whether it reports success or
                // error.
                LoginManager.getInstance().logOut()
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_splay_login", "success", "success")
                    // A failed deserialize throws at the !! operator, and the catch below reports
                    // it as an error.
                    val user = SplaySession.deserialize(response)!!
                    if (user != null) {

                        preferenceHelper!!.setSession(user)

                        // Log login/register event
                        if (!TextUtils.isEmpty(name)) {
                            // first_login 0 is logged as a plain login. Any other value is logged
                            // as a completed registration carrying that value, and also sets user
                            // properties from the user id.
                            if (firstLogin == 0) {
                                AnalyticsHelper.logLoginEvent(name)
                            } else {
                                AnalyticsHelper.logCompletedRegistrationEvent(name, firstLogin)
                                AnalyticsHelper.setUserProperties(name, user.userId)
                            }
                        }

                        // Only account types 0 and 1 finish the screen. For any other type the
                        // session is still stored, but no broadcast is sent and the screen stays
                        // open with loading hidden.
                        if (user.accountType == 0) {
                            val outIntent = Intent("com.splay.login.success")
                            val extras = Bundle()
                            // For type 0 the email is blanked on the user object before it is
                            // parceled into the broadcast. Type 1 sends it unchanged.
                            user.email = ""
                            extras.putParcelable("com.valraren.gamesdk.user", user)
                            outIntent.putExtras(extras)
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(outIntent)
                            Utils.showWelcomeMessage(mContext, user.userName)
                            // Guards against calling setResult and finish again on an activity
                            // that is already finishing.
                            if (!(mContext as Activity).isFinishing) {
                                activity!!.setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                            }
                        } else if (user.accountType == 1) {
                            val outIntent = Intent("com.splay.login.success")
                            val extras = Bundle()
                            extras.putParcelable("com.valraren.gamesdk.user", user)
                            outIntent.putExtras(extras)
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(outIntent)
                            Utils.showWelcomeMessage(mContext, user.userName)
                            if (!(mContext as Activity).isFinishing) {
                                activity!!.setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                            }
                        }
                    }
                } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) { // account is locked
                    // A locked account clears the stored preferences at once and shows the
                    // server's message in the locked-account dialog.
                    preferenceHelper!!.clear()
                    AnalyticsHelper.sendEvent("api_splay_login", "error", "error: -48")
                    DialogManager.showLockedAccountDialog(mContext, response.optString("message"),
                            object : DialogManager.CustomDialogOnClick {
                                override fun onClick(v: View) {
                                    when (v.id) {
                                        R.id.btn_cancel -> {
                                            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
                                            // Cancel clears the preferences a second time,
                                            // matching the clear that already ran before the
                                            // dialog.
                                            preferenceHelper!!.clear()
                                        }
                                        R.id.btn_call -> {
                                            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call_cskh")
                                            // show native dial screen
                                            val packageManager = mContext.packageManager
                                            // Opens the dialer with a fixed number prefilled
                                            // rather than placing the call. If no app can handle
                                            // ACTION_DIAL, a toast is shown instead.
                                            val intent = Intent(Intent.ACTION_DIAL)
                                            intent.data = Uri.parse("tel:19000000")
                                            if (intent.resolveActivity(packageManager) != null) {
                                                mContext.startActivity(intent)
                                            } else {
                                                Toast.makeText(mContext, mContext.getString(R.string.dial_app_not_install), Toast.LENGTH_SHORT)
                                                        .show()
                                            }
                                        }
                                    }
                                }
                            })
                } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) { // show mobile confirmation screen
                    // An inactive account opens ConfirmMobileFragment on the back stack so the
                    // user can confirm a phone number.
                    AnalyticsHelper.sendEvent("api_splay_login", "error", "error: -49")
                    val newFragment = ConfirmMobileFragment()
                    val transaction = activity!!.supportFragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // The current text of both fields is passed as arguments. For the guest route
                    // these fields may still be empty.
                    bundle.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                    bundle.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    newFragment.arguments = bundle
                    transaction.replace(R.id.container, newFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    // For any other failure the raw server message is shown in a dialog, and a
                    // standardized copy is sent to analytics. Standardization throws at !! if it
                    // returns null.
                    val error = response.optString("message")
                    val errorStandardized = Utils.standardizeLog(error)!!
                    AnalyticsHelper.sendEvent("api_splay_login", "error", errorStandardized)
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_login_err), error) { dialog, which -> dialog.dismiss() }
                }
            } catch (ex: Exception) {
                // Exceptions without a message are only printed and never reach analytics.
                if (!TextUtils.isEmpty(ex.message)) {
                    val errorStandardized = Utils.standardizeLog(ex.message)!!
                    AnalyticsHelper.sendEvent("api_splay_login", "error", errorStandardized)
                }
                ex.printStackTrace()
            }
        }
    }

    /**
     * Shows the update-info dialog through SplayGameSDK.appContext. Both of its buttons end the
     * login with the success broadcast, and only OK opens a browser first.
     */
    private fun showUpdateInfoDialog(user: SplaySession) {
        DialogManager.showUpdateInfoDialog(SplayGameSDK.appContext,
                object : DialogManager.CustomDialogOnClick {
                    override fun onClick(v: View) {
                        when (v.id) {
                            R.id.btn_ok -> {
                                AnalyticsHelper.sendEvent("update_account_dialog", "click", "ok")
                                try {
                                    // The browser is opened before the success broadcast. If no
                                    // browser exists, ActivityNotFoundException skips the
                                    // broadcast and the finish, and the exception is only printed.
                                    val browserIntent = Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("http://wallet.example")
                                    )
                                    mContext.startActivity(browserIntent)
                                    val outIntent = Intent("com.splay.login.success")
                                    val extras = Bundle()
                                    extras.putParcelable("com.valraren.gamesdk.user", user)
                                    outIntent.putExtras(extras)
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(outIntent)
                                    Utils.showWelcomeMessage(mContext, user.userName)
                                    if (!(mContext as Activity).isFinishing) {
                                        activity!!.setResult(Activity.RESULT_OK)
                                        (mContext as Activity).finish()
                                    }

                                } catch (e: ActivityNotFoundException) {
                                    e.printStackTrace()
                                }

                            }
                            // The dialog's btn_guest_login id is logged as "cancel" and completes
                            // the login directly, without opening the browser.
                            R.id.btn_guest_login -> {
                                AnalyticsHelper.sendEvent("update_account_dialog", "click", "cancel")
                                val outIntent = Intent("com.splay.login.success")
                                val extras = Bundle()
                                extras.putParcelable("com.valraren.gamesdk.user", user)
                                outIntent.putExtras(extras)
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(outIntent)
                                Utils.showWelcomeMessage(mContext, user.userName)
                                if (!(mContext as Activity).isFinishing) {
                                    activity!!.setResult(Activity.RESULT_OK)
                                    (mContext as Activity).finish()
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Works like onLoginSuccess for the Facebook route, with some differences. It does not log out
     * of Facebook, it has no account-type branch, it keeps the user's email in the broadcast, and
     * it reports generic errors with a toast instead of a dialog.
     */
    internal fun onLoginFBSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")

                // Success requires status true and error_code 0. A missing status counts as false,
                // as in the other listeners.
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_facebook_login", "success", "success")
                    val user = SplaySession.deserialize(response)!!
                    preferenceHelper!!.setSession(user)
                    if (firstLogin == 0) {
                        AnalyticsHelper.logLoginEvent("facebook")
                    } else {
                        AnalyticsHelper.logCompletedRegistrationEvent("facebook", firstLogin)
                        AnalyticsHelper.setUserProperties("facebook", user.userId)
                    }
                    val outIntent = Intent("com.splay.login.success")
                    val extras = Bundle()
                    extras.putParcelable("com.valraren.gamesdk.user", user)
                    outIntent.putExtras(extras)
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(outIntent)
                    Utils.showWelcomeMessage(mContext, user.userName)
                    // Finishes only while this fragment is still added, rather than checking
                    // whether the activity is finishing as the other routes do.
                    if (isAdded) {
                        activity!!.setResult(Activity.RESULT_OK)
                        (mContext as Activity).finish()
                    }
                } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) { // account is locked
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", "-48")
                    // As with password login, a locked Facebook account clears the stored
                    // preferences before the dialog appears.
                    preferenceHelper!!.clear()
                    DialogManager.showLockedAccountDialog(mContext, response.optString("message"),
                            object : DialogManager.CustomDialogOnClick {
                                override fun onClick(v: View) {
                                    when (v.id) {
                                        R.id.btn_cancel -> {
                                            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
                                            preferenceHelper!!.clear()
                                        }
                                        R.id.btn_call -> {
                                            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call_cskh")
                                            // show native dial screen
                                            val packageManager = mContext.packageManager
                                            val intent = Intent(Intent.ACTION_DIAL)
                                            intent.data = Uri.parse("tel:19000000")
                                            if (intent.resolveActivity(packageManager) != null) {
                                                mContext.startActivity(intent)
                                            } else {
                                                Toast.makeText(mContext, mContext.getString(R.string.dial_app_not_install), Toast.LENGTH_SHORT)
                                                        .show()
                                            }
                                        }
                                    }
                                }
                            })
                } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) { // show mobile confirmation screen
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", "error: -49")
                    val newFragment = ConfirmMobileFragment()
                    val transaction = activity!!.supportFragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // Copies whatever the username and password fields hold, because the Facebook
                    // route has no credentials of its own to pass along.
                    bundle.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                    bundle.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    newFragment.arguments = bundle
                    transaction.replace(R.id.container, newFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    val error = response.optString("message")
                    val errorStandardized = Utils.standardizeLog(error)!!
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", errorStandardized)
                    // The raw server message is shown as a short toast, and analytics gets the
                    // standardized form.
                    Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show()
                }
            } catch (ex: Exception) {
                if (!TextUtils.isEmpty(ex.message)) {
                    val errorStandardized = Utils.standardizeLog(ex.message)!!
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", errorStandardized)
                }
                ex.printStackTrace()
            }
        }
    }

    /**
     * Decides whether a logged-in user must first see the update-info dialog or can be passed to
     * the game straight away.
     */
    private fun onGetUserInfoSuccess(user: SplaySession): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())

            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                    // If "data" is missing, optJSONObject returns null and the next line throws.
                    // The catch below then logs the error and the screen stays open.
                    val data = response.optJSONObject("data")
                    val phone = data.optString("mobile")
                    val email = data.optString("email")
                    val fbEmail = data.optString("facebook_email")
                    val ggEmail = data.optString("google_email")
                    // && binds tighter than ||, so the dialog appears when the phone is empty, or
                    // when all three emails are empty. For example, a non-empty phone with an
                    // empty email but a Facebook email present skips the dialog.
                    if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(email) && TextUtils.isEmpty(fbEmail) && TextUtils.isEmpty(ggEmail)) {
                        showUpdateInfoDialog(user)
                    } else {
                        val outIntent = Intent("com.splay.login.success")
                        val extras = Bundle()
                        user.email = ""
                        extras.putParcelable("com.valraren.gamesdk.user", user)
                        outIntent.putExtras(extras)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(outIntent)
                        Utils.showWelcomeMessage(mContext, user.userName)
                        if (isAdded) {
                            activity!!.setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                } else {
                    // Session-expired errors are not reported to analytics, and no failure of this
                    // request shows anything to the user.
                    if (errorCode != Constants.ERROR_CODE_SESSION_EXPIRED) {
                        val error = response.optString("message")
                        val errorStandardized = Utils.standardizeLog(error)!!
                        AnalyticsHelper.sendEvent("api_user_info", "error", errorStandardized)
                    }
                }
            } catch (ex: Exception) {
                if (!TextUtils.isEmpty(ex.message)) {
                    val errorStandardized = Utils.standardizeLog(ex.message)!!
                    AnalyticsHelper.sendEvent("api_user_info", "error", errorStandardized)
                }
                Log.e(TAG, "#onGetUserInfoSuccess-Exception: " + ex.message)
            }
        }
    }

    /**
     * Works like onLoginSuccess for the Google route under the fixed label "google". It always
     * blanks the email before broadcasting and finishes without checking the account type.
     */
    private fun onLoginGGSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())

            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                // Clears any Facebook login state, as the password route does.
                LoginManager.getInstance().logOut()
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_google_login", "success", "success")
                    val user = SplaySession.deserialize(response)!!
                    // This check always passes, because the !! above has already thrown for a null
                    // user.
                    if (user != null) {

                        preferenceHelper!!.setSession(user)

                        if (firstLogin == 0) {
                            AnalyticsHelper.logLoginEvent("google")
                        } else {
                            AnalyticsHelper.logCompletedRegistrationEvent("google", firstLogin)
                            AnalyticsHelper.setUserProperties("google", user.userId)
                        }

                        val outIntent = Intent("com.splay.login.success")
                        val extras = Bundle()
                        user.email = ""
                        extras.putParcelable("com.valraren.gamesdk.user", user)
                        outIntent.putExtras(extras)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(outIntent)
                        Utils.showWelcomeMessage(mContext, user.userName)
                        // As on the other routes, the activity's isFinishing flag stops setResult
                        // and finish from running a second time.
                        if (!(mContext as Activity).isFinishing) {
                            activity!!.setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) { // account is locked
                    AnalyticsHelper.sendEvent("api_google_login", "error", "error: -48")
                    // Clears stored preferences before showing the locked dialog, matching the
                    // other two login listeners.
                    preferenceHelper!!.clear()
                    DialogManager.showLockedAccountDialog(mContext, response.optString("message"),
                            object : DialogManager.CustomDialogOnClick {
                                override fun onClick(v: View) {
                                    when (v.id) {
                                        R.id.btn_cancel -> {
                                            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
                                            preferenceHelper!!.clear()
                                        }
                                        R.id.btn_call -> {
                                            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call_cskh")
                                            // show native dial screen
                                            val packageManager = mContext.packageManager
                                            val intent = Intent(Intent.ACTION_DIAL)
                                            intent.data = Uri.parse("tel:19000000")
                                            if (intent.resolveActivity(packageManager) != null) {
                                                mContext.startActivity(intent)
                                            } else {
                                                Toast.makeText(mContext, mContext.getString(R.string.dial_app_not_install), Toast.LENGTH_SHORT)
                                                        .show()
                                            }
                                        }
                                    }
                                }
                            })
                } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) { // show mobile confirmation screen
                    AnalyticsHelper.sendEvent("api_google_login", "error", "error: -49")
                    val newFragment = ConfirmMobileFragment()
                    val transaction = activity!!.supportFragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                    bundle.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    newFragment.arguments = bundle
                    transaction.replace(R.id.container, newFragment)
                    transaction.addToBackStack(null)
                    // The confirmation screen is committed on the back stack, so pressing back
                    // returns to this login form.
                    transaction.commit()
                } else {
                    val error = response.optString("message")
                    val errorStandardized = Utils.standardizeLog(error)!!
                    AnalyticsHelper.sendEvent("api_google_login", "error", errorStandardized)
                    // Shows the raw server message in the error dialog, while analytics gets the
                    // standardized form.
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_login_err), error) { dialog, which -> dialog.dismiss() }
                }
            } catch (ex: Exception) {
                if (!TextUtils.isEmpty(ex.message)) {
                    val errorStandardized = Utils.standardizeLog(ex.message)!!
                    AnalyticsHelper.sendEvent("api_google_login", "error", errorStandardized)
                }
                // Unlike the password listener, this one logs only the message with Log.e rather
                // than printing the whole stack trace.
                Log.e(TAG, "#onLoginGGSuccess-Exception: " + ex.message)
            }
        }
    }

    // Error Listener
    internal fun onLoginError(tag: String): Response.ErrorListener {
        // Shared by all routes that pass it in. It hides the loading indicator, reports the
        // failure under the given analytics tag and always shows the same maintenance toast.
        return Response.ErrorListener { e ->
            hideLoading()
            // The condition checks the outer error's message, but the cause's message is what gets
            // standardized. Without a cause, the fixed "connection_error" label is sent.
            if (e.cause != null && !TextUtils.isEmpty(e.message)) {
                val errorStandardized = Utils.standardizeLog(e.cause!!.message)!!
                AnalyticsHelper.sendEvent(tag, "connection_error", errorStandardized)
            } else {
                AnalyticsHelper.sendEvent(tag, "connection_error", "connection_error")
            }
            Toast.makeText(
                mContext,
                mContext.getString(R.string.maintain_error_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    companion object {

        /**
         * Request code that links the intent started in signIn to the Google branch of
         * onActivityResult.
         */
        private val RC_SIGN_IN = 9001
    }
}
