// Stand-in for the club backend (stubs/): the real one can't be had here. An HTTPS server on this
// machine for the backend's host names (the hosts file and standin.p12 beside this file, given to
// the JVM in surefire's argLine, point them here). It answers the config request with config.json's
// key-values, keeps the events posted to report/send, and serves the files of this folder under
// /assets/. failNext makes it answer the next request for a path with a given status and body.
package clubbackend

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ClubBackend(private val dir: File = File(System.getProperty("backend.dir", "stubs/backend"))) {
    val config: MutableMap<String, String> =
        Gson().fromJson(File(dir, "config.json").readText(), object : TypeToken<MutableMap<String, String>>() {}.type)

    /** Each event posted to report/send: its type, its data map and, for native reports, qapm. */
    val events = CopyOnWriteArrayList<Map<String, Any?>>()

    /** The host and path of each request, in the order they came. */
    val requests = CopyOnWriteArrayList<String>()

    private val faults = CopyOnWriteArrayList<Triple<String, Int, String>>()
    private var server: HttpsServer? = null

    fun failNext(path: String, code: Int, body: String) {
        faults.add(Triple(path, code, body))
    }

    /** The data of each event of that name. */
    fun events(name: String): List<Map<*, *>> = events.map { it["data"] as Map<*, *> }.filter { it["name"] == name }

    fun start(): ClubBackend {
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(File(dir, "standin.p12")).use { keyStore.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(exchange.requestHeaders.getFirst("Host").substringBefore(":") + path)
        val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
        val body = (if (gzip) GZIPInputStream(exchange.requestBody) else exchange.requestBody).readBytes().decodeToString()
        val fault = faults.firstOrNull { it.first == path }?.also { faults.remove(it) }
        when {
            fault != null -> send(exchange, fault.second, fault.third.toByteArray())
            path == "/config/get_kv" -> send(exchange, 200, ok(mapOf("kv" to config)))
            path == "/report/send" -> {
                events.add(Gson().fromJson(body, object : TypeToken<Map<String, Any?>>() {}.type))
                send(exchange, 200, ok(emptyMap()))
            }
            path.startsWith("/assets/") && File(dir, path.removePrefix("/assets/")).isFile ->
                send(exchange, 200, File(dir, path.removePrefix("/assets/")).readBytes())
            else -> send(exchange, 404, "no such api: $path".toByteArray())
        }
    }

    private fun ok(fields: Map<String, Any>): ByteArray =
        Gson().toJson(mapOf("error" to mapOf("result" to 0, "errmsg" to "ok")) + fields).toByteArray()

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private companion object {
        val PASSWORD = "changeit".toCharArray()
    }
}
