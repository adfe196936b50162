/*
 * Runs the first step of password recovery. It shows the user's recorded email and phone as radio
 * choices. Depending on the choice, it either checks the typed last digits of the phone number
 * with the server or asks the server to reset the password by email. processArguments reads the
 * user from the arguments and hides any choice that has no data, and onClick sends the request for
 * the checked choice. Both reply listeners need "status" true and "error_code" 0. On success, a
 * phone check moves to ForgotPassS2Fragment, and an email reset shows a dialog and then reopens
 * AuthenActivity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.Validate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

class ForgotPassS1Fragment : BaseFragment(), View.OnClickListener {
    private lateinit var radioMobile: RadioButton
    private lateinit var radioEmail: RadioButton
    /**
     * Stays null until initActions builds it, and onClick dereferences it with !! in the mobile
     * branch, so a Next click must come after initActions.
     */
    private var form: Form? = null
    /**
     * Only processArguments sets this, and both requests force userName non-null, so the arguments
     * must carry a user with a user name.
     */
    var userInfo: SplayUserInfo? = null

    var editLastDigits: TextInputEditText? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The views are looked up before processArguments runs because that method sets their
        // text, visibility and checked state.
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_1, container, false)
        editLastDigits = mParent!!.findViewById(R.id.edt_last_digit)
        radioMobile = mParent!!.findViewById(R.id.radio_mobile)
        radioEmail = mParent!!.findViewById(R.id.radio_email)
        val mBtnNext = mParent!!.findViewById<Button>(R.id.btn_next)
        val mBtnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        mBtnNext.setOnClickListener(this)
        mBtnClose.setOnClickListener(this)
        processArguments()
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "forgot_password_1")
    }

    override fun initActions() {
        form = Form()
        // Only the digits field is validated, and only for emptiness, so any non-empty text passes
        // to the server.
        val mainPhoneValidate = Validate(editLastDigits!!)
        mainPhoneValidate.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(mainPhoneValidate)
        this.setTitle(this.getString(R.string.lbl_title_forgot_pass_s1))
    }

    private fun processArguments() {
        if (arguments != null) {
            val mBundle: Bundle = arguments!!
            // Without this key, userInfo stays null and both radio buttons keep their layout
            // defaults.
            if (mBundle.containsKey("com.valraren.gamesdk.user")) {
                this.userInfo =
                    mBundle.getParcelable("com.valraren.gamesdk.user")
                // For example, a user with an email but no mobile ends up with the email choice
                // showing its address, the mobile choice and digits field hidden, and the email
                // choice checked. When both values are present, this code checks neither choice.
                if (TextUtils.isEmpty(userInfo!!.email)) {
                    radioEmail.visibility = View.GONE
                    radioMobile.isChecked = true
                } else {
                    radioEmail.text = this.getString(R.string.email)+ " " + userInfo?.email
                    radioEmail.visibility = View.VISIBLE
                }
                // The digits field is hidden together with the mobile choice because it only
                // serves the phone check.
                if (TextUtils.isEmpty(userInfo!!.mobile)) {
                    radioMobile.visibility = View.GONE
                    editLastDigits!!.visibility = View.GONE
                    radioEmail.isChecked = true
                } else {
                    radioMobile.text = this.getString(R.string.phone_hint) + ": " + userInfo?.mobile
                    radioMobile.visibility = View.VISIBLE
                }
            }

        }
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.btn_close) {
            activity!!.setResult(Activity.RESULT_OK)
            activity!!.finish()
        } else if (id == R.id.btn_next) {
            // A tap within 1000 ms of the last accepted tap is ignored, so taps at 5000 ms and
            // 5600 ms send one request. elapsedRealtime does not change when the wall clock is
            // set.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            // This only shows a message and does not return. With nothing checked, neither branch
            // below matches, so nothing is sent.
            if (!radioMobile.isChecked && !radioEmail.isChecked) {
                Toast.makeText(mContext, this.getString(R.string.must_provide_info), Toast.LENGTH_SHORT).show()
            }
            // The && short-circuits, so the form is validated only for the mobile choice, and an
            // empty digits field never blocks an email reset.
            if (radioMobile.isChecked && form!!.validate()) {
                // The loading indicator is shown before the network check, and the offline branch
                // hides it again. On a reply, onCheckLastDigitsSuccess hides it.
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // The digits are sent exactly as typed, but the value passed on to the next
                    // step is trimmed.
                    nwHelper.checkLastDigitsMobile(
                        TAG,
                        this.userInfo!!.userName!!,
                        editLastDigits!!.text.toString(),
                        onCheckLastDigitsSuccess(),
                        onError("api_check_last_digit", mContext.getString(R.string.maintain_error_message))
                    )
                } else {
                    hideLoading()
                    Toast.makeText(
                        mContext,
                        this.getString(R.string.network_error_message),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }

            if (radioEmail.isChecked) {
                if (Utils.isNetworkAvailable(activity)) {
                    nwHelper.resetPassByEmail(
                        TAG,
                        this.userInfo!!.userName!!,
                        onResetPassByEmailSuccess(),
                        onError("api_reset_pass_email", mContext.getString(R.string.maintain_error_message))
                    )
                } else {
                    Toast.makeText(
                        mContext,
                        this.getString(R.string.network_error_message),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }

        }
    }

    /**
     * Each call builds a new listener whose onResponse reads the fields it needs from this
     * fragment at reply time.
     */
    private fun onCheckLastDigitsSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                logger!!.info(
                    TAG,
                    response.toString()
                )
                hideLoading()
                try {
                    // optBoolean gives false and optInt gives 0 for a missing key. A reply without
                    // "status" therefore counts as a failure, while a missing "error_code" alone
                    // does not.
                    val status = response.optBoolean("status")
                    val errorCode = response.optInt("error_code")

                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent("api_check_last_digit", "success", "success")
                        // The next step gets the server message, the same user object and the
                        // trimmed digits under the keys below.
                        val fragment: Fragment = ForgotPassS2Fragment()
                        val transaction: FragmentTransaction = activity!!.supportFragmentManager.beginTransaction()
                        val mBundle = Bundle()
                        mBundle.putString("message", response.optString("message"))
                        mBundle.putParcelable("com.valraren.gamesdk.user", userInfo)
                        mBundle.putString(
                            "com.valraren.last.digits",
                            editLastDigits!!.text.toString().trim { it <= ' ' })
                        fragment.arguments = mBundle
                        transaction.replace(R.id.container, fragment)
                        // The back stack entry lets Back return to this choice screen from the
                        // next step.
                        transaction.addToBackStack(null)
                        transaction.commit()
                    } else {
                        val msg = response.optString("message")
                        // The !! throws if standardizeLog returns null, and the catch below then
                        // records a generic error instead of showing the toast.
                        AnalyticsHelper.sendEvent("api_check_last_digit", "error", Utils.standardizeLog(msg)!!)
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Any exception thrown while handling the reply, including a failed fragment
                    // transaction, ends up here without a message to the user.
                    AnalyticsHelper.sendEvent("api_check_last_digit", "error", "error")
                    e.printStackTrace()
                }
            }
        }
    }

    private fun onResetPassByEmailSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                logger!!.info(
                    TAG,
                    response.toString()
                )
                hideLoading()
                try {
                    val status = response.optBoolean("status")
                    val errorCode = response.optInt("error_code")

                    // This uses the same success rule as the phone check: "status" must be true
                    // and "error_code" must be 0.
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent("api_reset_pass_email",
                            "success",
                            "success")
                        // Nothing else happens until the user taps the dialog's positive button,
                        // so the activity stays open while the notice is shown.
                        DialogManager.showPositiveDialog(
                            mContext,
                            getString(R.string.notice),
                            response.optString("message"),
                            DialogInterface.OnClickListener { _, _ ->
                                try {

                                    // The activity reference is still used after finish(), because
                                    // finish() only schedules the activity's removal and the
                                    // object can still start the login intent.
                                    activity!!.setResult(Activity.RESULT_OK)
                                    activity!!.finish()

                                    val loginIntent = Intent(activity, AuthenActivity::class.java)
                                    // CLEAR_TOP removes activities above an existing
                                    // AuthenActivity, SINGLE_TOP reuses that instance instead of
                                    // creating another, and NEW_TASK lets it start in a task where
                                    // none exists.
                                    loginIntent.addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                or Intent.FLAG_ACTIVITY_NEW_TASK
                                    )
                                    val bundleLogin = Bundle()
                                    // The base fragment's loginMethod list is passed on, so the
                                    // login screen receives the same methods this flow was given.
                                    bundleLogin.putStringArrayList("com.valraren.gamesdk.login.methods", getLoginMethod())
                                    loginIntent.putExtras(bundleLogin)
                                    activity!!.startActivityForResult(loginIntent, Constants.RC_REQUEST_LOGIN)
                                } catch (e: Exception) {
                                    Log.e(TAG, "#onResetPassByEmailSuccess#Exception: " + e.message)
                                }
                            })
                    } else {
                        val msg = response.optString("message")
                        AnalyticsHelper.sendEvent("api_reset_pass_email", "error", Utils.standardizeLog(msg)!!)
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT)
                            .show()
                    }
                } catch (e: Exception) {
                    // The error event is sent only when the exception carries a non-empty message,
                    // because standardizeLog is given e.message and its result is forced non-null.
                    if (!TextUtils.isEmpty(e.message)) {
                        AnalyticsHelper.sendEvent("api_reset_pass_email", "error", Utils.standardizeLog(e.message)!!)
                    }
                    e.printStackTrace()
                }
            }
        }
    }
}
