/*
 * The companion holds a log tag and four distinct integer status codes, one to four.
 */
package de.jallevan.app.mifid.classes

class BillingManager {

    companion object {

        const val TAG = "de.jallevan.BillingManager"

        const val PURCHASED = 1
        const val NOT_PURCHASED = 2
        const val NET_ERROR = 3
        const val OTHER_ERROR = 4

    }

}
