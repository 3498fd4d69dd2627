package de.jallevan.app.mifid.fragments

/**
 * File-private log tag; other files declare their own TAG.
 */
private const val TAG = "de.jallevan."
