/*
 * Starts a Netty server on port 8080 whose module installs WebSockets and Gson content
 * negotiation, then adds the connection and socket routes. The tests load this same module.
 */
package socket.mbos.io

import com.google.gson.ToNumberPolicy
import io.ktor.serialization.gson.gson
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import socket.mbos.io.routes.connectionRouting
import socket.mbos.io.routes.socketRouting

fun main() {
    // With wait = true, main blocks until the engine stops, which keeps the process running.
    embeddedServer(Netty, port = 8080, module = Application::module).start(wait = true)
}

fun Application.module() {
    install(WebSockets)
    install(ContentNegotiation) {
        // Numbers keep the text they were sent with, so {"n":1} is not relayed as {"n":1.0}.
        gson { setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER) }
    }
    routing {
        connectionRouting()
        socketRouting()
    }
}
