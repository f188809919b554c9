/*
 * Binds a fixed list of hourly forecasts to a RecyclerView, one row per hour, showing the hour,
 * the chance of rain as a percentage and a weather icon. The list is taken once in the
 * constructor, and the item count follows its size. RecyclerView creates holders by inflating the
 * row layout and then binds each one by position. The icon comes from the first condition test
 * that matches in bind.
 */
package com.prisaren.greentowork.ui.activities

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.prisaren.greentowork.R
import com.prisaren.greentowork.models.HourlyData

class WeatherDetailsHourlyAdapter(val hourlyData: List<HourlyData>)
    : RecyclerView.Adapter<WeatherDetailsHourlyAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val inflate = inflater?.inflate(R.layout.weather_details_hourly_row, parent, false)
        return ViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(hourlyData[position])
    }

    override fun getItemCount(): Int {
        return hourlyData.size
    }

    /**
     * The holder looks up each view once and keeps the reference, so bind can reuse them without
     * repeated lookups. The references are nullable, and every write to them is guarded with a
     * safe call.
     */
    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        val hourlyPrecipitationChance: TextView? = itemView?.findViewById<TextView>(R.id.hourlyPrecipitationChance)
        val hourlyCurrentHour: TextView? = itemView?.findViewById<TextView>(R.id.hourlyCurrentHour)
        val hourlyWeatherIcon: ImageView? = itemView?.findViewById<ImageView>(R.id.hourlyWeatherIcon)

        fun bind(hourlyData: HourlyData) {
            hourlyPrecipitationChance.let {
                // The string is resolved through the view's own context, because the holder keeps
                // no reference to the activity.
                it?.text = it?.context?.getString(R.string.rain_chance_percent_string, hourlyData.chanceOfRain)
            }
            hourlyCurrentHour?.text = hourlyData.hour.toString()
            // Rain wins over snow and sleet, as does a high chance of rain
            when {
                // The first true branch wins. "Partly Cloudy" with an 80 percent chance of rain
                // gets the cloudy icon, because the Cloudy test comes before the rain test.
                // "Clear" must match exactly, while the other tests are substring checks. A chance
                // of exactly 50 does not trigger the showers icon.
                hourlyData.condition == "Clear" -> hourlyWeatherIcon?.setImageResource(R.drawable.weather_clear)
                hourlyData.condition.contains("Sunny") -> hourlyWeatherIcon?.setImageResource(R.drawable.weather_clear)
                hourlyData.condition.contains("Cloudy") -> hourlyWeatherIcon?.setImageResource(R.drawable.weather_cloudy)
                hourlyData.condition.contains("Rain") || hourlyData.chanceOfRain > 50 ->
                    hourlyWeatherIcon?.setImageResource(R.drawable.weather_showers_night)
                // This branch is reached only when the condition matches none of Clear, Sunny,
                // Cloudy or Rain and the chance of rain is 50 or less.
                hourlyData.condition.contains("Snow") -> hourlyWeatherIcon?.setImageResource(R.drawable.weather_snow)
                hourlyData.condition.contains("Sleet") -> hourlyWeatherIcon?.setImageResource(R.drawable.weather_sleet)
                else -> hourlyWeatherIcon?.setImageResource(R.drawable.weather_clouds)
            }
        }
    }
}
