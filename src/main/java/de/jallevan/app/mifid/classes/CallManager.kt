/*
 * Reads and writes call records in the local SQLite calls table. Every select is limited to the id
 * from UserManager.getCurrentUserId(). Queries are built with Anko's select builder inside the
 * helper's use block, and each row map is turned into a Call or a PhoneNumber. insertCallIfNeeded
 * looks up the cid first and then either updates or inserts, so cid works as a per-user key for
 * calls.
 */
package de.jallevan.app.mifid.classes

import de.jallevan.app.mifid.beans.Call
import de.jallevan.app.mifid.beans.PhoneNumber

import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.intParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

object CallManager {

    const val TAG = "de.jallevan.CallManager"
    /**
     * Resolved on first access, not when the object is initialised.
     */
    val context by lazy { App.applicationContext() }

    /**
     * An empty search adds no filter. Any other term is wrapped in percent signs, so "017" matches
     * names or numbers containing 017. Results are newest first by _id, capped at 1000 rows.
     */
    fun getHistoryListFromDB(search: String? = ""): MutableList<Call> {
        return context.getDatabase().use {
            val ret = ArrayList<Call>()

            // the search term is passed as an argument so that it gets escaped
            var s = ""
            if (!search.equals("")) s = " and (${CallTable.NAME} like {search} or ${CallTable.PHONE} like {search})"

            select(CallTable.TABLE_NAME)
                    .whereArgs("${CallTable.USER_ID}=${UserManager.getCurrentUserId()} $s", "search" to "%$search%")
                    .orderBy(CallTable.ID, SqlOrderDirection.DESC)
                    .limit(1000).parseList(object : MapRowParser<List<Call>> {
                // Each row is appended to the shared list, and the method returns that list rather
                // than the parser's result.
                override fun parseRow(columns: Map<String, Any>): MutableList<Call> {
                    ret.add(Call.fromColumns(columns))
                    return ret
                }
            })
            ret
        }
    }

    /**
     * The lookup is scoped to the current user, so the same cid stored for another user does not
     * count as existing.
     */
    fun insertCallIfNeeded(call: Call) {
        if (getCallRecWithCid(call.cid) != null)
            updateCall(call)
        else
            insertCall(call)
    }

    fun insertCall(call: Call) {
        val values = call.contentValues
        context.getDatabase().insert(CallTable.TABLE_NAME, values)
    }


    fun updateCall(call: Call) {
        val values = call.contentValues
        // Only rows matching both the cid and the call's own userId are changed.
        context.getDatabase().update(CallTable.TABLE_NAME, values, "${CallTable.CID}=${call.cid} and ${CallTable.USER_ID}=${call.userId}")
    }

    /**
     * Returns null when the current user has no row with this cid.
     */
    fun getCallRecWithCid(cid: Int): Call? {
        return context.getDatabase().use {
            select(CallTable.TABLE_NAME)
                    .whereArgs("${CallTable.CID}='$cid' and ${CallTable.USER_ID}=${UserManager.getCurrentUserId()}")
                    .parseOpt(object : MapRowParser<Call> {
                        override fun parseRow(columns: Map<String, Any>): Call {
                            return Call.fromColumns(columns)
                        }
                    })
        }
    }

    /**
     * Sorting cids descending and keeping one row gives the highest. For stored cids 3 and 7 this
     * returns 7, and an empty table gives 0.
     */
    fun getMaxCid(): Int {
        val maxCid = context.getDatabase().use {
            select(CallTable.TABLE_NAME, CallTable.CID)
                    .whereArgs("${CallTable.USER_ID}=${UserManager.getCurrentUserId()}")
                    .orderBy(CallTable.CID, SqlOrderDirection.DESC)
                    .limit(1).parseOpt(intParser)
        }
        return maxCid ?: 0
    }

    /**
     * Returns up to five distinct name and phone pairs, newest first, with both values converted
     * to strings.
     */
    fun getHistoryList(): MutableList<PhoneNumber> {
        return context.getDatabase().use {
            val ret = ArrayList<PhoneNumber>()

            select(CallTable.TABLE_NAME)
                    .columns(CallTable.NAME, CallTable.PHONE)
                    .distinct()
                    .whereArgs("${CallTable.USER_ID}=${UserManager.getCurrentUserId()}")
                    .orderBy(CallTable.ID, SqlOrderDirection.DESC)
                    .limit(5)
                    .parseList(object : MapRowParser<List<PhoneNumber>> {
                        override fun parseRow(columns: Map<String, Any>): MutableList<PhoneNumber> {
                            ret.add(PhoneNumber(columns.getValue(CallTable.NAME).toString(), columns.getValue(CallTable.PHONE).toString()))
                            return ret
                        }
                    })

            ret
        }

    }

}
