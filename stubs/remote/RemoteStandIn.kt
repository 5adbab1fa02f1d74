/*
 * Stand-in for the remote HTTPS servers that the app reaches by name (not the real servers): one
 * HTTPS server on this machine, port 443, that answers each host name with the site registered for
 * it. stubs/remote/hosts maps those names to this machine and target/stubs/truststore.p12 trusts its
 * certificate (certificate.sh); ./start and the tests give both to the JVM as settings, so the
 * app's own URLs reach it unchanged. Each site answers from small data files of its own.
 *   ./stubs/run remote [port] starts it with every site in SITES (on another port than 443 when the
 *                             machine's 443 is taken; the app then needs URLs with that port)
 */
package stubs.remote

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** The sites that `./stubs/run remote` serves, by host name. */
val SITES: Map<String, () -> HttpHandler> = mapOf(
    "vrstore.example" to { StoreSite() },
    "api.updates.example" to { UpdateApiSite() },
    "apk.downloads.example" to { ApkDownloadSite() },
    "securecdn-standin.oculus.com" to { InstallerCdnSite() },
    "api.vrstore.example" to { StoreApiSite() },
    "cdn.vrstore.example" to { StoreCdnSite() },
)

class RemoteStandIn(private val port: Int = 443, private val dir: File = File("target/stubs")) {
    private val sites = linkedMapOf<String, HttpHandler>()
    private var server: HttpsServer? = null

    fun site(host: String, handler: HttpHandler) = apply { sites[host] = handler }

    fun start() = apply {
        val keys = KeyStore.getInstance("PKCS12")
        File(dir, "server.p12").inputStream().use { keys.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it, "remote-stand-in").apply { isDaemon = true } }
            createContext("/") { exchange ->
                val site = sites[exchange.requestHeaders.getFirst("Host")?.substringBefore(':')]
                if (site == null) exchange.reply(404, "no such site") else site.handle(exchange)
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        (server?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        server = null
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()
    }
}

/** Sends a whole reply and closes the exchange. */
fun HttpExchange.reply(status: Int, body: ByteArray, type: String = "application/octet-stream") {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    // Not `use`: a client gone early must not reach Kotlin's suppressed-exception path, which looks
    // up Android's Build on a stand-in thread that may outlive a test's Android environment.
    try {
        responseBody.write(body)
    } finally {
        responseBody.close()
    }
}

fun HttpExchange.reply(status: Int, text: String, type: String = "text/plain; charset=utf-8") =
    reply(status, text.toByteArray(), type)

fun main(args: Array<String>) {
    val standIn = RemoteStandIn(args.firstOrNull()?.toInt() ?: 443)
    SITES.forEach { (host, site) -> standIn.site(host, site()) }
    standIn.start()
    println("remote stand-in on port ${args.firstOrNull() ?: 443} for ${SITES.keys.joinToString()}")
    Thread.currentThread().join()
}
