/*
 * Prints info and error messages to standard output with a level tag and a timestamped LogInfo,
 * then passes that same LogInfo to every registered listener in turn.
 */
package socket.mbos.io.util

import java.util.Date
import java.util.concurrent.ConcurrentHashMap

object Logger {

    private val listeners = ConcurrentHashMap<String, suspend (LogInfo) -> Unit>()

    fun addListener(id: String, listener: suspend (LogInfo) -> Unit): String =
        id.also { listeners[id] = listener }

    fun removeListener(id: String) {
        listeners.remove(id)
    }

    suspend fun info(message: String) {
        LogInfo(Date(), message).also { info ->
            println("[INFO] $info")

            listeners.forEach { (_, listener) -> listener(info) }
        }
    }

    suspend fun error(message: String) {
        LogInfo(Date(), message).also { info ->
            println("[ERROR] $info")

            listeners.forEach { (_, listener) -> listener(info) }
        }
    }
}
