/*
 * Sends one form-encoded POST per startCall to the backend path named by action, running OkHttp
 * asynchronously and posting results back to the UI thread. Callers set the fields and the
 * onSuccess and onFail callbacks, then call startCall. Transport failures and unreadable replies
 * lead to showRetry, which offers a retry dialog or calls onFail. A token-timeout reply triggers
 * resetToken, which logs in again and restarts the same object. A server-timeout reply is retried
 * automatically. Every other reply goes to onSuccess.
 */
package de.jallevan.app.mifid.classes

import android.content.Context
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.extensions.apiRequest
import de.jallevan.app.mifid.extensions.createLoader
import de.jallevan.app.mifid.extensions.doLogout
import de.jallevan.app.mifid.helpers.AC_LOGIN
import de.jallevan.app.mifid.helpers.AC_SEND_REGISTER_TEST
import de.jallevan.app.mifid.helpers.MLog
import de.jallevan.app.mifid.helpers.SERVER_CONNECTION_TIMEOUT
import de.jallevan.app.mifid.helpers.SUCCESS_CODE
import de.jallevan.app.mifid.helpers.TOKEN_TIMEOUT_CODE
import de.jallevan.app.mifid.helpers.isNetworkAvailable
import de.jallevan.app.mifid.views.LoaderDialog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

class BaseCall(ctx: Context) {

    val TAG = "de.jallevan.BaseCall"

    val context = ctx

    /**
     * Appended to the endpoint as a path segment. It also picks the endpoint in test mode and
     * selects the special login handling.
     */
    var action = ""
    /**
     * startCall also writes "token" into this map, so the entry remains set across retries and is
     * overwritten on each run.
     */
    var params = HashMap<String, String>()

    /**
     * Lazy, so the dialog is only created the first time a loader is shown or dismissed with
     * showLoading on.
     */
    val loaderDialog: LoaderDialog by lazy { context.createLoader() }
    private var _onSuccess: ((response: JSONObject) -> Unit)? = null
    private var _onFail: (() -> Unit)? = null

    /**
     * Counts automatic server-timeout retries. This class never resets it, so the limit applies
     * across every startCall of this object, including user retries.
     */
    var retryCnt = 0

    /**
     * For AC_LOGIN calls, a false value also sends error replies to the store-and-logout path
     * instead of onSuccess.
     */
    var showLoading = true

    var useRetry = true

    var useToken = true

    /**
     * Only one callback is kept; a later call replaces the earlier one.
     */
    fun onSuccess(
        success: (response: JSONObject) -> Unit
    ) {
        _onSuccess = success
    }

    fun onFail(
        fail: () -> Unit
    ) {
        _onFail = fail
    }

