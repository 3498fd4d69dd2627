/*
 * Pairs a display title with a phone number.
 */
package de.jallevan.app.mifid.beans

data class PhoneNumber(val title: String, val number: String)
