package de.jallevan.app.mifid.fragments

/**
 * Same string as the tag logged in updateHistoryList.
 */
private const val TAG = "de.jallevan.HistoryFrament"
