package de.jallevan.app.mifid.activitys

/**
 * Private to this file, so it cannot clash with other TAG constants.
 */
private val TAG = "de.jallevan.PayActivity"
