/*
 * Reads named call parameters for websocket sessions and pipeline handlers, returning null when a
 * name is absent.
 */
@file:JvmName("RouteUtilKt")

package socket.mbos.io.util

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.websocket.WebSocketServerSession
import io.ktor.util.pipeline.PipelineContext
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close

// Closes the session with a protocol error when the parameter is missing.
suspend fun WebSocketServerSession.parameter(name: String): String? =
    call.parameters[name] ?: run {
        close(CloseReason(CloseReason.Codes.PROTOCOL_ERROR, "$name not provided."))
        null
    }

/**
 * Unlike the websocket version, a missing parameter only yields null; nothing is closed.
 */
fun PipelineContext<Unit, ApplicationCall>.parameter(name: String): String? =
    call.parameters[name]
