/*
 * Shows a list of Call records in a RecyclerView, one history_item row per call.
 * onCreateViewHolder inflates a row and onBindViewHolder passes the call at that position to the
 * holder's bind, which fills in name, number, date and duration and tints the row by call type.
 * Every holder takes its strings and colours from the adapter's lazily fetched application
 * context, reached through the inner class.
 */
package de.jallevan.app.mifid.adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.beans.Call
import de.jallevan.app.mifid.classes.App
import de.jallevan.app.mifid.helpers.CALL_TYPE_ALWAYS
import de.jallevan.app.mifid.helpers.CALL_TYPE_ONDEMAND
import de.jallevan.app.mifid.helpers.CALL_TYPE_SPONTAN
import de.jallevan.app.mifid.helpers.getCallTimeString
import de.jallevan.app.mifid.helpers.secondsToMins

private const val TAG: String = "de.jallevan.HistoryItemAdapter"

class HistoryItemAdapter(val list: List<Call>) : RecyclerView.Adapter<HistoryItemAdapter.HistoryItemViewHolder>() {

    inner class HistoryItemViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.history_item, parent, false)) {
        /**
         * Each lazy lookup runs findViewById once per holder, on first use in bind, and the found
         * view is then reused on every later bind of that recycled holder.
         */
        private val nameTextView by lazy {
            itemView.findViewById<TextView>(R.id.nameTextView)
        }

        private val numberTextView by lazy {
            itemView.findViewById<TextView>(R.id.numberTextView)
        }

        private val typeTextView by lazy {
            itemView.findViewById<TextView>(R.id.typeTextView)
        }

        private val dateTextView by lazy {
            itemView.findViewById<TextView>(R.id.dateTextView)
        }

        private val durationTextView by lazy {
            itemView.findViewById<TextView>(R.id.durationTextView)
        }

        private val redPoint by lazy {
            itemView.findViewById<FrameLayout>(R.id.redPoint)
        }

        fun bind(call: Call) {
            // An empty name is shown as the localized "unknown" string instead of a blank line.
            nameTextView.text = if(call.name != "") call.name else context.getString(R.string.unknown)
            numberTextView.text = call.phone
            setType(call.type, call.cb)
            // A positive recDuration shows the red marker and the recorded length, otherwise the
            // marker is hidden and the full call duration is shown; both branches set visibility
            // because a recycled holder would otherwise keep the previous row's marker.
            if(call.recDuration > 0) {
                redPoint.visibility = View.VISIBLE
                durationTextView.text = secondsToMins(call.recDuration)
            } else {
                redPoint.visibility = View.GONE
                durationTextView.text = secondsToMins(call.duration)
            }

            // startDate is multiplied by 1000 before formatting, so it is treated as seconds and
            // passed on as milliseconds, e.g. 1500000000 becomes 1500000000000.
            dateTextView.text = getCallTimeString(call.startDate * 1000)
        }

        /**
         * Each known type sets the row background and returns a label, with cb > 0 choosing the
         * callback wording. An unknown type yields an empty label and leaves the background
         * untouched, so a recycled row keeps the colour of the call it showed before.
         */
        private fun setType(type: String, cb: Int) {
            typeTextView.text = when(type) {
                CALL_TYPE_SPONTAN -> {
                    itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.spontanContanerBgColor))
                    if(cb > 0) {
                        context.getString(R.string.spontanCallbackStr)
                    } else {
                        context.getString(R.string.spontanCallStr)
                    }
                }
                CALL_TYPE_ALWAYS -> {
                    itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.normalContainerBgColor))
                    if(cb > 0) {
                        context.getString(R.string.normalCallback)
                    } else {
                        context.getString(R.string.normalCallStr)
                    }
                }
                CALL_TYPE_ONDEMAND -> {
                    itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.selectContainerBgColor))
                    if(cb > 0) {
                        context.getString(R.string.selectCallback)
                    } else {
                        context.getString(R.string.selectCallStr)
                    }
                }
                else -> {
                    ""
                }
            }
        }
    }

    /**
     * Resolved once on first access and shared by all holders of this adapter.
     */
    val context: Context by lazy {
        App.applicationContext()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return HistoryItemViewHolder(inflater, parent)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: HistoryItemViewHolder, position: Int) {
        holder.bind(list[position])
    }

    /**
     * Uses the same index as onBindViewHolder; a position outside 0 until list.size throws
     * IndexOutOfBoundsException.
     */
    fun getCallItem(position: Int): Call {
        return list[position]
    }
}
