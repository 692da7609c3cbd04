/*
 * Checks Logger's listeners directly: lines reach a listener only while it is registered, and
 * removal inside a callback doesn't break the current line.
 */
package socket.mbos.io.util

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LoggerTest {

    @Test
    fun listenersGetInfoAndErrorUntilRemoved() = runBlocking {
        val lines = mutableListOf<String>()
        val id = Logger.addListener(generateId()) { lines.add(it.toString()) }
        Logger.info("one")
        Logger.error("two")
        Logger.removeListener(id)
        Logger.info("three")
        assertEquals(2, lines.size)
        assertTrue(lines[0].endsWith(" -> one") && lines[1].endsWith(" -> two"), lines.toString())
    }

    @Test
    fun listenersLeavingDuringLineDoNotFailIt() = runBlocking {
        // Each call removes both listeners, so the list shrinks while info is delivering. The test
        // passes if info returns normally.
        val leave: suspend (LogInfo) -> Unit = { Logger.removeListener("a"); Logger.removeListener("b") }
        Logger.addListener("a", leave)
        Logger.addListener("b", leave)
        Logger.info("one")
    }
}
