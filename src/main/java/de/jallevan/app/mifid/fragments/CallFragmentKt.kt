package de.jallevan.app.mifid.fragments

private const val TAG = "de.jallevan.CallFragment"

/**
 * Keys for the argument bundle: number, title and cid.
 */
private const val ARG_PARAM1 = "phoneNumber"
private const val ARG_PARAM2 = "phoneTitle"
private const val ARG_PARAM3 = "cidId"
