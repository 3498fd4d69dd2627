// Stand-in for Anko SQLite (org.jetbrains.anko.db): the open helper, createTable and the select
// builder, with only the members the app calls. Anko is served by no registry reached here.
// whereArgs turns each {name} into a bound parameter, so values never enter the SQL text.
package org.jetbrains.anko.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(ctx, name, factory, version) {

    /**
     * Anko counts open uses and closes the database after the last one; this stub only runs f on
     * writableDatabase and never closes it.
     */
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}

class SqlType(val sql: String) {
    operator fun plus(other: SqlType) = SqlType("$sql ${other.sql}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val AUTOINCREMENT = SqlType("AUTOINCREMENT")

fun DEFAULT(value: String) = SqlType("DEFAULT $value")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $ifNot$tableName(${columns.joinToString { "${it.first} ${it.second.sql}" }})")
}

enum class SqlOrderDirection { ASC, DESC }

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any>): T
}

val intParser = object : MapRowParser<Int> {
    override fun parseRow(columns: Map<String, Any>) = columns.values.first().toString().toInt()
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val table: String, private var columns: Array<out String>) {
    private var distinct = false
    private var where: String? = null
    private val whereValues = ArrayList<String>()
    private var orderBy: String? = null
    private var limit: String? = null

    fun columns(vararg names: String) = apply { columns = names }

    fun distinct() = apply { distinct = true }

    /**
     * Anko writes each value into the SQL as an escaped literal; here each is bound as its
     * toString() text.
     */
    fun whereArgs(select: String, vararg args: Pair<String, Any>) = apply {
        val values = args.toMap()
        where = Regex("\\{(\\w+)\\}").replace(select) {
            whereValues.add(values.getValue(it.groupValues[1]).toString())
            "?"
        }
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC) = apply { orderBy = "$value $direction" }

    fun limit(count: Int) = apply { limit = count.toString() }

    fun <T> exec(parser: MapRowParser<T>): List<T> =
        db.query(distinct, table, if (columns.isEmpty()) null else columns, where, whereValues.toTypedArray(), null, null, orderBy, limit).use { cursor ->
            val rows = ArrayList<T>()
            while (cursor.moveToNext()) {
                rows.add(parser.parseRow((0 until cursor.columnCount).associate { cursor.getColumnName(it) to value(cursor, it) }))
            }
            rows
        }

    private fun value(cursor: Cursor, index: Int): Any = when (cursor.getType(index)) {
        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
        Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)
        else -> cursor.getString(index)
    }
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

fun <T> SelectQueryBuilder.parseList(parser: MapRowParser<T>): List<T> = exec(parser)

/**
 * Anko throws on more than one row; this stub returns the first.
 */
fun <T> SelectQueryBuilder.parseOpt(parser: MapRowParser<T>): T? = exec(parser).firstOrNull()
