package socket.mbos.io.topics

import java.util.Collections
import java.util.HashMap

object TopicCollection {

    private val topics = Collections.synchronizedMap(HashMap<String, Topic>())

    /**
     * Creates and registers a topic on first lookup, so an unknown name never fails.
     */
    fun findTopic(name: String): Topic =
        if (topics.containsKey(name)) topics[name]!!
        else Topic(name).also { topics[name] = it }

    /**
     * A session registered in two topics appears once per topic.
     */
    fun allConnections(): List<TopicConnection> {
        val connections = mutableListOf<TopicConnection>()
        topics.forEach { (_, topic) -> connections.addAll(topic.getAll()) }
        return connections
    }
}
