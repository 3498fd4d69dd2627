/*
 * Keeps the signed-in user's database row in memory for the login and test-system flag stored in
 * Preferences. getCurrentUser serves the cached value in current and otherwise reads the row
 * through getUserFromDB. insertUserIfNeeded chooses between insertUser and updateUser by comparing
 * against that cached user, and updateUser reloads the cache after it writes.
 */
package de.jallevan.app.mifid.classes

import android.content.Context
import android.database.DatabaseUtils
import de.jallevan.app.mifid.beans.User
import de.jallevan.app.mifid.helpers.MLog
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

object UserManager {
    const val TAG = "de.jallevan.UserManager"
    /**
     * Resolved on first use rather than when the object is created, so App must be able to supply
     * its context before the first database call.
     */
    val context: Context by lazy { App.applicationContext() }
    /**
     * Null means either not loaded yet or no matching row, so while it stays null every
     * getCurrentUser call queries again.
     */
    var current: User? = null


    fun getCurrentUserId(): Int? {
        return getCurrentUser()?.id
    }

    // Loads the user from the database on first access
    fun getCurrentUser(): User? {
        if (current != null) return current
        current = getUserFromDB()
        return current
    }

    fun getUserFromDB(): User? {
        var result: User? = null
        context.getDatabase().use {
            // isTest is stored as 1 or 0; ordering by _id descending with limit 1 picks the newest
            // row if several share a login and flag, and parseOpt yields null when none match.
            result = select(UserTable.TABLE_NAME)
                .whereArgs("${UserTable.LOGIN} = {login} and ${UserTable.IS_TEST} = {isTest}", "login" to Preferences.login, "isTest" to if (Preferences.isTestSystem) 1 else 0)
                .orderBy(UserTable.ID, SqlOrderDirection.DESC).limit(1)
                .parseOpt(object : MapRowParser<User> {
                    override fun parseRow(columns: Map<String, Any>): User {
                        return User.fromColumns(columns)
                    }
                })
        }
        return result
    }

    fun insertUserIfNeeded(user: User) {
        MLog.logInfo(TAG, "insertUserIfNeeded ...")
        val currentUser = getCurrentUser()
        MLog.logInfo(TAG, "currentUser: $currentUser")
        if (currentUser != null) {
            // Uses User equality, so an identical user causes no write.
            if (currentUser != user) updateUser(user)
        } else insertUser(user)
    }

    fun insertUser(user: User) {
        MLog.logInfo(TAG, "insertUser ...")
        val cv = user.contentValues
        // Forces the row's login to the current preference so getUserFromDB can find it later.
        cv.put("login", Preferences.login)
        context.getDatabase().insert(UserTable.TABLE_NAME, cv)
    }

    fun updateUser(user: User) {
        MLog.logInfo(TAG, "updateUser ...")
        if (getCurrentUser() != user) {
            // The login is quoted by sqlEscapeString, and the condition matches the same rows as
            // getUserFromDB, so every row for that login and flag is updated.
            val condition = UserTable.LOGIN + " = " + DatabaseUtils.sqlEscapeString(Preferences.login) + " and " + UserTable.IS_TEST + " = " + if (Preferences.isTestSystem) 1 else 0
            context.getDatabase().update(UserTable.TABLE_NAME, user.contentValues, condition)
            // Reloads the cache so it reflects what was written.
            current = getUserFromDB()
        }
    }

    fun updateCurrentUser() {
        current = getUserFromDB()
    }
}
