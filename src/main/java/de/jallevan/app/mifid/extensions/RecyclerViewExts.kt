/*
 * Gives RecyclerView rows click handling by setting a listener on each child as it attaches and
 * clearing it on detach.
 */
package de.jallevan.app.mifid.extensions

import android.support.v7.widget.RecyclerView
import android.view.View

fun RecyclerView.addOnItemClickListener(onClickListener: OnItemClickListener) {
    this.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewDetachedFromWindow(view: View) {
            view.setOnClickListener(null)
        }

        override fun onChildViewAttachedToWindow(view: View) {
            view.setOnClickListener {
                val holder = getChildViewHolder(view)
                // The position is read at click time, so it can be RecyclerView.NO_POSITION while
                // the adapter has pending changes.
                onClickListener.onItemClicked(holder.adapterPosition, view)
            }
        }
    })
}
