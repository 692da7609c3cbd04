package socket.mbos.io.util

import java.util.Date

data class LogInfo(val date: Date, val message: String) {

    /**
     * Renders as date, arrow, message; Logger prints the date a second time before this.
     */
    override fun toString(): String =
        "$date -> $message"
}
