package socket.mbos.io.util

import java.util.Date

data class LogInfo(val date: Date, val message: String) {

    /**
     * Renders as date, arrow, message; Logger prints it after the level.
     */
    override fun toString(): String =
        "$date -> $message"
}
