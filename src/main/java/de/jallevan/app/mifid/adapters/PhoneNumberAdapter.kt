/*
 * Shows PhoneNumber entries in a RecyclerView, one phone_number_item row each. onBindViewHolder
 * passes the entry at a position to the holder's bind, which writes the title and number into two
 * labels looked up once when the holder is created.
 */
package de.jallevan.app.mifid.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.beans.PhoneNumber
import de.jallevan.app.mifid.classes.App

private const val TAG: String = "de.jallevan.PhoneNumberAdapter"

class PhoneNumberAdapter(val list: List<PhoneNumber>) : RecyclerView.Adapter<PhoneNumberAdapter.PhoneNumberViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhoneNumberViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return PhoneNumberViewHolder(inflater, parent)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: PhoneNumberViewHolder, position: Int) {
        holder.bind(list[position])
    }

    inner class PhoneNumberViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.phone_number_item, parent, false)) {

        /**
         * Nullable because findViewById returns null for an id missing from the layout; the safe
         * calls in bind then skip that label.
         */
        private var titleLable: TextView? = null
        private var numberLabel: TextView? = null

        init {
            titleLable = itemView.findViewById(R.id.titleLabel)
            numberLabel = itemView.findViewById(R.id.numberLabel)
        }

        fun bind(phone: PhoneNumber) {
            // An empty title falls back to the localized "unknown" string from the application
            // context.
            titleLable?.text = if(phone.title == "") {
                App.applicationContext().getString(R.string.unknown)
            } else {
                phone.title
            }
            numberLabel?.text = phone.number
        }
    }
}
