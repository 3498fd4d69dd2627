/*
 * True when every element equals num, and also for an empty array.
 */
package de.jallevan.app.mifid.extensions

fun IntArray.containsOnly(num: Int): Boolean {
    for (itm in this) {
        if (itm != num) return false
    }
    return true
}
