/*
 * Hosts the home screen: a pager holding two fragments, switched only by the bottom navigation
 * bar, plus an app bar menu that opens settings. Tab selection maps each navigation item id to a
 * fixed pager position, and the adapter maps that position back to a fragment. The ids, positions
 * and adapter must therefore stay in step.
 */
package com.prisaren.greentowork.ui.activities

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import com.prisaren.greentowork.R
import com.prisaren.greentowork.ui.custom.ViewPagerNoSwipe
import com.prisaren.greentowork.ui.fragments.FragmentSingleTrip
import com.prisaren.greentowork.ui.fragments.FragmentWeatherOverview
import org.jetbrains.anko.startActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setupViewPager()

        // The listener's return value decides whether the tapped item is shown as selected.
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener { item ->
            showOrHideFragment(item.itemId)
        }
    }

    private fun setupViewPager() {
        val viewPager = findViewById<ViewPagerNoSwipe>(R.id.bottom_navigation_content)
        val fragmentManager = supportFragmentManager

        viewPager.adapter = HomeFragments(fragmentManager)
    }

    private fun showOrHideFragment(tabId: Int): Boolean {
        // Unknown ids yield false, which leaves the current page and selection as they were.
        return when (tabId) {
            R.id.navigation_overview -> {
                findViewById<ViewPagerNoSwipe>(R.id.bottom_navigation_content)
                        .setCurrentItem(0, false)

                true
            }
            R.id.navigation_single_trip -> {
                findViewById<ViewPagerNoSwipe>(R.id.bottom_navigation_content)
                        .setCurrentItem(1, false)

                true
            }
            else -> false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_main_app_bar_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item gives a null id, which falls through to the superclass.
        return when (item?.itemId) {
            R.id.action_settings -> {
                openSettingsActivity()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openSettingsActivity() {
        startActivity<SettingsActivity>()
    }

    /**
     * FragmentStatePagerAdapter calls getItem only when a page needs a new fragment, so each call
     * builds a fresh instance.
     */
    private class HomeFragments(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment {
            // Position 0 is the overview. Every other position is the single trip page, and given
            // getCount that is in practice only position 1.
            when (position) {
                0 -> {
                    return FragmentWeatherOverview()
                }
                else -> {
                    return FragmentSingleTrip()
                }
            }
        }

        // Total number of tabs
        override fun getCount(): Int {
            return 2
        }
    }
}
