/*
 * Runs the real module in a test engine with a WebSocket client to check the relay end to end, and
 * checks one Topic directly through a proxy session. relayTest supplies the client, and
 * connections reads GET /connections. awaitConnections polls that list because the server
 * registers and removes sessions asynchronously, so each test waits for the expected count before
 * it acts or asserts.
 */
package socket.mbos.io

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import socket.mbos.io.topics.Topic
import socket.mbos.io.topics.TopicConnection
import socket.mbos.io.util.generateId
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ApplicationTest {

    /**
     * Each call starts a fresh application with module(), so the routes and Gson settings are the
     * ones main uses.
     */
    private fun relayTest(block: suspend ApplicationTestBuilder.(HttpClient) -> Unit) = testApplication {
        application { module() }
        block(createClient { install(WebSockets) })
    }

    /**
     * Decodes the listed connections into TopicConnection and keeps only those of one topic.
     */
    private suspend fun HttpClient.connections(topic: String): List<TopicConnection> =
        Gson().fromJson(get("/connections").bodyAsText(), Array<TopicConnection>::class.java)
            .filter { it.topic == topic }

    // Sessions are registered by the server after the handshake, so wait until they are listed.
    private suspend fun HttpClient.awaitConnections(topic: String, count: Int) =
        withTimeout(5000) { while (connections(topic).size != count) delay(20) }

    @Test
    fun subscriberIsListedUntilItCloses() = relayTest { client ->
        client.webSocket("/connect/listed") {
            client.awaitConnections("listed", 1)
            // The test requires the id the server generated to be 36 characters long.
            assertEquals(36, client.connections("listed").single().connectionId.length)
        }
        // Leaving the block closes the session, but the server removes it later, so wait for zero.
        client.awaitConnections("listed", 0)
    }

    @Test
    fun eventReachesOnlyItsTopicAsSent() = relayTest { client ->
        val body = """{"title":"rain","n":1,"tags":["a","b"]}"""
        client.webSocket("/connect/a") {
            val a = this
            client.webSocket("/connect/b") {
                client.awaitConnections("a", 1)
                client.awaitConnections("b", 1)
                val response = client.post("/event/a") {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                assertEquals(HttpStatusCode.OK, response.status)
                // Session a must get the body text exactly, with 1 not rewritten as 1.0.
                assertEquals(body, (a.incoming.receive() as Frame.Text).readText())
                // Here incoming belongs to b, which must stay silent for 300 ms.
                assertNull(withTimeoutOrNull(300) { incoming.receive() })
            }
        }
    }

    @Test
    fun sessionJoiningDuringEventLeavesTheRestServed() = runBlocking {
        val topic = Topic("joining")
        var sent = 0
        // Every call the topic makes on this proxy increments sent. The first call adds a third
        // session to the topic while sendMessage is still running.
        val session = Proxy.newProxyInstance(Topic::class.java.classLoader, arrayOf(DefaultWebSocketSession::class.java)) { proxy, _, _ ->
            if (sent++ == 0) topic.add(generateId(), proxy as DefaultWebSocketSession)
        } as DefaultWebSocketSession
        topic.add("a", session)
        topic.add("b", session)
        topic.sendMessage("x")
        // At least two calls means b was still reached after the topic changed during the send.
        assertTrue(sent >= 2)
    }

    @Test
    fun malformedEventIsBadRequest() = relayTest { client ->
        val response = client.post("/event/a") {
            contentType(ContentType.Application.Json)
            // The JSON is cut off after the key, so the event endpoint must reject it.
            setBody("""{"title":""")
        }
        assertEquals(HttpStatusCode.BadRequest, response.status)
    }

    @Test
    fun logStreamNamesRequestsAndSessions() = relayTest { client ->
        client.webSocket("/connect/weather") {
            client.awaitConnections("weather", 1)
            val id = client.connections("weather").single().connectionId
            client.webSocket("/logs") {
                // The listener is registered after the handshake: ask again until a line comes.
                val line = withTimeout(5000) {
                    var frame: Frame? = null
                    while (frame == null) {
                        client.get("/connections")
                        frame = withTimeoutOrNull(100) { incoming.receive() }
                    }
                    (frame as Frame.Text).readText()
                }
                // The line must name the request and list the weather subscriber with its id.
                assertTrue("GET /connections" in line && "topic=weather, connectionId=$id" in line, line)
            }
        }
    }
}
