@file:JvmName("TopicKt")

package socket.mbos.io.topics

import com.google.gson.Gson

/**
 * One Gson instance, shared by all topics, serializes outgoing messages.
 */
internal val gson = Gson()
