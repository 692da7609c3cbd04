/*
 * Serves two WebSocket endpoints. Each one registers the session under a fresh id, either in a
 * named topic or as a log listener, and holds it until the client closes.
 */
package socket.mbos.io.routes

import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.send
import kotlinx.coroutines.channels.consumeEach
import socket.mbos.io.topics.TopicCollection
import socket.mbos.io.util.Logger
import socket.mbos.io.util.generateId
import socket.mbos.io.util.parameter

/**
 * Socket routes.
 *
 * @WS - /connect/{topic}: subscribes the session to the given topic until it closes
 * @WS - /logs: streams the server's log lines until the session closes
 **/
fun Route.socketRouting() {

    webSocket("/connect/{topic}") {
        val topicName = parameter("topic") ?: return@webSocket
        val id = generateId()
        val topic = TopicCollection.findTopic(topicName)
        topic.add(id, this)
        Logger.info("connected to [$topicName]: $id")
        try {
            // Draining incoming frames suspends until the client closes. The finally then
            // unregisters the id, even when the session ends by error or cancellation.
            incoming.consumeEach { }
        } finally {
            topic.remove(id)
        }
    }

    webSocket("/logs") {
        // The listener writes each log entry to this session as a text frame.
        val id = Logger.addListener(generateId()) { info -> send(info.toString()) }
        try {
            incoming.consumeEach { }
        } finally {
            Logger.removeListener(id)
        }
    }
}
