/*
 * Shows a read-only summary of a guest account: the user id and user name from the arguments, with
 * mobile and email always shown as not set. The finish button swaps this screen for
 * RegisterGuestAccountFragment in the same container, and the close button ends the hosting
 * activity with RESULT_OK.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class GuestUserInfoFragment : BaseFragment(), View.OnClickListener {

    private var args: Bundle? = null
    private var username: String? = null
    private var userId: String? = null
    private var tvUserId: TextView? = null
    private var tvUsername: TextView? = null
    private var tvMobile: TextView? = null
    private var tvEmail: TextView? = null
    private var btnClose: ImageButton? = null
    private var btnFinish: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_guest_login_info, container, false)
        // The arguments are read before the text views are filled, because userId and username are
        // set only here; a missing key leaves them null and the view shows empty text.
        processArguments()
        tvUserId = mParent!!.findViewById(R.id.tv_user_id)
        tvUsername = mParent!!.findViewById(R.id.tv_username)
        tvMobile = mParent!!.findViewById(R.id.tv_mobile)
        tvEmail = mParent!!.findViewById(R.id.tv_email)
        tvUserId!!.text = userId
        tvUsername!!.text = username
        // The guest has no mobile or email on this screen, so both fields always show the not-set
        // string.
        tvMobile!!.text = getText(R.string.field_not_set)
        tvEmail!!.text = getText(R.string.field_not_set)
        btnFinish = mParent!!.findViewById(R.id.btn_finish)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        btnFinish!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "guest_account_info")
    }

    override fun initActions() {
        setTitle(getString(R.string.lbl_account_info))
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user_name")) {
                username = args!!.getString("com.valraren.gamesdk.user_name")
            }
            if (args!!.containsKey("com.valraren.gamesdk.user_id")) {
                userId = args!!.getString("com.valraren.gamesdk.user_id")
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // The same one-second debounce applies here: a second tap within 1000 ms of the last
            // accepted one returns early.
            R.id.btn_finish ->
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                } else {
                    mLastClickTime = SystemClock.elapsedRealtime()
                    // replace() is used without addToBackStack, so pressing back does not return
                    // to this info screen.
                    activity!!.supportFragmentManager.beginTransaction().replace(R.id.container, RegisterGuestAccountFragment())
                        .commit()
                }
            R.id.btn_close -> {
                // Closing returns RESULT_OK to the caller, whether or not the guest went on to
                // register.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
        }
    }

}
