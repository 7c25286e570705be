package com.calrivik.library.downloadservice

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

/**
 * A download host on 127.0.0.1 for the tests, set as the download base address: serves what
 * [files] gives for a path (without its leading "/"), 404 when it gives null. With [gate], each
 * body stops halfway until the gate opens.
 */
class TestServer(private val gate: CountDownLatch? = null, private val files: (String) -> ByteArray?) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files(exchange.requestURI.path.removePrefix("/"))
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            if (body != null) {
                exchange.responseBody.write(body, 0, body.size / 2)
                exchange.responseBody.flush()
                gate?.await()
                exchange.responseBody.write(body, body.size / 2, body.size - body.size / 2)
            }
            exchange.close()
        }
        start()
        System.setProperty("calrivik.download.base", "http://127.0.0.1:${address.port}/")
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("calrivik.download.base")
    }
}