    fun startCall() {
        if (isNetworkAvailable()) {
            showLoader()

            // Registering a test account always uses the non-test endpoint, even in test-system
            // mode.
            // Scheme and host come from the system property mifid.api, so a run can point the
            // app at another server.
            val api = System.getProperty("mifid.api", "https://api.app-backend.example")
            // In test mode, any action except AC_SEND_REGISTER_TEST goes to
            // "$api/service/app-test.php/" + action; otherwise the path is "$api/service/app.php/"
            // + action.
            var url = (if (Preferences.isTestSystem && action != AC_SEND_REGISTER_TEST) "$api/service/app-test.php" else "$api/service/app.php") + "/" + action
            val formBuilder = FormBody.Builder()
            if (useToken) {
                params["token"] = Preferences.token
            }
            for ((key, value) in params) {
                formBuilder.add(key, value)
            }
            MLog.logInfo(TAG, "url: $url")
            MLog.logInfo(TAG, "params: ${params.keys}")
            val request = Request.Builder().url(url).post(formBuilder.build()).build()
            // A new client is built on every run. The callbacks run on an OkHttp background
            // thread, which is why UI work goes through doAsync and uiThread.
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build().newCall(request).enqueue(object : Callback {
                    // Also reached from onResponse when the body is not usable JSON.
                    override fun onFailure(call: Call, e: IOException) {
                        MLog.logInfo(TAG, "call failed!")
                        hideLoader()
                        context.doAsync {
                            uiThread {
                                showRetry()
                            }

                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // An empty or non-JSON body, or one without "error", is handled like a
                        // failed request.
                        val json = try {
                            // The getInt call inside apply makes a missing or non-integer "error"
                            // field throw here, inside the try.
                            JSONObject(response.body()?.string()).apply { getInt("error") }
                        } catch (e: JSONException) {
                            return onFailure(call, IOException(e))
                        }
                        MLog.logInfo(TAG, "response: $json")
                        val error = json.getInt("error")
                        // The loader is not hidden here; the relogin runs without its own loader
                        // while this one stays up.
                        if (error == TOKEN_TIMEOUT_CODE) {
                            // token rejected: log in again to get a new one
                            resetToken()
                        } else if (error == SERVER_CONNECTION_TIMEOUT && retryCnt < 5) {
                            // retried up to 5 times, on the main thread like the first try
                            retryCnt++
                            context.doAsync {
                                uiThread {
                                    startCall()
                                }
                            }
                        } else {
                            // Only a quiet login (showLoading off, as resetToken sets) with a
                            // non-success code stores the description and optional extra button
                            // and link, then logs out without calling onSuccess. Missing fields
                            // become empty strings. If "extra" is absent, the earlier button and
                            // link values are left as they were.
                            if (action == AC_LOGIN && error != SUCCESS_CODE && !showLoading) {
                                val errorMsg = if (json.has("description")) json.getString("description") else ""

                                Preferences.loginError = errorMsg
                                if (json.has("extra")) {
                                    val extra = json.getJSONObject("extra")
                                    val errorBtn = if (extra.has("button")) extra.getString("button") else ""
                                    val errorLink = if (extra.has("link")) extra.getString("link") else ""

                                    Preferences.loginErrorBtn = errorBtn
                                    Preferences.loginErrorLink = errorLink
                                }
                                hideLoader()
                                context.doLogout()
                            } else {
                                // Non-success codes also arrive here, so onSuccess handlers must
                                // check "error" themselves.
                                hideLoader()
                                context.doAsync {
                                    uiThread {
                                        _onSuccess?.invoke(json)
                                    }

                                }
                            }
                        }

                    }
                })
        } else {
            showRetry()
        }
    }

    fun showLoader() {
        if (showLoading) {
            loaderDialog.show()
        }
    }

    fun hideLoader() {
        if (showLoading) {
            loaderDialog.dismiss()
        }
    }

    /**
     * Choosing Retry runs startCall again without resetting retryCnt. Choosing Cancel or having
     * useRetry off ends in onFail.
     */
    fun showRetry() {
        if (useRetry) {
            context.alert(context.getString(R.string.network_error), "") {
                setCancelable(false)
                positiveButton(context.getString(R.string.retry)) {
                    startCall()
                }
                negativeButton(context.getString(R.string.cancel)) {
                    it.dismiss()
                    _onFail?.invoke()
                }
            }.show()
        } else {
            hideLoader()
            _onFail?.invoke()
        }
    }

    fun resetToken() {

        // This local map shadows the field, so the original call keeps its own params and only
        // gets the new token when it restarts.
        val params = HashMap<String, String>()
        params["lo"] = Preferences.login
        params["pa"] = Preferences.password
        params["wl"] = Preferences.wl.toString()

        // Inside the block below, unqualified members such as action and params refer to the new
        // login request, so the original call is reached through this reference.
        val baseCall = this
        context.apiRequest {
            action = AC_LOGIN
            useToken = false
            showLoading = false
            this.params = params
            onSuccess {
                if (it.getInt("error") == SUCCESS_CODE) {
                    // The new token is stored in Preferences, which startCall copies into params
                    // when the original call runs again.
                    Preferences.token = it.getJSONObject("result").getString("token")
                    // repeat the original call with the new token
                    baseCall.startCall()
                } else {
                    hideLoader()
                    context.doLogout()
                }
            }
            // The original call's loader and retry prompt, not the relogin's own.
            onFail {
                baseCall.hideLoader()
                baseCall.showRetry()
            }
        }.startCall()
    }

}
