/*
 * Checks the two ways Call and User are built: from a server JSON object, and from a map of stored
 * columns keyed by the table constants. The tests run on AppTest because Call.fromJSON takes its
 * userId from UserManager's current user.
 */
package de.jallevan.app.mifid.beans

import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.classes.CallTable
import de.jallevan.app.mifid.classes.Preferences
import de.jallevan.app.mifid.classes.UserManager
import de.jallevan.app.mifid.classes.UserTable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class BeansTest : AppTest() {

    @Test
    fun callFromJsonReadsShortKeysDefaultsNullsAndTakesTheCurrentUser() {
        Preferences.login = "demo"
        // A stored login and an inserted user give Call.fromJSON a current user to take its id
        // from.
        UserManager.insertUser(User())
        val call = Call.fromJSON(JSONObject("""{"cid": 4, "phone": "+49301", "name": null, "start": 1600, "dur": 61, "recDur": 30}"""))
        // The short keys map onto full fields: dur to duration, recDur to recDuration and start to
        // startDate. A JSON null name becomes empty, and the missing cb and recCnt stay 0.
        assertEquals("{id: 0, cid: 4, name: , phone: +49301, startDate: 1600, duration: 61, cb: 0, recCnt: 0, recDuration: 30 }", call.toString())
        assertEquals(UserManager.getCurrentUserId(), call.userId)
    }

    @Test
    fun callFromColumnsParsesEveryColumnAndNeedsThemAll() {
        val columns = mapOf(CallTable.ID to 3L, CallTable.USER_ID to 1L, CallTable.CID to 9L, CallTable.PHONE to "+49", CallTable.NAME to "Eva",
            CallTable.TYPE to "fwno", CallTable.START_DATE to "1600", CallTable.DURATION to 61L, CallTable.CB to 1L, CallTable.REC_DURATION to 0L, CallTable.REC_CNT to 2L)
        val call = Call.fromColumns(columns)
        assertEquals(listOf(3, 1, 9, 61, 1, 2), listOf(call.id, call.userId, call.cid, call.duration, call.cb, call.recCnt))
        assertEquals(1600L, call.startDate)
        assertEquals(listOf("+49", "Eva", "fwno"), listOf(call.phone, call.name, call.type))
        // Without the cb column, fromColumns throws NoSuchElementException instead of using a
        // default.
        runCatching { Call.fromColumns(columns - CallTable.CB) }.let { assertEquals(NoSuchElementException::class, it.exceptionOrNull()!!::class) }
    }

    @Test
    fun userFromJsonReadsEnabledAndTypesAndClearsTypesThatAreNoObject() {
        val user = User.fromJSON(JSONObject("""{"number1": "+491", "number2": null, "enabled": false, "types": {"fwrc": "+4980"}}"""))
        assertEquals(listOf("+491", "", "", "+4980", ""), listOf(user.number1, user.number2, user.norc, user.fwrc, user.fwno))
        assertEquals(0, user.isEnabled)
        // activeNumber is 1 even though the JSON has no value for it.
        assertEquals(1, user.activeNumber)
        // When types is a string instead of an object, all three type numbers are left empty, and
        // enabled true becomes 1.
        val broken = User.fromJSON(JSONObject("""{"enabled": true, "types": "none"}"""))
        assertEquals(listOf(1, "", "", ""), listOf(broken.isEnabled, broken.norc, broken.fwrc, broken.fwno))
    }

    @Test
    fun userFromColumnsParsesTheStoredRow() {
        val user = User.fromColumns(mapOf(UserTable.ID to 5L, UserTable.NUMBER1 to "+491", UserTable.NUMBER2 to "+492", UserTable.TYPE_NORC to "a",
            UserTable.TYPE_FWRC to "b", UserTable.TYPE_FWNO to "c", UserTable.IS_ENABLED to 1L, UserTable.ACTIVE_NUMBER to 2L))
        assertEquals(listOf(5, 1, 2), listOf(user.id, user.isEnabled, user.activeNumber))
        assertEquals(listOf("+491", "+492", "a", "b", "c"), listOf(user.number1, user.number2, user.norc, user.fwrc, user.fwno))
    }
}
