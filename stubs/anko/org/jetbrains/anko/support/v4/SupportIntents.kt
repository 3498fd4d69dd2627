// Stand-in for Anko's support-fragment helpers (org.jetbrains.anko.support.v4): only makeCall,
// written from the app's call. Anko is served by no registry reached here.
package org.jetbrains.anko.support.v4

import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment

fun Fragment.makeCall(number: String) = startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
