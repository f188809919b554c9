/*
 * RecyclerView adapter that shows one daily weather card per model in a fixed array. Each
 * ViewHolder inflates a card and caches its three text views. A tap anywhere on the card is passed
 * to the shared listener with the holder's current position.
 */
package com.prisaren.greentowork.ui.fragments

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prisaren.greentowork.R

class WeatherOverviewAdapter(private val items: Array<WeatherOverviewModel>, private val onItemClickListener: OnItemClickListener) :
        RecyclerView.Adapter<WeatherOverviewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // With attachToRoot false the parent supplies layout params, and RecyclerView attaches the
        // view itself.
        return ViewHolder(LayoutInflater.from(parent?.context)?.inflate(R.layout.weather_daily_overview_card, parent, false), onItemClickListener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }



    override fun getItemCount() = items.size

    class ViewHolder(val view: View?, private val onItemClickListener: OnItemClickListener) : RecyclerView.ViewHolder(view), View.OnClickListener {

        init {
            view?.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // adapterPosition is the item's current place, and is NO_POSITION (-1) while the
            // holder has no bound position; such a tap is ignored.
            if (adapterPosition != RecyclerView.NO_POSITION)
                onItemClickListener.itemClicked(adapterPosition)
        }

        /**
         * These views are looked up once, at construction. If the view or id is missing, the
         * lookup gives null and bind skips that field.
         */
        private val dayTextView = view?.findViewById<TextView>(R.id.weatherOverviewDayTextView)
        private val precipitationToWorkTextView = view?.findViewById<TextView>(R.id.weatherOverviewPrecipitationToWorkTextView)
        private val precipitationFromWorkTextView = view?.findViewById<TextView>(R.id.weatherOverviewPrecipitationFromWorkTextView)

        fun bind(weatherOverviewModel: WeatherOverviewModel)
        {
            dayTextView?.text = weatherOverviewModel.day
            // The raw value gets a percent sign, so 40 shows as "40%".
            val precipitationToWork = weatherOverviewModel.precipitationToWork.toString() + "%"
            val precipitationFromWork = weatherOverviewModel.precipitationFromWork.toString() + "%"
            precipitationToWorkTextView?.text=precipitationToWork
            precipitationFromWorkTextView?.text=precipitationFromWork
        }
    }

}
