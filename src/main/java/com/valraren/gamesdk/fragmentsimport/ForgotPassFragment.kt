/*
 * Runs the first step of password recovery. The user enters a username, the form checks that it is
 * not empty, and the name is sent to the user-info API. The API reply then decides which screen
 * replaces this one in the container. onCreateView inflates the layout and wires the buttons,
 * initActions builds the form that onClick depends on, and onCheckInfoSuccess builds the listener
 * that reads the reply. Both follow-up screens are added under the tag "forgot_pw_local" and
 * pushed on the back stack, so Back returns here.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.splay.R

import org.json.JSONObject

class ForgotPassFragment : BaseFragment(), View.OnClickListener {

    private var editUserName: TextInputEditText? = null
    private var inputLayoutUsername: TextInputLayout? = null
    /**
     * Null until initActions runs, so a Next tap before then would throw at form!!.
     */
    private var form: Form? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // mParent must be assigned first because every view lookup below reads from it.
        mParent = inflater.inflate(R.layout.fragment_forgot_pw, container, false)
        val btnNext = mParent!!.findViewById<Button>(R.id.btn_next)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        editUserName = mParent!!.findViewById(R.id.edt_username)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        // Both buttons share onClick, which tells them apart by view id.
        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "forgot_password")
    }

    override fun initActions() {
        form = Form()
        // Validation is tied to the TextInputLayout that wraps the username field, not to the edit
        // text itself.
        val username = AppCompatValidate(inputLayoutUsername!!)
        username.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(username)
        setTitle(getString(R.string.lbl_title_forgot_pass))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                // Close ends the whole host activity with RESULT_OK instead of popping only this
                // fragment.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }

            R.id.btn_next -> {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                // Only accepted taps reset the timestamp. Taps at 5000 and 5600 ms: the second is
                // dropped because 600 < 1000. A tap at 6100 ms passes because 6100 - 5000 = 1100.
                mLastClickTime = SystemClock.elapsedRealtime()
                if (form!!.validate()) {
                    // The spinner is shown before the network check, so the offline branch has to
                    // hide it again.
                    showLoading("", true)
                    if (!Utils.isNetworkAvailable(activity)) {
                        hideLoading()
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    } else {
                        // The raw field text is sent without trimming. Request failures go to the
                        // shared onError handler under the api_user_info label.
                        nwHelper.checkUserInfo(TAG, editUserName!!.text.toString(), onCheckInfoSuccess(), onError("api_user_info", mContext.getString(R.string.maintain_error_message)))
                    }
                }
            }
        }
    }

    private fun onCheckInfoSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                logger!!.info(TAG, response.toString())
                hideLoading()
                try {
                    // optBoolean and optInt return false and 0 for missing keys. A reply without
                    // status counts as failure, but one missing only error_code is read as code 0.
                    val status = response.optBoolean("status")
                    val errorCode = response.optInt("error_code")
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                        // A null result here throws at !!, and the catch below handles it like any
                        // other exception: it sends an analytics error and prints the trace.
                        val userInfo = SplayUserInfo.deserialize(response)!!
                        if (userInfo != null && !TextUtils.isEmpty(userInfo.userName)) {
                            // no linked phone number or e-mail
                            if (TextUtils.isEmpty(userInfo.mobile) && TextUtils.isEmpty(userInfo.email)) {
                                val fragment = MissingInfoAccountFragment()
                                val trans = fragmentManager!!.beginTransaction()
                                // This screen takes the same tag as the step-one screen, so the
                                // tag check further down also sees it.
                                trans.replace(R.id.container, fragment, "forgot_pw_local")
                                trans.addToBackStack(null)
                                trans.commit()
                                AnalyticsHelper.sendEvent("api_user_info", "error", "Tài khoản chưa liên kết thông tin")
                            } else {
                                // Skips the push if a screen tagged forgot_pw_local is already in
                                // the manager, such as after a second reply.
                                if (fragmentManager!!.findFragmentByTag("forgot_pw_local") == null) {
                                    val fragment = ForgotPassS1Fragment()
                                    val trans = fragmentManager!!.beginTransaction()
                                    trans.replace(R.id.container, fragment, "forgot_pw_local")
                                    trans.addToBackStack(null)
                                    val bundle = Bundle()
                                    // The next step receives the user info under this key, and
                                    // putParcelable requires SplayUserInfo to be Parcelable.
                                    bundle.putParcelable("com.valraren.gamesdk.user", userInfo)
                                    fragment.arguments = bundle
                                    trans.commit()
                                }
                            }
                        }
                    } else {
                        AnalyticsHelper.sendEvent("api_user_info", "error", "Không tồn tại user")
                        // Any false status or nonzero error_code is reported to the user as a
                        // nonexistent account.
                        Toast.makeText(mContext, mContext.getString(R.string.account_not_exist), Toast.LENGTH_SHORT)
                            .show()
                    }
                } catch (e: Exception) {
                    AnalyticsHelper.sendEvent("api_user_info", "error", "error")
                    e.printStackTrace()
                }

            }
        }
    }
}
