/*
 * Holds one call record and moves it between three forms: a JSON object (fromJSON), a database row
 * given as a column map (fromColumns), and ContentValues for writing back (contentValues).
 * Equality and hashing use only the call's content fields, so a call parsed from JSON can be
 * matched against one loaded from the table. fromJSON also stamps the call with the current user
 * from UserManager, so that user should be set before parsing.
 */
package de.jallevan.app.mifid.beans

import android.content.ContentValues
import de.jallevan.app.mifid.classes.CallTable
import de.jallevan.app.mifid.classes.UserManager
import de.jallevan.app.mifid.helpers.MLog
import org.json.JSONException
import org.json.JSONObject

class Call {
    var id = 0
    var userId = 0
    var cid = 0
    var phone = ""
    var name = ""
    var type = ""
    var startDate: Long = 0
    var duration = 0
    var cb = 0
    var recDuration = 0
    var recCnt = 0

    /**
     * Builds a new ContentValues on each read. id is not written, so the same values serve for
     * inserting a new row or updating an existing one.
     */
    val contentValues: ContentValues
        get() {
            val contentValues = ContentValues()
            contentValues.put(CallTable.USER_ID, userId)
            contentValues.put(CallTable.CID, cid)
            contentValues.put(CallTable.PHONE, phone)
            contentValues.put(CallTable.NAME, name)
            contentValues.put(CallTable.TYPE, type)
            contentValues.put(CallTable.START_DATE, startDate)
            contentValues.put(CallTable.DURATION, duration)
            contentValues.put(CallTable.CB, cb)
            contentValues.put(CallTable.REC_DURATION, recDuration)
            contentValues.put(CallTable.REC_CNT, recCnt)
            return contentValues
        }

    /**
     * id and userId are left out of the comparison. A call from fromJSON (id 0) therefore equals
     * the same call loaded by fromColumns with its row id and owner.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Call) {
            return false
        } else if (this === other) {
            return true
        } else if (name == other.name &&
            type == other.type &&
            phone == other.phone &&
            cid == other.cid &&
            startDate == other.startDate &&
            duration == other.duration &&
            cb == other.cb &&
            recCnt == other.recCnt &&
            recDuration == other.recDuration
        ) {
            return true
        }
        return false
    }

    /**
     * Hashes exactly the nine fields that equals compares, so calls that are equal also share a
     * hash.
     */
    override fun hashCode() = listOf(name, type, phone, cid, startDate, duration, cb, recCnt, recDuration).hashCode()

    /**
     * Debug text only; type and userId are not included.
     */
    override fun toString(): String {
        return "{id: $id, cid: $cid, name: $name, phone: $phone, startDate: $startDate, duration: $duration, cb: $cb, recCnt: $recCnt, recDuration: $recDuration }"
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJSON(json: JSONObject): Call {
            val call = Call()
            // cid is the only required key: getInt throws JSONException when it is missing. Every
            // other field falls back to "" or 0, because isNull is also true for absent keys.
            call.cid = json.getInt("cid")
            call.phone = if (json.isNull("phone")) "" else json.getString("phone")
            call.name = if (json.isNull("name")) "" else json.getString("name")
            call.type = if (json.isNull("type")) "" else json.getString("type")
            call.cb = if (json.isNull("cb")) 0 else json.getInt("cb")
            call.startDate = if (json.isNull("start")) 0 else json.getLong("start")
            call.duration = if (json.isNull("dur")) 0 else json.getInt("dur")
            call.recDuration = if (json.isNull("recDur")) 0 else json.getInt("recDur")
            call.recCnt = if (json.isNull("recCnt")) 0 else json.getInt("recCnt")
            // assign the call to the current user, if any
            UserManager.getCurrentUserId()?.let { call.userId = it }
            // Logs the user the call was assigned to.
            MLog.logInfo(TAG, "fromJSON userId=" + call.userId)
            return call
        }

        fun fromColumns(columns: Map<String, Any>): Call {
            val call = Call()
            // Each value goes through toString before parsing, so a column read as Long, Int or
            // String converts the same way. getValue throws NoSuchElementException for a missing
            // column, and toInt or toLong throws NumberFormatException on non-numeric text.
            call.id = columns.getValue(CallTable.ID).toString().toInt()
            call.userId = columns.getValue(CallTable.USER_ID).toString().toInt()
            call.cid = columns.getValue(CallTable.CID).toString().toInt()
            call.phone = columns.getValue(CallTable.PHONE).toString()
            call.name = columns.getValue(CallTable.NAME).toString()
            call.type = columns.getValue(CallTable.TYPE).toString()
            call.startDate = columns.getValue(CallTable.START_DATE).toString().toLong()
            call.duration = columns.getValue(CallTable.DURATION).toString().toInt()
            call.cb = columns.getValue(CallTable.CB).toString().toInt()
            call.recDuration = columns.getValue(CallTable.REC_DURATION).toString().toInt()
            call.recCnt = columns.getValue(CallTable.REC_CNT).toString().toInt()
            return call
        }

        private const val TAG = "Call"
    }
}
