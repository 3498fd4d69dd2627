/*
 * Column and table names for the user table, used by UserManager to build queries and filters.
 */
package de.jallevan.app.mifid.classes

object UserTable {
    val TABLE_NAME = "user"
    val ID = "_id"
    val LOGIN = "login"
    val NUMBER1 = "number1"
    val NUMBER2 = "number2"
    val TYPE_NORC = "norc"
    val TYPE_FWRC = "fwrc"
    val TYPE_FWNO = "fwno"
    val ACTIVE_NUMBER = "activeNumber"
    val IS_ENABLED = "isEnabled"
    val IS_TEST = "isTest"
}
