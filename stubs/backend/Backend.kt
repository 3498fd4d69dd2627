// Stand-in for the call-recording service's server, which can't be had here. It is written from
// what the app sends and reads (BaseCall and the screens), keeps its state in memory and answers
// from it: accounts from accounts.json, tokens, calls, history and test-account requests.
// POST /service/app.php/<action> is the live system, /service/app-test.php/<action> the test one.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class Backend(port: Int = 0, accountsFile: File = File("stubs/backend/accounts.json")) {

    private class Account(val json: JSONObject) {
        var token: String? = null
        val calls = ArrayList<Call>()
    }

    private class Call(val cid: Int, val phone: String, val name: String, val type: String, val cb: Int, var isCalling: Int, var isRecording: Int, val canChangeRec: Int) {
        val start = now()
        var dur = 0
        var recDur = 0
        var recCnt = isRecording
        var recSince = start
    }

    private val accounts = JSONObject(accountsFile.readText()).let { all ->
        mapOf("live" to all.getJSONArray("live"), "test" to all.getJSONArray("test")).mapValues { (_, list) ->
            (0 until list.length()).map { Account(list.getJSONObject(it)) }
        }
    }
    private var nextCid = 1
    val registrations = ArrayList<Map<String, String>>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/service/app.php/") { handle(it, "live") }
        createContext("/service/app-test.php/") { handle(it, "test") }
    }

    /** Scheme, host and port, the value for the app's mifid.api setting. */
    val address get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange, system: String) {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val answer = synchronized(this) { answer(system, exchange.requestURI.path.substringAfterLast("/"), form) }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(system: String, action: String, form: Map<String, String>): JSONObject {
        if (action == "lo") return login(system, form)
        if (action == "sendRegisterTestAccount") return register(form)
        val account = accounts.getValue(system).find { it.token != null && it.token == form["token"] }
            ?: return error(12, "Sitzung abgelaufen.")
        val cid = form["cid"]?.toIntOrNull() ?: 0
        val running = account.calls.find { it.cid == cid && it.isCalling == 2 }
        return when (action) {
            "startCall" -> {
                account.calls.add(Call(nextCid++, form["target"].orEmpty(), form["name"].orEmpty(), form["type"].orEmpty(), 0, 1, 0, 0))
                ok(JSONObject().put("phones", account.json.getJSONObject("types")).put("cbTypes", account.json.getJSONArray("cbTypes")))
            }
            "startCallback" -> {
                if (account.json.optString("number${form["npos"]}").isEmpty()) return error(1, "Keine Rückrufnummer hinterlegt.")
                val always = form["type"] == "fwrc"
                val call = Call(nextCid++, form["target"].orEmpty(), form["name"].orEmpty(), form["type"].orEmpty(), 1, 2, if (always) 1 else 0, if (always) 0 else 1)
                account.calls.add(call)
                ok(JSONObject().put("cid", call.cid))
            }
            "getStatus" -> {
                val call = account.calls.lastOrNull()
                ok(JSONObject().put("cid", call?.cid ?: 0).put("isCalling", call?.isCalling ?: 0).put("isRecording", call?.isRecording ?: 0)
                    .put("isStoppable", if (call?.isCalling == 2) 1 else 0).put("canChangeRec", if (call?.isCalling == 2) call.canChangeRec else 0)
                    .put("name", call?.name.orEmpty()).put("phone", call?.phone.orEmpty()))
            }
            "stopCall" -> {
                if (running == null) return error(1, "Kein laufendes Gespräch.")
                if (running.isRecording == 1) running.recDur += now() - running.recSince
                running.isRecording = 0
                running.isCalling = 0
                running.dur = now() - running.start
                ok(JSONObject().put("cid", running.cid))
            }
            "changeRecording" -> {
                if (running == null || running.canChangeRec == 0) return error(1, "Die Aufnahme kann nicht geändert werden.")
                if (running.isRecording == 1) {
                    running.recDur += now() - running.recSince
                } else {
                    running.recSince = now()
                    running.recCnt++
                }
                running.isRecording = 1 - running.isRecording
                ok(JSONObject().put("isRecording", running.isRecording))
            }
            "getHistory" -> ok(JSONArray(account.calls.filter { it.isCalling == 0 && it.cid > cid }.map {
                JSONObject().put("cid", it.cid).put("phone", it.phone).put("name", it.name).put("type", it.type).put("cb", it.cb)
                    .put("start", it.start).put("dur", it.dur).put("recDur", it.recDur).put("recCnt", it.recCnt)
            }))
            else -> error(1, "Unbekannte Aktion: $action")
        }
    }

    private fun login(system: String, form: Map<String, String>): JSONObject {
        val wl = form["wl"].takeUnless { it.isNullOrEmpty() || it == "-1" }
        val matches = accounts.getValue(system).filter {
            it.json.getString("lo") == form["lo"] && it.json.getString("pa") == form["pa"] && (wl == null || it.json.get("wl").toString() == wl)
        }
        if (matches.isEmpty()) {
            return error(20, "Benutzername oder Passwort ist falsch.")
                .put("extra", JSONObject().put("button", "Kontakt").put("link", "https://www.app-backend.example/kontakt/"))
        }
        if (matches.size > 1) {
            val byEmail = JSONObject()
            for (match in matches) {
                val email = match.json.getString("email")
                val labels = byEmail.optJSONArray(email) ?: JSONArray().also { byEmail.put(email, it) }
                labels.put(JSONObject().put("name", match.json.getString("wlName")).put("wl", match.json.get("wl").toString()))
            }
            return error(29, "Bitte wählen Sie Ihren Anbieter.").put("result", byEmail)
        }
        val account = matches[0]
        account.token = UUID.randomUUID().toString()
        val result = JSONObject().put("token", account.token)
        for (key in listOf("number1", "number2", "enabled", "types")) result.put(key, account.json.get(key))
        return ok(result)
    }

    private fun register(form: Map<String, String>): JSONObject {
        val missing = listOf("anrede", "vorname", "name", "telefon", "email", "firma").filter { form[it].isNullOrBlank() }
        if (missing.isNotEmpty()) return error(1, "Bitte füllen Sie alle Felder aus: ${missing.joinToString()}")
        registrations.add(form)
        println("Test account requested: $form")
        return ok(null)
    }

    private fun ok(result: Any?) = JSONObject().put("error", 0).putOpt("result", result)

    private fun error(code: Int, description: String) = JSONObject().put("error", code).put("description", description)

    companion object {
        private fun now() = (System.currentTimeMillis() / 1000).toInt()
    }
}
