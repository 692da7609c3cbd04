/*
 * Keeps a named set of websocket sessions keyed by connection id, broadcasts values to them as
 * JSON, and lists them as topic and id pairs.
 */
package socket.mbos.io.topics

import com.google.gson.Gson
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.send

import java.util.concurrent.ConcurrentHashMap

internal val gson = Gson()

open class Topic(val name: String) {

    private val connections = ConcurrentHashMap<String, DefaultWebSocketSession>()

    fun add(id: String, connection: DefaultWebSocketSession) {
        // An id already present has its session replaced.
        connections[id] = connection
    }

    fun remove(id: String) {
        connections.remove(id)
    }

    suspend fun <T> sendMessage(message: T) {
        // The message is serialized anew for every session.
        connections.forEach { (_, session) -> session.send(gson.toJson(message)) }
    }

    fun getAll() = connections.map { (id, _) -> TopicConnection(name, id) }
}
