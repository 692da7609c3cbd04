/*
 * Pairs a topic name with one connection id for listing.
 */
package socket.mbos.io.topics

data class TopicConnection(val topic: String, val connectionId: String)
