/*
 * Shows a screen about missing account info whose close button returns RESULT_OK to the launcher
 * and ends the hosting activity. onCreateView inflates the layout into mParent and hides the logo
 * and lower divider, and initVariables reports a screen view to analytics.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class MissingInfoAccountFragment : BaseFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_missing_info_account, container, false)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        // INVISIBLE rather than GONE keeps their space in the layout.
        mParent!!.findViewById<ImageView>(R.id.logo).visibility = View.INVISIBLE
        mParent!!.findViewById<View>(R.id.view_divider_below).visibility = View.INVISIBLE
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The result is set before finish() so the caller receives RESULT_OK when this
                // activity closes.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
        })
        return mParent
    }

    override fun initVariables() {
        // The cast needs mContext to be an Activity at this point.
        AnalyticsHelper.sendScreenView(mContext as Activity, "missing_info_account")
    }

    protected override fun initActions() {}
}
