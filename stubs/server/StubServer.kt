// Stand-in for the state's servers: one in-process HTTPS + WebSocket server (okhttp mockwebserver) on
// port 443 of the address stubs/hosts gives (127.0.0.1) for every host there, answering from memory and stubs/seed/. Each
// stubs/server/<Area>Actions.kt holds one `object <Area>Actions : Actions({ ... })`; they are loaded
// by file name, so an area adds its file and edits nothing here.
package com.talsadex.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** Thrown by a handler: answered as [status] with {"error": message}. */
class Fail(val status: Int, message: String) : Exception(message)

data class Account(val username: String, val accountNumber: String, val displayName: String, val pin: String)

typealias Handler = (Call) -> JSONObject

open class Actions(val register: Routes.() -> Unit)

class Routes {
    internal val http = HashMap<String, Pair<Boolean, Handler>>()
    internal val sockets = HashMap<String, () -> WebSocketListener>()

    /** [hosts] space-separated, [method] GET, POST or "*"; a [public] action needs no signed-in user. */
    fun on(method: String, hosts: String, action: String, public: Boolean = false, handler: Handler) =
        hosts.split(' ').forEach { http["$method $it $action"] = public to handler }
    fun get(hosts: String, action: String, public: Boolean = false, handler: Handler) = on("GET", hosts, action, public, handler)
    fun post(hosts: String, action: String, public: Boolean = false, handler: Handler) = on("POST", hosts, action, public, handler)
    fun socket(host: String, path: String, listener: () -> WebSocketListener) { sockets[host + path] = listener }
}

/** One request: [action] from the query, else the body (a CitizenStateApi worker envelope is unwrapped to its payload), and its [headers]. */
class Call(val method: String, val host: String, val path: String, val action: String, val params: Map<String, String>, val body: JSONObject, val user: Account?, val headers: okhttp3.Headers? = null) {
    val me: Account get() = user ?: throw Fail(401, "Sign in to continue")
    fun param(name: String): String = params[name] ?: body.optString(name)
    fun need(vararg names: String): List<String> = names.map { n -> param(n).ifBlank { throw Fail(400, "$n is required") } }

    /** Stores [from] as a record of the user's [kind] with a new id in [idField], [status] and created_at; returns it. */
    fun store(kind: String, idField: String = "id", status: String = "SUBMITTED", from: JSONObject = body): JSONObject =
        JSONObject(from.toString()).put(idField, StubServer.newId(kind)).put("status", status).put("created_at", Instant.now().toString())
            .also { StubServer.records(me.username, kind).add(it) }
    /** The user's records of [kind], oldest first. */
    fun list(kind: String) = JSONArray(StubServer.records(me.username, kind).toList())
    /** The user's record of [kind] whose [idField] is [id]; 404 if none. */
    fun record(kind: String, idField: String, id: String): JSONObject =
        StubServer.records(me.username, kind).firstOrNull { it.optString(idField) == id } ?: throw Fail(404, "No $kind $id")
}

object StubServer {
    val dir = File("stubs").absoluteFile
    private const val STARTED = "talsadex.stubs.server"
    private val routes = Routes()
    private val store = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val ids = AtomicInteger(1000)
    private val log = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

