/*
 * Shows a full-width, untitled modal dialog holding one message line, and an empty message falls
 * back to the loading string. The caller must dismiss it, since onCreate turns off cancelling.
 */
package de.jallevan.app.mifid.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import de.jallevan.app.mifid.R

class LoaderDialog(context: Context, message: String = ""): Dialog(context) {

  val TAG = "de.jallevan.LoaderDialog"
  private val msg = message

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Must run before setContentView, or the window feature request fails.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(R.layout.loader_dialog)
    window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

    findViewById<TextView>(R.id.loaderMessageTextView).text = if(msg.isEmpty()) context.getString(R.string.loading) else msg

    setCancelable(false)
    setCanceledOnTouchOutside(false)
  }


}
