// Stand-in for the update server (it can't be had here): serves, over HTTPS on 127.0.0.1:443 with the
// self-signed key that stubs/build.sh makes, the latest version's JSON and that version's APK.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.tordatra.medikairos.updater.BuildConfig
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServerStub(version: String, apk: File) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/stubs/server.p12").inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/" + BuildConfig.PATH_APP_VERSION) {
            send(it, """{"data":{"version":"$version","downloadUrl":"${BuildConfig.BASE_URL}${apk.name}"}}""".toByteArray())
        }
        server.createContext("/${apk.name}") { send(it, apk.readBytes()) }
        server.start()
    }

    private fun send(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
