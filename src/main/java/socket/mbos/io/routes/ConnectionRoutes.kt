/*
 * Registers two HTTP endpoints: one returns every connection held by TopicCollection, and one
 * forwards a posted body to a named topic. Neither keeps state of its own; both go through the
 * shared TopicCollection.
 */
package socket.mbos.io.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import socket.mbos.io.topics.TopicCollection
import socket.mbos.io.util.Logger
import socket.mbos.io.util.parameter

/**
 * Connection routes.
 *
 * @GET - /connections: lists all topic connections
 * @POST - /event/{topic}: sends the request body to the given topic
 **/
fun Route.connectionRouting() {

    route("/connections") {
        get {
            val connections = TopicCollection.allConnections()
            call.response.status(HttpStatusCode.OK)
            call.respond(message = connections)
            // This is logged only after the list has been sent to the client.
            Logger.info("GET /connections: $connections")
        }
    }

    route("/event/{topic}") {
        post {
            val topicName = parameter("topic")
            // A null topic name ends the request with 400, and the body is never read.
            if (topicName == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("topic not provided")
                return@post
            }

            val body = call.receive<Any>()
            Logger.info("event to [$topicName]: $body")
            // The 200 reply goes out before the topic is looked up, so the client never learns
            // whether the lookup or the send succeeded.
            call.respond(HttpStatusCode.OK)
            val topic = TopicCollection.findTopic(topicName)
            topic.sendMessage(body)
        }
    }
}
