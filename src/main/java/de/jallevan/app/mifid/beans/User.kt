/*
 * Holds one user's settings: two numbers, three type codes, an enabled flag and which number is
 * active. It converts them from JSON (fromJSON) and from a database column map (fromColumns), and
 * into ContentValues for storage. isTest is not read from either source. It is taken from
 * Preferences the first time it is read on each instance.
 */
package de.jallevan.app.mifid.beans

import android.content.ContentValues
import de.jallevan.app.mifid.classes.Preferences
import de.jallevan.app.mifid.classes.UserTable
import org.json.JSONException
import org.json.JSONObject

class User {
    var id = 0
    var number1: String = ""
    var number2: String = ""
    var norc: String = ""
    var fwrc: String = ""
    var fwno: String = ""
    var isEnabled = 0
    /**
     * Defaults to 1. fromJSON never sets it, so parsed users keep 1 until they are loaded from the
     * table.
     */
    var activeNumber = 1
    /**
     * Evaluated once per instance, on first access. A later change to Preferences.isTestSystem
     * does not change an existing User.
     */
    val isTest: Int by lazy {
        if (Preferences.isTestSystem) 1 else 0
    }

    /**
     * Builds a new ContentValues on each read. id is omitted, and isTest is read here, which
     * triggers its lazy initialisation.
     */
    val contentValues: ContentValues
        get() {
            val contentValues = ContentValues()
            contentValues.put(UserTable.NUMBER1, number1)
            contentValues.put(UserTable.NUMBER2, number2)
            contentValues.put(UserTable.TYPE_NORC, norc)
            contentValues.put(UserTable.TYPE_FWRC, fwrc)
            contentValues.put(UserTable.TYPE_FWNO, fwno)
            contentValues.put(UserTable.IS_ENABLED, isEnabled)
            contentValues.put(UserTable.ACTIVE_NUMBER, activeNumber)
            contentValues.put(UserTable.IS_TEST, isTest)
            return contentValues
        }

    /**
     * Compares the two numbers, the three type codes and isEnabled. id, activeNumber and isTest
     * are ignored, so the same user from JSON and from the table compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is User) {
            return false
        } else if (this === other) {
            return true
        } else if (number1 == other.number1 &&
            number2 == other.number2 &&
            norc == other.norc &&
            fwno == other.fwno &&
            fwrc == other.fwrc &&
            isEnabled == other.isEnabled
        ) {
            return true
        }
        return false
    }

    override fun toString(): String {
        return "{id: $id, number1: $number1, number2: $number2, norc: $norc, fwrc: $fwrc, fwno: $fwno, activeNumber: $activeNumber, isTest: $isTest }"
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJSON(json: JSONObject): User {
            val user = User()
            user.number1 = if (json.isNull("number1")) "" else json.getString("number1")
            user.number2 = if (json.isNull("number2")) "" else json.getString("number2")
            // "enabled" is required: getBoolean throws JSONException if it is missing or not a
            // boolean.
            user.isEnabled = if (json.getBoolean("enabled")) 1 else 0
            // A missing or non-object "types" makes getJSONObject throw; the catch then resets all
            // three codes to "". Example: {"number1":"1","enabled":true} gives norc = fwrc = fwno
            // = "".
            try {
                val types = json.getJSONObject("types")
                // A code missing from "types" becomes "" without throwing.
                user.norc = if (types.has("norc")) types.getString("norc") else ""
                user.fwrc = if (types.has("fwrc")) types.getString("fwrc") else ""
                user.fwno = if (types.has("fwno")) types.getString("fwno") else ""
            } catch (jse: JSONException) {
                // no valid types
                user.norc = ""
                user.fwrc = ""
                user.fwno = ""
            }
            return user
        }

        fun fromColumns(columns: Map<String, Any>): User {
            val user = User()
            // Values pass through toString before toInt, so numeric columns parse whatever type
            // they were read as. Missing columns throw NoSuchElementException. isTest is not taken
            // from the row.
            user.id = columns.getValue(UserTable.ID).toString().toInt()
            user.number1 = columns.getValue(UserTable.NUMBER1).toString()
            user.number2 = columns.getValue(UserTable.NUMBER2).toString()
            user.norc = columns.getValue(UserTable.TYPE_NORC).toString()
            user.fwrc = columns.getValue(UserTable.TYPE_FWRC).toString()
            user.fwno = columns.getValue(UserTable.TYPE_FWNO).toString()
            user.isEnabled = columns.getValue(UserTable.IS_ENABLED).toString().toInt()
            user.activeNumber = columns.getValue(UserTable.ACTIVE_NUMBER).toString().toInt()
            return user
        }
    }
}
