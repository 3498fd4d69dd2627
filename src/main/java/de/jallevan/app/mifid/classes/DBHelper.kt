/*
 * Opens the MiFID SQLite database at schema version 1 through Anko's ManagedSQLiteOpenHelper. It
 * creates the user and calls tables when the database is first created. One helper is kept in the
 * companion object, and Context.getDatabase always fetches it with the application context. Writes
 * go through the synchronized insert and update wrappers, which log each statement.
 */
package de.jallevan.app.mifid.classes

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import de.jallevan.app.mifid.helpers.MLog

import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.DEFAULT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

class DBHelper(context: Context = App.applicationContext())
    : ManagedSQLiteOpenHelper(context, "MiFID", null, 1) {

    companion object {
        const val TAG = "de.jallevan.DBHelper"
        /**
         * Created on the first getInstance call. Synchronization prevents two threads from each
         * building a helper.
         */
        private var instance: DBHelper? = null

        @Synchronized
        fun getInstance(context: Context): DBHelper {
            if (instance == null) {
                instance = DBHelper(context.applicationContext)
            }
            return instance!!
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        MLog.logInfo(TAG, "onCreate ...")

        // The true flag creates each table only if it is missing. The active number column
        // defaults to 1.
        db?.createTable(UserTable.TABLE_NAME, true,
                UserTable.ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                UserTable.LOGIN to TEXT,
                UserTable.NUMBER1 to TEXT,
                UserTable.NUMBER2 to TEXT,
                UserTable.TYPE_NORC to TEXT,
                UserTable.TYPE_FWRC to TEXT,
                UserTable.TYPE_FWNO to TEXT,
                UserTable.ACTIVE_NUMBER to INTEGER + DEFAULT("1"),
                UserTable.IS_ENABLED to INTEGER,
                UserTable.IS_TEST to INTEGER
                )

        db?.createTable(CallTable.TABLE_NAME, true,
                CallTable.ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                CallTable.CID to INTEGER,
                CallTable.PHONE to TEXT,
                CallTable.NAME to TEXT,
                CallTable.TYPE to TEXT,
                CallTable.START_DATE to TEXT,
                CallTable.DURATION to INTEGER,
                CallTable.CB to INTEGER,
                CallTable.REC_DURATION to INTEGER,
                CallTable.REC_CNT to INTEGER,
                CallTable.USER_ID to INTEGER)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        MLog.logInfo(TAG, "onUpgrade ...")
        // Logs every version step without changing the schema; for example, 1 to 3 logs 2 and then
        // 3.
        var version = oldVersion + 1
        while (version <= newVersion) {
            MLog.logInfo(TAG, "onUpgrade version: " + version)
            ++version
        }
    }

    /**
     * Synchronized on the helper, so inserts and updates never run at the same time. Returns the
     * new row id, or -1 if Android's insert fails.
     */
    @Synchronized
    fun insert(table: String, values: ContentValues): Long {
        MLog.logInfo(TAG, "insert into $table values $values")
        val ret = writableDatabase.insert(table, null, values)
        MLog.logInfo(TAG, "insert id=" + ret)
        return ret
    }

    @Synchronized
    fun update(table: String, values: ContentValues, where: String) {
        MLog.logInfo(TAG, "update $table values $values where $where")
        writableDatabase.update(table, values, where, null)
    }
}

/**
 * The receiver context is ignored, so any caller gets the same helper built on the application
 * context.
 */
fun Context.getDatabase(): DBHelper {

    val ctx = App.applicationContext()
    return DBHelper.getInstance(ctx)
}
