/*
 * Table and column names shared by the schema in DBHelper and the queries in CallManager.
 */
package de.jallevan.app.mifid.classes

object CallTable {
    val TABLE_NAME = "calls"

    val ID = "_id"
    val CID = "cid"
    val PHONE = "phone"
    val NAME = "name"
    val TYPE = "type"
    val START_DATE = "start"
    val DURATION = "duration"
    val CB = "cb"
    val REC_DURATION = "recDuration"
    val REC_CNT = "recCnt"
    val USER_ID = "userId"
}
