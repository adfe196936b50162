/*
 * Shows a bundled HTML page, either terms of service or privacy policy, in a WebView chosen by the
 * link argument. onCreateView reads that argument, builds an asset path from the type and the
 * language string resource, and loads it. initActions sets the matching title, and the back button
 * pops the fragment back stack.
 */
package com.valraren.gamesdk.fragmentsimport

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton

import com.valraren.splay.R

class WebFragment : BaseFragment() {
    /**
     * Empty unless the link argument is present; any value other than tos or privacy shows the
     * privacy page and leaves the title unchanged.
     */
    private var type = ""
    override fun initVariables() {

    }

    override fun initActions() {
        if (TextUtils.equals("tos", type)) {
            setTitle(getString(R.string.lbl_title_tos))
        } else if (TextUtils.equals("privacy", type)) {
            setTitle(getString(R.string.lbl_pivacy_policy))
        }
    }

    private fun processArguments() {
        if (arguments != null) {
            val args = arguments
            if (args!!.containsKey("link")) {
                // Throws if the key is present but maps to null.
                type = args.getString("link")!!
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_web, container, false)
        val btnBack = view.findViewById<ImageButton>(R.id.btn_close)
        // Must run before the URL choice below so that type is already set.
        processArguments()
        btnBack.setOnClickListener { fragmentManager!!.popBackStack() }
        val webView = view.findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        var url = String.format("file:///android_asset/privacy_%s.html", getString(R.string.language))
        if (TextUtils.equals("tos", type)) {
            url = String.format("file:///android_asset/tos_%s.html", getString(R.string.language))
        } else if (TextUtils.equals("privacy", type)) {
            url = String.format("file:///android_asset/privacy_%s.html", getString(R.string.language))
        }
        webView.loadUrl(url)
        return view
    }
}
