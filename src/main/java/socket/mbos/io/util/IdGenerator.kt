/*
 * Makes random UUID strings for use as identifiers.
 */
@file:JvmName("IdGeneratorKt")

package socket.mbos.io.util

import java.util.UUID

fun generateId(): String = UUID.randomUUID().toString()
