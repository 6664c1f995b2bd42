// Stand-in for the OCR model download server (the catalog's tessdata_fast addresses, which this
// machine cannot reach): a small HTTP server on this machine that serves `/<code>.traineddata` from
// Debian's tesseract-ocr-<code> packages. The host (tests, the start command) starts it and points
// the app's model base setting (KEY_OCR_MODEL_BASE) at [OcrModelServer.base]; the app never starts it.
package io.quavomex.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class OcrModelServer private constructor(private val server: HttpServer) : AutoCloseable {
    /** The address to put in the model base setting. */
    val base: String get() = "http://${server.address.hostString}:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        /** Where Debian's tesseract-ocr-<code> packages install their models. */
        private val tessdata = File("/usr/share/tesseract-ocr")

        fun start(): OcrModelServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { exchange ->
                val name = exchange.requestURI.path.substringAfterLast('/')
                val file = tessdata.walk().firstOrNull { it.isFile && it.name == name && name.endsWith(".traineddata") }
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
                }
                exchange.close()
            }
            server.start()
            return OcrModelServer(server)
        }
    }
}
