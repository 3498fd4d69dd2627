/*
 * Checks that insertUserIfNeeded keeps one user row per login and system and rewrites it on a
 * second call, that updateUser reaches that row even with the in-memory current user cleared, and
 * that switching to the test system finds no row.
 */
package de.jallevan.app.mifid.classes

import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.beans.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UserManagerTest : AppTest() {

    @Test
    fun insertUserIfNeededInsertsOnceThenRewritesTheRowOfTheLoginAndSystem() {
        Preferences.login = "demo"
        UserManager.insertUserIfNeeded(User().apply { number1 = "+491" })
        val id = UserManager.getCurrentUserId()
        UserManager.insertUserIfNeeded(User().apply { number1 = "+492" })
        assertEquals(id, UserManager.getCurrentUserId())
        assertEquals("+492", UserManager.getUserFromDB()!!.number1)
        UserManager.current = null
        UserManager.updateUser(User().apply { number1 = "+493" })
        assertEquals("+493", UserManager.getUserFromDB()!!.number1)
        Preferences.isTestSystem = true
        assertNull(UserManager.getUserFromDB())
    }
}
