/*
 * Shows one day's weather details, taken from the launching intent: a horizontal hourly list, the
 * day's lowest and highest temperature, its highest chance of rain, and the rain chance for the
 * trips to and from work. onCreate sets the content view first, because every helper looks up its
 * views with findViewById. A WeatherDetails extra feeds both the hourly list and the summary, and
 * a WeatherOverviewModel extra supplies the two trip percentages.
 */
package com.prisaren.greentowork.ui.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView

import com.prisaren.greentowork.R
import com.prisaren.greentowork.ui.fragments.WeatherOverviewModel
import com.squareup.phrase.Phrase

class WeatherDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weather_details)
        setUpActionBar()
        // getHourlyList reads the WeatherDetails extra and fills the hourly list as a side effect.
        // The same object then feeds the summary views.
        showTemperatureAndCondition(getHourlyList())
        showPrecipitationToAndFromWork()
    }

    private fun showPrecipitationToAndFromWork() {
        // The intent must carry this extra, because the cast to a non-null type throws if
        // getParcelableExtra finds nothing under the key.
        val model = intent.getParcelableExtra(WeatherOverviewModel.INTENT_KEY) as WeatherOverviewModel

        // If the flag is missing, it defaults to false, which selects the to-work and from-work
        // wording.
        val singleTripMode = intent.getBooleanExtra(WeatherDetails.SINGLE_TRIP_MODE, false)

        val toWorkDescription = when {
            singleTripMode -> R.string.weather_details_precipitation_to_single_trip_description
            else -> R.string.weather_details_precipitation_to_work_description
        }

        val fromWorkDescription = when {
            singleTripMode -> R.string.weather_details_precipitation_from_single_trip_description
            else -> R.string.weather_details_precipitation_from_work_description
        }

        val percentageToWork = model.precipitationToWork
        val chanceToWork = getChanceInWords(percentageToWork)
        val description = findViewById<TextView>(R.id.weatherDescriptionToWork)
        // Phrase fills the named percentage and chance placeholders in the chosen string resource.
        // For example, 40 puts percentage 40 and chance "medium" into the text.
        description.text = Phrase.from(resources, toWorkDescription)
                .put("percentage", percentageToWork)
                .put("chance", chanceToWork)
                .format()

        val percentageFromWork = model.precipitationFromWork
        val chanceFromWork = getChanceInWords(percentageFromWork)
        val secondDescription = findViewById<TextView>(R.id.weatherDescriptionFromWork)
        secondDescription.text = Phrase.from(resources, fromWorkDescription)
                .put("percentage", percentageFromWork)
                .put("chance", chanceFromWork)
                .format()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation only finishes this activity, which returns to whichever screen started it.
        finish()
        return true
    }

    private fun setUpActionBar() {
        val supportActionBar = supportActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun getHourlyList(): WeatherDetails {
        val weatherDetails = intent.getParcelableExtra(WeatherDetails.INTENT_KEY) as WeatherDetails
        initHourlyList(weatherDetails)
        return weatherDetails
    }

    private fun showTemperatureAndCondition(weatherDetails: WeatherDetails) {
        // minByOrNull and maxByOrNull return null on an empty hourly list, so each value then falls back to 0.
        // For example, temperatures 12, 18 and 15 give a minimum of 12 and a maximum of 18.
        val minTemperature = weatherDetails.hourlyData.minByOrNull { it.temperature }?.temperature ?: 0
        val maxTemperature = weatherDetails.hourlyData.maxByOrNull { it.temperature }?.temperature ?: 0
        val maxChanceOfRain = weatherDetails.hourlyData.maxByOrNull { it.chanceOfRain }?.chanceOfRain ?: 0
        findViewById<AppCompatTextView>(R.id.weatherDetailsMinTemperature).text =
                getString(R.string.weatherDetailsTemperatureString, minTemperature)
        findViewById<AppCompatTextView>(R.id.weatherDetailsMaxTemperature).text =
                getString(R.string.weatherDetailsTemperatureString, maxTemperature)
        findViewById<AppCompatTextView>(R.id.weatherDetailsPrecipitationToday).text =
                getString(R.string.weatherDetailsHighestPrecipitationChance, maxChanceOfRain)
        findViewById<TextView>(R.id.weatherDetailsDate).text = weatherDetails.date
    }

    private fun initHourlyList(weatherDetails: WeatherDetails) {
        val hourlyAdapter = WeatherDetailsHourlyAdapter(weatherDetails.hourlyData)
        findViewById<RecyclerView>(R.id.weatherDetailsRecyclerView).adapter = hourlyAdapter
        // The layout is horizontal and not reversed, so the hours run left to right in list order.
        findViewById<RecyclerView>(R.id.weatherDetailsRecyclerView).layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false
        )
    }

    private fun getChanceInWords(value: Int): String {
        // The branches are tried in order, so 35, which both ranges contain, reads as "low".
        // Values from 36 to 59 read as "medium", and 60 or more reads as "high".
        return when (value) {
            in 0..35 -> "low"
            in 35..59 -> "medium"
            else -> "high"
        }
    }
}
