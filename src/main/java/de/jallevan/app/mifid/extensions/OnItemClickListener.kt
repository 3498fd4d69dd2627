/*
 * Callback for a tapped list row, given its adapter position and view.
 */
package de.jallevan.app.mifid.extensions

import android.view.View

interface OnItemClickListener {
    fun onItemClicked(position: Int, view: View)
}
