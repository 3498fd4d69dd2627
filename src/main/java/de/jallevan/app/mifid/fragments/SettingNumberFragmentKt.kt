@file:JvmName("SettingNumberFragmentKt")

package de.jallevan.app.mifid.fragments

/**
 * File-private, so only code in this file can use it.
 */
private const val TAG = "de.jallevan.SettingNumberFragment"
