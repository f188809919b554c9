/*
 * Shows the settings screen: FragmentSettings in its fullscreen form, whose own toolbar carries
 * the title, the up arrow and the refresh and logout actions. Up closes this screen.
 */
package com.prisaren.greentowork.ui.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.prisaren.greentowork.R
import com.prisaren.greentowork.ui.fragments.FragmentSettings

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.settings_container, FragmentSettings.newInstance(true))
                    .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
