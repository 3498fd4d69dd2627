/*
 * Checks CallManager's stored call history against the database for a signed-in user. A second
 * insert with the same cid replaces the row, and searches see only the current user's calls,
 * newest first. The highest cid is taken per user. The @Before step signs in and keeps the user
 * id, which store uses as the default owner, so rows with userId + 1 stand for another user's
 * calls.
 */
package de.jallevan.app.mifid.classes

import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.beans.Call
import de.jallevan.app.mifid.beans.User
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class CallManagerTest : AppTest() {
    private var userId = 0

    @Before
    fun signedIn() {
        Preferences.login = "demo"
        UserManager.insertUser(User())
        userId = UserManager.getCurrentUserId()!!
    }

    private fun store(cid: Int, name: String, phone: String, owner: Int = userId, duration: Int = 0) =
        CallManager.insertCallIfNeeded(Call().also { it.cid = cid; it.name = name; it.phone = phone; it.userId = owner; it.duration = duration })

    private fun search(term: String) = CallManager.getHistoryListFromDB(term).map { it.cid }

    @Test
    fun insertOrUpdateGoesByCid() {
        store(5, "Anna", "+49301", duration = 10)
        store(5, "Anna", "+49301", duration = 20)
        assertEquals(listOf(20), CallManager.getHistoryListFromDB().map { it.duration })
    }

    @Test
    fun searchMatchesNameOrNumberOfTheCurrentUserNewestFirst() {
        store(1, "Anna", "+4930111")
        store(2, "Ben", "+4989222")
        store(3, "Anna", "+4930333", owner = userId + 1)
        // Cid 3 belongs to the other user and is left out; an empty term lists all of this user's
        // calls, cid 2 before cid 1.
        assertEquals(listOf(2, 1), search(""))
        assertEquals(listOf(1), search("NN"))
        assertEquals(listOf(2), search("892"))
        assertEquals(listOf<Int>(), search("' or 1=1 --"))
    }

    @Test
    fun maxCidIsTheCurrentUsersHighestOrZero() {
        assertEquals(0, CallManager.getMaxCid())
        store(7, "", "+491")
        store(3, "", "+492")
        store(9, "", "+493", owner = userId + 1)
        // Cid 9 is the other user's, so 7 wins over 3.
        assertEquals(7, CallManager.getMaxCid())
    }
}
