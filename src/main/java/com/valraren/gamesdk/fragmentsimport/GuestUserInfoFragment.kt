/*
 * Shows a read-only summary of a guest account: the user id and user name from the arguments, with
 * mobile and email always shown as not set. The finish button swaps this screen for
 * RegisterGuestAccountFragment in the same container, and the close button ends the hosting
 * activity with RESULT_OK.
 */
package com.valraren.gamesdk.fragmentsimport

import android.os.Bundle
import android.view.View

class GuestUserInfoFragment : BaseFragment(), View.OnClickListener {

    private var args: Bundle? = null
    private var username: String? = null
    private var userid: String? = null
    private var tvUserId: android.widget.TextView? = null
    private var tvUsername: android.widget.TextView? = null
    private var tvMobile: android.widget.TextView? = null
    private var tvEmail: android.widget.TextView? = null
    private var btnClose: android.widget.ImageButton? = null
    private var btnFinish: android.widget.Button? = null

    public override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View? {
        mParent = inflater.inflate(com.valraren.splay.R.layout.fragment_guest_login_info, container, false)
        // The arguments are read before the text views are filled, because userid and username are
        // set only here; a missing key leaves them null and the view shows empty text.
        processArguments()
        tvUserId = mParent!!.findViewById(com.valraren.splay.R.id.tv_user_id)
        tvUsername = mParent!!.findViewById(com.valraren.splay.R.id.tv_username)
        tvMobile = mParent!!.findViewById(com.valraren.splay.R.id.tv_mobile)
        tvEmail = mParent!!.findViewById(com.valraren.splay.R.id.tv_email)
        tvUserId!!.text = userid
        tvUsername!!.text = username
        // The guest has no mobile or email on this screen, so both fields always show the not-set
        // string.
        tvMobile!!.text = getText(com.valraren.splay.R.string.field_not_set)
        tvEmail!!.text = getText(com.valraren.splay.R.string.field_not_set)
        btnFinish = mParent!!.findViewById(com.valraren.splay.R.id.btn_finish)
        btnClose = mParent!!.findViewById(com.valraren.splay.R.id.btn_close)
        btnFinish!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        return mParent
    }

    protected override fun initVariables() {
        com.valraren.gamesdk.helper.AnalyticsHelper.sendScreenView(mContext as android.app.Activity?, "guest_account_info")
    }

    protected override fun initActions() {
        setTitle(getString(com.valraren.splay.R.string.lbl_account_info))
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user_name")) {
                username = args!!.getString("com.valraren.gamesdk.user_name")
            }
            if (args!!.containsKey("com.valraren.gamesdk.user_id")) {
                userid = args!!.getString("com.valraren.gamesdk.user_id")
            }
        }
    }

    override fun onClick(view: android.view.View) {
        when (view.id) {
            // The same one-second debounce applies here: a second tap within 1000 ms of the last
            // accepted one returns early.
            com.valraren.splay.R.id.btn_finish ->
                if (android.os.SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                } else {
                    mLastClickTime = android.os.SystemClock.elapsedRealtime()
                    // replace() is used without addToBackStack, so pressing back does not return
                    // to this info screen.
                    activity!!.supportFragmentManager.beginTransaction().replace(com.valraren.splay.R.id.container, com.valraren.gamesdk.fragmentsimport.RegisterGuestAccountFragment())
                        .commit()
                }
            com.valraren.splay.R.id.btn_close -> {
                // Closing returns RESULT_OK to the caller, whether or not the guest went on to
                // register.
                activity!!.setResult(android.app.Activity.RESULT_OK)
                activity!!.finish()
            }
        }
    }

}
