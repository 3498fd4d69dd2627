// Stand-in for Anko's commons (org.jetbrains.anko): intents, alert dialogs and doAsync/uiThread.
// Anko is served by no registry reached here; this holds only the members the app calls,
// written from those calls.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, String>): Intent {
    val intent = Intent(this, T::class.java)
    params.forEach { intent.putExtra(it.first, it.second) }
    return intent
}

fun Intent.singleTop(): Intent = addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

fun Context.browse(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

interface AlertBuilder<out D : DialogInterface> {
    fun setCancelable(value: Boolean)
    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun onCancelled(handler: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

private class AndroidAlertBuilder(private val ctx: Context, message: String, title: String?) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx).setMessage(message).setTitle(title)

    override fun setCancelable(value: Boolean) {
        builder.setCancelable(value)
    }

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
        positiveButton(ctx.getString(buttonTextResource), onClicked)

    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
        negativeButton(ctx.getString(buttonTextResource), onClicked)

    override fun onCancelled(handler: (dialog: DialogInterface) -> Unit) {
        builder.setOnCancelListener { handler(it) }
    }

    override fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: String, title: String? = null, init: (AlertBuilder<AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog> =
    AndroidAlertBuilder(this, message, title).apply { init?.invoke(this) }

fun Context.alert(message: Int, title: Int, init: (AlertBuilder<AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog> =
    alert(getString(message), getString(title), init)

/**
 * Holds the receiver strongly, unlike Anko, which keeps it weakly and skips the uiThread block
 * once it is gone; here that block always runs.
 */
class AnkoAsyncContext<T>(val receiver: T)

private val executor = Executors.newCachedThreadPool()

/**
 * Returns nothing and catches nothing, unlike Anko's doAsync, which returns a Future and hands a
 * thrown error to an exception handler.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(this)
    executor.execute { context.task() }
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    Handler(Looper.getMainLooper()).post { f(receiver) }
}