    val accounts: List<Account> by lazy {
        val a = seed("accounts").getJSONArray("accounts")
        (0 until a.length()).map { a.getJSONObject(it).run { Account(getString("username"), getString("accountNumber"), getString("display_name"), getString("pin")) } }
    }
    fun seed(name: String) = JSONObject(File(dir, "seed/$name.json").readText()).apply { remove("_about") }
    fun records(user: String, kind: String): MutableList<JSONObject> = store.getOrPut("$user/$kind") { CopyOnWriteArrayList() }
    /** Forgets every stored record, so that each test (and a test's rerun) starts from the seeds. */
    fun reset() = store.clear()
    fun newId(kind: String) = "${kind.uppercase().take(4)}-${ids.incrementAndGet()}"
    fun newToken(account: Account) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = account.username }
    fun userOfToken(token: String) = tokens[token]?.let { u -> accounts.first { it.username == u } }

    /** Starts the server once per JVM (Robolectric may load this class more than once, hence the system property). */
    fun ensureStarted(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty(STARTED) != null) return
        File(dir, "server").listFiles { f -> f.name.endsWith("Actions.kt") }!!.sorted().forEach {
            val area = Class.forName("com.talsadex.stubs.${it.nameWithoutExtension}", true, javaClass.classLoader).getField("INSTANCE").get(null)
            routes.apply((area as Actions).register)
        }
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "tls/server.p12").inputStream().use { load(it, pass) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }.keyManagers, null, null)
        // The address the hosts file points every name at (-Dstubs.hosts=... picks another file, so
        // that several runs on one machine need not share a port). Another run on this machine may
        // hold the port for a while: wait for it (10 minutes at most).
        val address = File(System.getProperty("jdk.net.hosts.file")).readLines()
            .first { it.isNotBlank() && !it.startsWith("#") }.substringBefore(' ')
        val until = System.currentTimeMillis() + 600_000
        while (runCatching {
                MockWebServer().apply {
                    useHttps(tls.socketFactory, false)
                    protocols = listOf(Protocol.HTTP_1_1)
                    dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
                    start(InetAddress.getByName(address), 443)
                }
            }.isFailure) {
            check(System.currentTimeMillis() < until) { "$address:443 stays in use" }
            Thread.sleep(2_000)
        }
        System.setProperty(STARTED, "https://$address:443")
    }

    /** While true every request is dropped at the socket, as when the network is down (a system property: see ensureStarted). */
    var offline: Boolean
        get() = System.getProperty("talsadex.stubs.offline") == "true"
        set(value) { System.setProperty("talsadex.stubs.offline", value.toString()) }

    private fun answer(r: RecordedRequest): MockResponse {
        if (offline) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val host = r.getHeader("Host").orEmpty().substringBefore(':')
        val url = r.requestUrl!!
        routes.sockets[host + url.encodedPath]?.let { return MockResponse().withWebSocketUpgrade(it()) }
        return try {
            val text = r.body.readUtf8()
            val type = r.getHeader("Content-Type").orEmpty()
            val sent = if (type.startsWith("multipart/form-data")) formFields(text, type)
                else if (text.isBlank() || !type.contains("json")) JSONObject()
                else runCatching { JSONObject(text) }.getOrElse { throw Fail(400, "The body is not a JSON object") }
            var body = sent
            var action = url.queryParameter("action") ?: sent.optString("action")
            if (action.endsWith("_save")) sent.optJSONObject("payload")?.let { body = it; action = it.optString("action") }
            // An action sent as one encoded value "name&key=value" carries extra parameters.
            val parts = action.split('&')
            val params = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() } +
                parts.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val token = r.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim().ifBlank { sent.optString("token") }
            val user = if (token.isNotBlank()) userOfToken(token)
                else r.getHeader("X-TALSADEX-USER")?.let { u -> accounts.firstOrNull { it.username == u } }
            val method = r.method.orEmpty()
            val (public, handler) = routes.http["$method $host ${parts[0]}"] ?: routes.http["* $host ${parts[0]}"]
                ?: throw Fail(404, "No stand-in for $method $host${url.encodedPath} action=${parts[0]}")
            if (!public && user == null) throw Fail(401, "Session expired, sign in again")
            json(200, JSONObject(handler(Call(method, host, url.encodedPath, parts[0], params, body, user, r.headers)).toString()).put("ok", true))
        } catch (f: Fail) {
            json(f.status, JSONObject().put("error", f.message))
        } catch (e: Exception) {
            log.log(Level.WARNING, "stub server", e)
            json(500, JSONObject().put("error", e.toString()))
        }
    }

    /** A multipart form's fields as a JSON object; a file part gives its file name. */
    private fun formFields(text: String, type: String): JSONObject {
        val form = JSONObject()
        MultipartReader(Buffer().writeUtf8(text), type.substringAfter("boundary=").trim('"')).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                form.put(name, Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: part.body.readUtf8())
            }
        }
        return form
    }

    private fun json(status: Int, body: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}
