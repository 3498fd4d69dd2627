/*
 * Shows a full-width, untitled dialog that lists phone numbers under a title and hands the tapped
 * number to a callback. onCreate builds the layout and fills a vertical RecyclerView through
 * PhoneNumberAdapter, with divider lines between rows. It then attaches a click listener whose
 * position indexes the same list the adapter was given. After the callback runs, the dialog closes
 * itself.
 */
package de.jallevan.app.mifid.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.adapters.PhoneNumberAdapter
import de.jallevan.app.mifid.beans.PhoneNumber
import de.jallevan.app.mifid.extensions.OnItemClickListener
import de.jallevan.app.mifid.extensions.addOnItemClickListener

class PhoneNumberDialog(context: Context, list: List<PhoneNumber>, private val title: String, clickItemAction: (PhoneNumber) -> Unit) : Dialog(context) {

  val TAG = "de.jallevan.PhoneNumberDialog"
  private val phoneList = list
  private val action = clickItemAction


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(R.layout.phonenumber_dialog)
    window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

    // An empty title shows the unknown string instead.
    findViewById<TextView>(R.id.popUpTitleTextView).text = if(title.isEmpty()) context.getString(R.string.unknown) else title

    val numberList = findViewById<RecyclerView>(R.id.numberList)

    // initialize
    with(numberList) {
      layoutManager = LinearLayoutManager(context)
      // add item decoration
      val itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
      val drawable = ContextCompat.getDrawable(context, R.drawable.popup_divider)
      // If the divider drawable cannot be loaded, the decoration keeps its default divider.
      if (drawable != null) itemDecoration.setDrawable(drawable)
      addItemDecoration(itemDecoration)
      adapter = PhoneNumberAdapter(phoneList)
    }

    numberList.addOnItemClickListener(object: OnItemClickListener {

      override fun onItemClicked(position: Int, view: View) {
        // The position is used directly as an index into phoneList, so it must match the adapter's
        // order. The callback runs before dismiss.
        this@PhoneNumberDialog.action(this@PhoneNumberDialog.phoneList[position])
        dismiss()
      }
    })

  }


}
