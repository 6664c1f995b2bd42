/*
 * Wraps a suspend block so callers can run it later.
 */
package io.quavomex.app.data.repo

class TransactionBlock(private val block: suspend () -> Any?) {
    suspend fun run(): Any? = block()
}
