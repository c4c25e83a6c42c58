// Stand-in for the app's cloud servers (relay.example, files.example, downloads.example, updates.example),
// on loopback: an HTTPS tunnel proxy with its own CA, reached through https.proxyHost/Port and a trust store.
package com.selvinex.ptt.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import okio.ByteString
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * One MockWebServer answering for every cloud host of the app, routed by Host (or :authority).
 * [modelsDir]/<code>/ is served as https://downloads.example/models/vosk-<code>.zip; [update] is served
 * as https://updates.example/cohort/version.json (null: 404).
 */
class CloudStandIn(
    val modelsDir: File? = null,
    @Volatile var update: UpdateManifest? = null,
) : Closeable {

    data class UpdateManifest(val versionName: String, val minVersionCode: Int, val url: String)

    private val hosts = listOf("relay.example", "files.example", "downloads.example", "updates.example")
    private val serverCert: HeldCertificate = HeldCertificate.Builder()
        .signedBy(ca)
        .commonName(hosts.first())
        // any other *.example host gets its 404 too
        .apply { (hosts + "*.example").forEach { addSubjectAlternativeName(it) } }
        .build()

    private val server = MockWebServer()
    private val relaySockets: MutableSet<WebSocket> = CopyOnWriteArraySet()
    private val names = AtomicInteger()

    /** Uploaded files by name, as served under https://files.example/files/<name>. */
    val files: MutableMap<String, ByteArray> = ConcurrentHashMap()

    val port: Int get() = server.port

    /** Relay sockets currently connected (registered before their first frame is read). */
    val relaySocketCount: Int get() = relaySockets.size

    private val relay = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { relaySockets += webSocket }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            for (other in relaySockets) if (other !== webSocket) other.send(bytes)
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            relaySockets -= webSocket; webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { relaySockets -= webSocket }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { relaySockets -= webSocket }
    }

    private val dispatcher = object : Dispatcher() {
        // MockWebServer consults peek() before reading a tunnel's CONNECT: UPGRADE_TO_SSL_AT_END makes it
        // answer the CONNECT with 200 and then start TLS.
        override fun peek() = MockResponse().apply { socketPolicy = SocketPolicy.UPGRADE_TO_SSL_AT_END }

        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.method == "CONNECT") return MockResponse().apply { socketPolicy = SocketPolicy.UPGRADE_TO_SSL_AT_END }
            // HTTP/1.1 has Host; MockWebServer passes HTTP/2's :authority through as a header
            val host = (request.getHeader("Host") ?: request.getHeader(":authority") ?: "").substringBefore(':')
            val path = request.path.orEmpty().substringBefore('?')
            return when {
                host == "relay.example" && path == "/ptt" -> MockResponse().withWebSocketUpgrade(relay)
                host == "files.example" && request.method == "POST" && path == "/upload" -> {
                    // the app posts the raw bytes, naming them in X-File-Name (already URL-encoded)
                    val name = request.getHeader("X-File-Name") ?: "f${names.incrementAndGet()}"
                    files[name] = request.body.readByteArray()
                    json(JSONObject().put("url", "https://files.example/files/$name"))
                }
                host == "files.example" && request.method == "GET" && path.startsWith("/files/") ->
                    files[path.removePrefix("/files/")]?.let { bytes(it, "application/octet-stream") } ?: notFound()
                host == "downloads.example" && request.method == "GET" && path.startsWith("/models/vosk-") && path.endsWith(".zip") -> {
                    val code = path.removePrefix("/models/vosk-").removeSuffix(".zip")
                    val dir = modelsDir?.let { File(it, code) }
                    if (code.isEmpty() || code.contains('/') || dir == null || !dir.isDirectory) notFound()
                    else bytes(zipModel(dir, "vosk-model-$code"), "application/zip")
                }
                host == "updates.example" && request.method == "GET" && path == "/cohort/version.json" ->
                    update?.let {
                        json(JSONObject().put("versionName", it.versionName).put("minVersionCode", it.minVersionCode).put("url", it.url))
                    } ?: notFound()
                else -> notFound()
            }
        }
    }

    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())
    private fun bytes(b: ByteArray, type: String) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(b))
    private fun notFound() = MockResponse().setResponseCode(404)

    /** [dir]'s content under the single top-level folder [top], as model zips have. */
    private fun zipModel(dir: File, top: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            dir.walkTopDown().forEach { f ->
                val rel = f.relativeTo(dir).invariantSeparatorsPath
                val name = if (rel.isEmpty()) "$top/" else if (f.isDirectory) "$top/$rel/" else "$top/$rel"
                zip.putNextEntry(ZipEntry(name))
                if (f.isFile) f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    fun start(port: Int = 0): CloudStandIn {
        val serverCerts = HandshakeCertificates.Builder().heldCertificate(serverCert, ca.certificate).build()
        server.useHttps(serverCerts.sslSocketFactory(), tunnelProxy = true)
        server.dispatcher = dispatcher
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    /** PKCS12 file whose only entry is the CA, as a trusted certificate entry. */
    fun writeTrustStore(file: File, password: String = "changeit"): File {
        val ks = KeyStore.getInstance("PKCS12")
        ks.load(null, null)
        ks.setCertificateEntry("cloud-stand-in-ca", ca.certificate)
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { ks.store(it, password.toCharArray()) }
        return file
    }

    /** The JVM settings that point an app at this server. */
    fun jvmProperties(trustStore: File, password: String = "changeit"): Map<String, String> = mapOf(
        "https.proxyHost" to "127.0.0.1",
        "https.proxyPort" to port.toString(),
        "javax.net.ssl.trustStore" to trustStore.absolutePath,
        "javax.net.ssl.trustStorePassword" to password,
        "javax.net.ssl.trustStoreType" to "PKCS12",
    )

    /** Sets [jvmProperties] JVM-wide (before any OkHttpClient is built); returns a function restoring the previous values. */
    fun installJvmProperties(trustStore: File, password: String = "changeit"): () -> Unit {
        val props = jvmProperties(trustStore, password)
        val old = props.keys.associateWith { System.getProperty(it) }
        props.forEach { (k, v) -> System.setProperty(k, v) }
        return { old.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) } }
    }

    /** Closes every relay socket from the server side, as a dropped connection; clients reconnect by themselves. */
    fun dropRelaySockets() {
        // server-side sockets made by MockWebServer have no Call: cancel() NPEs, close() is fine
        relaySockets.toList().forEach { relaySockets -= it; it.close(1001, "dropped") }
    }

    override fun close() {
        dropRelaySockets()
        server.shutdown()
    }

    private companion object {
        /** One CA for every stand-in in this JVM, so a client built for one trusts the next. */
        val ca: HeldCertificate = HeldCertificate.Builder()
            .certificateAuthority(0)
            .commonName("Cloud stand-in CA")
            .build()
    }
}

/** args: [port] [models folder] [update versionName] [minVersionCode] [url]; prints the JVM settings for an app, then keeps running. */
fun main(args: Array<String>) {
    val versionName = args.getOrElse(2) { "0.8.1" }
    val cloud = CloudStandIn(
        File(args.getOrElse(1) { "models" }).absoluteFile,
        CloudStandIn.UpdateManifest(
            versionName,
            args.getOrNull(3)?.toInt() ?: 11,
            args.getOrElse(4) { "https://updates.example/cohort/cohort-$versionName.apk" },
        ),
    ).start(args.getOrNull(0)?.toInt() ?: 0)
    val trustStore = cloud.writeTrustStore(File("target/cloud-truststore.p12").absoluteFile)
    println("Cloud stand-in on 127.0.0.1:${cloud.port}, models from ${cloud.modelsDir}, update ${cloud.update}")
    println(cloud.jvmProperties(trustStore).entries.joinToString(" ") { (k, v) -> "-D$k=$v" })
    Thread.currentThread().join()
}
