/*
 * Shows a two-tab screen whose tabs swap LoginFragment or RegisterAccountFragment into container_1
 * through the child fragment manager. Each child is found again by a fixed tag before a new one is
 * built. The tab listener records the chosen position in currentTab, and onActivityCreated reads
 * it to select that tab again. onCreateView must run first, because it sets tabLayout, which the
 * later callbacks dereference.
 */
package com.valraren.gamesdk.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import com.valraren.gamesdk.fragmentsimport.BaseFragment
import com.valraren.gamesdk.fragmentsimport.LoginFragment
import com.valraren.gamesdk.fragmentsimport.RegisterAccountFragment
import com.valraren.splay.R

class AuthenFragment : BaseFragment() {
    // Counts view creations; the first tab is selected only the first time
    var viewsCreated = 0
    /**
     * Holds the last selected or reselected tab position, 0 for login and 1 for signup; it is not
     * written to the saved-state bundle.
     */
    var currentTab = 0
    /**
     * Stays null until onCreateView has run.
     */
    var tabLayout: TabLayout? = null

    override fun initVariables() {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_authen, container, false)
        tabLayout = mParent!!.findViewById(R.id.tabs)

        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString( R.string.title_login)))
        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString( R.string.title_signup)))
        val fragmentManager = childFragmentManager
        // The first tab added to an empty TabLayout is already selected before this listener
        // exists, so the select() call below reaches onTabReselected, not onTabSelected; that is
        // why both callbacks do the same swap.
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentTab = tab.position
                when (currentTab) {
                    0 -> {
                        val trans = fragmentManager.beginTransaction()
                        var fragment =
                            fragmentManager.findFragmentByTag("LoginFragment")
                        if (fragment == null) fragment =
                            LoginFragment()
                        // If the tagged fragment is already attached, this returns from the whole
                        // callback, and the transaction begun above is never committed.
                        if (fragment.isAdded) {
                            return
                        }
                        // replace removes whatever container_1 holds and adds this fragment under
                        // its tag, so a later lookup can find it.
                        trans.replace(R.id.container_1, fragment, "LoginFragment")
                        trans.commit()
                    }
                    1 -> {
                        val trans = fragmentManager.beginTransaction()
                        var fragment =
                            fragmentManager.findFragmentByTag("RegisterFragment")
                        if (fragment == null) fragment = RegisterAccountFragment()
                        if (fragment.isAdded) {
                            return
                        }
                        trans.replace(R.id.container_1, fragment, "RegisterFragment")
                        trans.commit()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                currentTab = tab.position
                when (currentTab) {
                    0 -> {
                        val trans = fragmentManager.beginTransaction()
                        var fragment =
                            fragmentManager.findFragmentByTag("LoginFragment")
                        if (fragment == null) fragment =
                            LoginFragment()
                        if (fragment.isAdded) {
                            return
                        }
                        trans.replace(R.id.container_1, fragment, "LoginFragment")
                        trans.commit()
                    }
                    1 -> {
                        val trans = fragmentManager.beginTransaction()
                        var fragment =
                            fragmentManager.findFragmentByTag("RegisterFragment")
                        if (fragment == null) fragment = RegisterAccountFragment()
                        if (fragment.isAdded) {
                            return
                        }
                        trans.replace(R.id.container_1, fragment, "RegisterFragment")
                        trans.commit()
                    }
                }
            }
        })
        // Because viewsCreated lives on the instance, a second view creation skips this and leaves
        // restoring the tab to onActivityCreated. For example, if currentTab is 1, tab 1 is selected
        // there and the signup fragment is shown.
        if (viewsCreated == 0) {
            val tab = tabLayout!!.getTabAt(0)
            tab!!.select()
            viewsCreated++
        }

        return mParent
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs after onCreateView, so tabLayout is set; currentTab is 0 unless a tab callback changed
     * it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val tab = tabLayout!!.getTabAt(currentTab)
        tab!!.select()
    }

    override fun initActions() {
    }
}
