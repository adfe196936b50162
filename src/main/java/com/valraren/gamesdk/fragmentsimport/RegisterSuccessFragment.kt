/*
 * Shows the confirmation screen after an account is created and hands the new session back to the
 * host. onCreate reads a SplaySession parcelable from the arguments. onCreateView inflates the
 * layout, reads the user name argument and fills the labels. The finish button broadcasts that
 * session locally, greets the user and closes the activity with RESULT_OK. The mobile and email
 * labels always show the not-set text, and the close button is hidden.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

class RegisterSuccessFragment : BaseFragment(), View.OnClickListener {
    private var tvUsername: TextView? = null
    private var tvMobile: TextView? = null
    private var tvEmail: TextView? = null
    private var btnFinish: Button? = null
    private var btnClose: ImageButton? = null
    private var user: SplaySession? = null
    private var args: Bundle? = null
    private var username: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without arguments; the session read here is the one
        // the finish button later broadcasts and greets.
        user = arguments!!.getParcelable("com.valraren.gamesdk.user")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_register_success, container, false)
        // Must run before the labels are set below because it fills username; if the user name key
        // is absent, the label is set to null.
        processArguments()
        tvUsername = mParent!!.findViewById(R.id.tv_username)
        tvMobile = mParent!!.findViewById(R.id.tv_mobile)
        tvEmail = mParent!!.findViewById(R.id.tv_email)
        tvUsername!!.text = username
        tvMobile!!.text = getText(R.string.field_not_set)
        tvEmail!!.text = getText(R.string.field_not_set)
        btnFinish = mParent!!.findViewById(R.id.btn_finish)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        // Hidden, though it still gets the click listener below.
        btnClose!!.visibility = View.INVISIBLE
        btnFinish!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "register_success")
    }

    override fun initActions() {
        setTitle(getString(R.string.register_account))
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user_name")) {
                username = args!!.getString("com.valraren.gamesdk.user_name")
            }
        }
    }

    override fun onClick(v: View) {
        // Ignores taps within 1000 ms of the last accepted one; for example, a tap at 5400 ms
        // after one accepted at 5000 ms is dropped. The timestamp moves only for accepted taps.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        when (v.id) {
            R.id.btn_finish -> {
                // The session goes out as a local broadcast with action com.splay.login.success,
                // under the same key it was read from, so receivers in this process get it before
                // the activity finishes.
                val loginResultIntent = Intent("com.splay.login.success")
                val loginResultData = Bundle()
                loginResultData.putParcelable("com.valraren.gamesdk.user", user)
                loginResultIntent.putExtras(loginResultData)
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(loginResultIntent)
                // user must be non-null here or this throws.
                Utils.showWelcomeMessage(mContext, user!!.userName)
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_back -> fragmentManager!!.popBackStack()
        }
    }
}
