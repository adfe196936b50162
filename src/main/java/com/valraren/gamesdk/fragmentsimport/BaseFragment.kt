/*
 * Abstract base fragment that sets up shared helpers for its subclasses. It also offers a reused
 * progress dialog, a factory for Volley error listeners and a language switch that restarts the
 * authentication screen. The context is taken from the host activity at attach time. onCreate then
 * builds the analytics, logging, preference and network helpers before calling initVariables, and
 * onActivityCreated later calls initActions. Network requests tagged with the subclass's simple
 * name are cancelled on detach.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

abstract class BaseFragment : Fragment() {

    protected lateinit var mContext: Context
    protected var dialog: ProgressDialog? = null
    protected var dialogView: View? = null
    protected var tvTitle: TextView? = null
    protected var mParent: View? = null
    protected var loginMethodList: ArrayList<String>? = null
    protected abstract fun initActions()
    protected abstract fun initVariables()
    protected lateinit var nwHelper: SplayNetworkHelper
    protected var mLastClickTime: Long = 0
    /**
     * Each subclass gets its own simple class name here, used both for log lines and as the tag
     * whose requests onDetach cancels.
     */
    protected val TAG: String = javaClass.simpleName
    protected var logger: SplayLogHelper? = null
    protected var preferenceHelper: SplayPrefHelper? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        retainInstance = true

        // Runs after onCreate, so subclasses can rely on initVariables and the helpers being ready
        // inside initActions.
        initActions()
    }

    override fun onAttach(context: Context) {
        // Must be set before onCreate, which passes mContext to every helper; it is the host
        // activity, so the later casts to Activity hold.
        mContext = activity!!
        super.onAttach(context)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsHelper.prepareAnalytics(mContext)
        logger = SplayLogHelper(mContext)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        initVariables()
    }

    protected fun setTitle(title: String?) {
        if (tvTitle != null) {
            // Title text is parsed as HTML and underlined; nothing happens when the layout has no
            // view with id title, because tvTitle then stays null.
            tvTitle!!.text = Html.fromHtml(title)
            tvTitle!!.paintFlags = tvTitle!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Looked up for every subclass layout, so setTitle works for any layout that contains
        // R.id.title.
        tvTitle = view.findViewById(R.id.title)
        super.onViewCreated(view, savedInstanceState)
        mContext = activity!!
    }

    override fun onDetach() {
        nwHelper.cancelRequests(TAG)
        // The dialog belongs to this host activity; a retained fragment re-attached after a
        // rotation builds a new one.
        dialog = null
        super.onDetach()
    }

    fun showLoading(message: String?, cancelable: Boolean) {
        // The dialog and its inflated layout are built once per host activity and reused, so later
        // calls only update the message and cancelability and show it again.
        if (dialog == null) {
            dialog = ProgressDialog(mContext)
            val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            dialogView = inflater.inflate(R.layout.progress_dialog_with_bg, null)
            val window = dialog!!.window
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog!!.setCancelable(cancelable)

        if (!(mContext as Activity).isFinishing) {
            dialog!!.show()
            val messageView = dialogView!!.findViewById<TextView>(R.id.progress_dialog_msg)
            var msg = message
            // A null or empty message falls back to the loading string resource.
            if (TextUtils.isEmpty(msg)) {
                msg = mContext.getString(R.string.loading)
            }
            messageView.text = msg
            dialog!!.setContentView(dialogView!!)
        }
    }


    fun hideLoading() {
        // Skipped while the activity is finishing, and a dialog that was never created or isn't
        // showing is left alone.
        if (mContext is Activity && !(mContext as Activity).isFinishing)
            dialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
    }

    override fun onDestroy() {
        dialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        super.onDestroy()
    }

    /**
     * The returned listener hides the dialog and toasts message when it is non-empty. It then
     * sends a connection_error analytics event under apiTag. The event label is the standardized
     * error message only when the error has both a cause and a message; otherwise it is the
     * literal connection_error. A null apiTag is sent as the text "null".
     */
    protected fun onError(apiTag: String?, message: String?): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                Log.i(TAG, "onError")
                hideLoading()
                if (!TextUtils.isEmpty(message)) Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                if (error != null && error.cause != null && !TextUtils.isEmpty(error.message)) {
                    AnalyticsHelper.sendEvent(apiTag.toString(), "connection_error", Utils.standardizeLog(error.message).toString())
                } else {
                    AnalyticsHelper.sendEvent(apiTag.toString(), "connection_error", "connection_error")
                }
            }
        }
    }

    fun updateViews(languageCode: String?, loginMethods: ArrayList<String>?) {
        Log.e("updateViews", "updateViews")
        // The new locale is saved before the activity is finished and AuthenActivity restarted, so
        // the restarted screen picks up the chosen language along with the passed login methods.
        LocaleManager.setNewLocale(mContext, languageCode.toString())
        (mContext as Activity).finish()
        Log.i(TAG, "Start activity")
        val intent = Intent(mContext, AuthenActivity::class.java)
        val bundle = Bundle()
        bundle.putStringArrayList("com.valraren.gamesdk.login.methods", loginMethods)
        intent.putExtras(bundle)
        (mContext as Activity).startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
    }

    /**
     * Getter and setter lock on the same fragment instance, so reads and writes of loginMethodList
     * from different threads are serialized.
     */
    @Synchronized
    fun getLoginMethod(): ArrayList<String>? {
        return this.loginMethodList
    }

    @Synchronized
    fun setLoginMethod(loginMethods: ArrayList<String>?) {
        this.loginMethodList = loginMethods
    }

}
