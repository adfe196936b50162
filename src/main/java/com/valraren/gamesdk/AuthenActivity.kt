/*
 * Hosts the SDK's sign-in, guest-profile and purchase screens in one container, choosing which
 * fragment to show from the extras of the intent that opened it. onCreate and onNewIntent apply
 * the same routing, so a new intent sent to a running instance swaps the visible fragment instead
 * of stacking another activity. Each route first looks its fragment up by tag and only creates one
 * if none exists. onActivityResult relies on those same tags to pass results into the login or
 * purchase screen.
 */
package com.valraren.gamesdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.valraren.gamesdk.fragments.AuthenFragment
import com.valraren.gamesdk.fragmentsimport.GuestUserInfoFragment
import com.valraren.gamesdk.fragmentsimport.InApp1PurchaseFragment
import com.valraren.gamesdk.fragmentsimport.LoginFragment
import com.valraren.gamesdk.fragmentsimport.RegisterGuestAccountFragment
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R

class AuthenActivity : AppCompatActivity() {

    private val TAG = AuthenActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_authen)
        // Keeps the keyboard hidden when the screen opens and resizes the layout when it does
        // appear, so the input fields in the container stay visible above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Any exception during routing is only printed, and the container then gets no fragment.
        try {
            // Branches are tested in order: the profile-update flag wins over the guest-profile
            // flag, and both win over fragment_name. A flag that is present but false falls
            // through to the next test.
            var bundle = intent.extras
            // With no extras there is nothing to route on, so an empty bundle takes the default
            // route to the login screen.
            if (bundle == null) {
                bundle = Bundle()
            }

            //check login guest user
            //case: goto this view to update profile info.
            if (bundle.containsKey(Constants.SPLAY_PROFILE_UPDATE) && bundle.getBoolean(Constants.SPLAY_PROFILE_UPDATE)) {
                val fragmentManager = supportFragmentManager
                val tr = fragmentManager.beginTransaction()
                // Reusing an instance already registered under this tag avoids a second copy. The
                // tag string must match the one passed to replace below, or later lookups never
                // find it.
                var fragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment")
                if (fragment == null) {
                    fragment = RegisterGuestAccountFragment()
                }
                // The whole extras bundle becomes the fragment's arguments, so the fragment reads
                // the same keys the activity routed on.
                fragment.arguments = bundle
                tr.replace(R.id.container, fragment, "RegisterGuestAccountFragment").commit()
            } else if (bundle.containsKey(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE) && bundle.getBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)) {
                val fragmentManager = supportFragmentManager
                val tr = fragmentManager.beginTransaction()
                var fragment = fragmentManager.findFragmentByTag("GuestUserInfoFragment")
                if (fragment == null) {
                    fragment = GuestUserInfoFragment()
                }
                fragment.arguments = bundle
                tr.replace(R.id.container, fragment, "GuestUserInfoFragment").commit()
            } else if (bundle.containsKey("fragment_name") && TextUtils.equals(bundle.getString("fragment_name"), "frag_payment")) {
                // TextUtils.equals accepts a null string, so a fragment_name key holding null just
                // falls through to the next branch.
                val fragmentManager = supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                var fragment = fragmentManager.findFragmentByTag("InApp1PurchaseFragment")
                if (fragment == null) {
                    fragment = InApp1PurchaseFragment()
                }
                fragment.arguments = bundle
                transaction.replace(R.id.container, fragment, "InApp1PurchaseFragment").commit()
            } else if (bundle.containsKey("fragment_name") && TextUtils.equals(bundle.getString("fragment_name"), "frag_guest_register")) {
                // frag_guest_register opens the same fragment under the same tag as the
                // profile-update flag; only the triggering extra differs.
                val fragmentManager = supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                var fragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment")
                if (fragment == null) {
                    fragment = RegisterGuestAccountFragment()
                }
                fragment.arguments = bundle
                transaction.replace(R.id.container, fragment, "RegisterGuestAccountFragment").commit()
            } else {
                // This is the default route. AuthenFragment is stored under the tag LoginFragment,
                // and unlike the other routes it gets no arguments.
                val fragmentManager = supportFragmentManager
                val tr = fragmentManager.beginTransaction()
                var fragment = fragmentManager.findFragmentByTag("LoginFragment")
                if (fragment == null) {
                    fragment = AuthenFragment()
                }
                // onActivityResult finds this AuthenFragment in the container and then looks for a
                // LoginFragment-tagged child inside it. The two share a tag string but live in
                // different fragment managers.
                tr.replace(R.id.container, fragment, "LoginFragment").commit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return the new extras instead of
        // those from the first launch.
        setIntent(intent)
        try {
            // From here the routing matches onCreate, so a change to one block has to be mirrored
            // in the other; only missing extras differ.
            val bundle = getIntent().extras
            if (bundle == null) {
                // Unlike onCreate, missing extras end in the catch: the fragment already on screen
                // simply stays.
                throw NullPointerException()
            }

            //check login guest user
            //case: goto this view to update profile info.
            if (bundle.containsKey(Constants.SPLAY_PROFILE_UPDATE) && bundle.getBoolean(Constants.SPLAY_PROFILE_UPDATE)) {
                val fragmentManager = supportFragmentManager
                val tr = fragmentManager.beginTransaction()
                var fragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment")
                if (fragment == null) {
                    fragment = RegisterGuestAccountFragment()
                }
                fragment.arguments = bundle
                tr.replace(R.id.container, fragment, "RegisterGuestAccountFragment").commit()
            } else if (bundle.containsKey(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE) && bundle.getBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)) {
                val fragmentManager = supportFragmentManager
                val tr = fragmentManager.beginTransaction()
                var fragment = fragmentManager.findFragmentByTag("GuestUserInfoFragment")
                if (fragment == null) {
                    fragment = GuestUserInfoFragment()
                }
                fragment.arguments = bundle
                tr.replace(R.id.container, fragment, "GuestUserInfoFragment").commit()
            } else if (bundle.containsKey("fragment_name") && (TextUtils.equals(bundle.getString("fragment_name"), "frag_payment"))) {
                val fragmentManager = supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                var fragment = fragmentManager.findFragmentByTag("InApp1PurchaseFragment")
                if (fragment == null) {
                    fragment = InApp1PurchaseFragment()
                }
                fragment.arguments = bundle
                transaction.replace(R.id.container, fragment, "InApp1PurchaseFragment").commit()
            } else if (bundle.containsKey("fragment_name") && TextUtils.equals(bundle.getString("fragment_name"), "frag_guest_register")) {
                val fragmentManager = supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                var fragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment")
                if (fragment == null) {
                    fragment = RegisterGuestAccountFragment()
                }
                fragment.arguments = bundle
                transaction.replace(R.id.container, fragment, "RegisterGuestAccountFragment").commit()
            } else {
                val fragmentManager = supportFragmentManager
                val tr = fragmentManager.beginTransaction()
                var fragment = fragmentManager.findFragmentByTag("LoginFragment")
                if (fragment == null) {
                    fragment = AuthenFragment()
                }
                tr.replace(R.id.container, fragment, "LoginFragment").commit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val fm = supportFragmentManager
        // Only the fragment currently in the container can receive results; a screen that was
        // replaced no longer gets them.
        val activeFragment = fm.findFragmentById(R.id.container)
        if (activeFragment is AuthenFragment) {
            // The login screen is a child of AuthenFragment, so the result has to be handed down
            // explicitly through the child fragment manager.
            val currentFragment = activeFragment.childFragmentManager.findFragmentByTag("LoginFragment")
            if (currentFragment is LoginFragment)
                currentFragment.onActivityResult(requestCode, resultCode, data)
        }

        // Results reach the purchase fragment through this method only when the request code is
        // 10001.
        if (requestCode == Constants.RC_REQUEST_IAP && activeFragment is InApp1PurchaseFragment) {
            activeFragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The base context is fixed before onCreate, so every inflation in this activity uses the
     * context that LocaleManager.setLocale returns for base.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }
}
