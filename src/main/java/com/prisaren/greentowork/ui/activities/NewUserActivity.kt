/*
 * Shows the first-run screen and waits for the floating button. A tap reloads the stored location
 * settings on a background pool, then either shows an alert or records that first setup is done
 * and closes the screen. The repository and preferences storage are taken from the application
 * object in onCreate, so they are assigned before any tap can run.
 */
package com.prisaren.greentowork.ui.activities

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import com.prisaren.greentowork.R
import com.prisaren.greentowork.storage.DataStorageContract
import com.prisaren.greentowork.storage.LocationSettingsDataRepository
import com.prisaren.greentowork.ui.AppClass
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.run
import org.jetbrains.anko.alert

@Suppress("UseExpressionBody")
class NewUserActivity : AppCompatActivity() {

    lateinit var locationSettingsDataRepository: LocationSettingsDataRepository
    lateinit var appClass: AppClass
    lateinit var sharedPreferences: DataStorageContract


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_user)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The cast throws ClassCastException if the application object is not an AppClass.
        appClass = applicationContext as AppClass
        sharedPreferences = appClass.sharedPreferencesStorage
        locationSettingsDataRepository = appClass.locationDataRepository

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener { view: View ->
            launch(UI) {
                // restoreState runs before userCityName is read, so the name comes from storage
                // rather than stale memory; run moves this off the UI thread and resumes on it
                // with the result.
                val cityName = run(CommonPool) {
                    locationSettingsDataRepository.restoreState()
                    locationSettingsDataRepository.userCityName
                }
                // the first setup can only be completed once a city name is stored
                if (cityName.isEmpty()) {
                    alert("Can not proceed without location!") {
                        positiveButton(android.R.string.ok) {}
                    }.show()
                    // Leaving early skips storing the flag, so the screen stays open and the
                    // button can be tapped again.
                    return@launch
                } else {
                    Snackbar.make(view, "Navigating to the app!", Snackbar.LENGTH_SHORT).show()
                    // The flag is stored before finish.
                    sharedPreferences.storeValue(AppClass.APP_FIRST_SETUP_RUN_KEY, true)
                    finish()
                }
            }
        }

    }

}
