/*
 * Error reports (job 24): an error the plug-in logs is kept in the data folder, waits while no one
 * is signed in, and is then sent to the appliance with the token and dropped from the folder.
 */
package com.zenvatix.jetbrains

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Stands up a JDK HttpServer on a loopback port whose only context queues each request's
 * Authorization header and body, then drives ErrorReporter through two flushes: one while the
 * token supplier gives null, which must send nothing, and one after the token is set, whose
 * request is taken from the queue. The try/finally clears Log.onError and stops the server even
 * when an assertion fails.
 */
class ErrorReporterTest {
    @Test
    fun loggedErrorsAreKeptThenSentWithTheToken() {
        val got = LinkedBlockingQueue<Pair<String?, String>>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/client-errors") { ex ->
            got += ex.requestHeaders.getFirst("Authorization") to ex.requestBody.readAllBytes().decodeToString()
            ex.sendResponseHeaders(204, -1)
            ex.close()
        }
        server.start()
        try {
            // The file is removed first, so the later contains check and the final empty-file
            // check see only this test's error.
            Files.deleteIfExists(ErrorReporter.path!!)
            var token: String? = null
            ErrorReporter.configure({ "http://127.0.0.1:${server.address.port}/" }, { token })
            Log.error("panel", IllegalStateException("boom"))
            // With no token, flush reports 0 and the logged error stays in the file.
            assertEquals(0, ErrorReporter.flush())
            assertTrue(Files.readString(ErrorReporter.path!!).contains("boom"))

            token = "t1"
            ErrorReporter.flush()
            // poll waits up to ten seconds; if nothing was sent it returns null and the !! fails
            // the test.
            val (auth, body) = got.poll(10, TimeUnit.SECONDS)!!
            assertEquals("Bearer t1", auth)
            val report = Json.parseObject(body).arr("errors").objects().single()
            assertEquals(listOf("extension", "panel", "java.lang.IllegalStateException", "boom"),
                listOf(report.str("side"), report.str("where"), report.str("type"), report.str("message")))
            assertEquals("", Files.readString(ErrorReporter.path!!))
        } finally {
            Log.onError = null
            server.stop(0)
        }
    }
}
