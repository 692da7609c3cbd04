/*
 * Keeps one shared Topic per name, made on first lookup, and flattens all topics' connections into
 * one list.
 */
package socket.mbos.io.topics

import java.util.concurrent.ConcurrentHashMap

object TopicCollection {

    private val topics = ConcurrentHashMap<String, Topic>()

    fun findTopic(name: String): Topic =
        if (topics.containsKey(name)) topics[name]!!
        else Topic(name).let { topics.putIfAbsent(name, it) ?: it }

    fun allConnections(): List<TopicConnection> {
        val connections = mutableListOf<TopicConnection>()
        topics.forEach { (_, topic) -> connections.addAll(topic.getAll()) }
        return connections
    }
}
