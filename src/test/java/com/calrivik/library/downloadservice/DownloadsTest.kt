package com.calrivik.library.downloadservice

import android.content.Context
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.calrivik.library.util.DataStoreUtils
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var ds: DataStoreUtils
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        ds = DataStoreUtils(context)
        // Serves "/model.bin" only; any other path is 404.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = "model data".toByteArray()
            if (exchange.requestURI.path == "/model.bin") {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        System.setProperty("calrivik.download.base", "http://127.0.0.1:${server.address.port}/")
    }

    @After
    fun tearDown() {
        server.stop(0)
        System.clearProperty("calrivik.download.base")
        DataStoreUtils.instance = null
    }

    private fun assertNothingInstalled(spec: DownloadSpec) {
        val target = File(context.filesDir, spec.fileName)
        assertThrows(IOException::class.java) { runBlocking { downloadSpec(context, ds, spec) } }
        assertFalse(target.exists())
        assertFalse(File(target.path + ".part").exists())
        val progress = runBlocking { ds.dataStore.data.first()[doublePreferencesKey("progress_" + spec.fileName)] }
        assertEquals(0.0, progress ?: 0.0, 0.0)
    }

    @Test
    fun shaMismatchInstallsNothing() {
        assertNothingInstalled(DownloadSpec("whisper/model.bin", "model", "model.bin", "00".repeat(32)))
    }

    @Test
    fun httpErrorInstallsNothing() {
        assertNothingInstalled(DownloadSpec("whisper/missing.bin", "model", "missing.bin", null))
    }
}
