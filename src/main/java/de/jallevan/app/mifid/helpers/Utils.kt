/*
 * Provides a connectivity check and an sp-to-pixel conversion, both reaching resources through
 * App.applicationContext(). It also formats seconds as mm:ss and turns a millisecond timestamp
 * into a time, weekday or date.
 */
package de.jallevan.app.mifid.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.text.format.DateFormat
import android.util.TypedValue

import de.jallevan.app.mifid.classes.App

import java.util.Calendar

fun isNetworkAvailable(): Boolean {
    val cm = App.applicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // Returns false when the service or an active network is missing.
    return cm?.activeNetworkInfo?.isConnected ?: false
}

fun spToPx(sp: Float) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, App.applicationContext().resources.displayMetrics)

fun secondsToMins(sec: Int): String {
    // Zero or negative input gives 00:00. For example, 125 gives 02:05, and 6000 gives 100:00
    // because minutes are padded but not capped.
    if (sec > 0) {
        val min = sec / 60
        val ret = min.toString().padStart(2, '0')
        val new_sec = sec % 60
        return "${ret}:${new_sec.toString().padStart(2, '0')}"
    }
    return "00:00"
}

/*
 * param timestamp: time in milliseconds
 */
fun getCallTimeString(timestamp: Long) : String {
    val callTimeCal = Calendar.getInstance().also { it.timeInMillis = timestamp }

    val compareCal = Calendar.getInstance().also {
        it.set(Calendar.HOUR_OF_DAY, 0)
        it.set(Calendar.MINUTE, 0)
        it.set(Calendar.SECOND, 0)
    }

    val compareWeekCal = Calendar.getInstance().also {
        it.timeInMillis = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7) // minus 7 days in ms
    }

    // Today gives HH:mm, the last seven days give the weekday name, and older times give
    // dd.MM.yyyy.
    return if (callTimeCal.after(compareCal)) DateFormat.format("HH:mm", callTimeCal).toString()
    else if(callTimeCal.after(compareWeekCal)) DateFormat.format("EEEE", callTimeCal).toString()
    else DateFormat.format("dd.MM.yyyy", callTimeCal).toString()
}
