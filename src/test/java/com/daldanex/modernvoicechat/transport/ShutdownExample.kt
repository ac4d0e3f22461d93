/*
 * Runs the coordinator once with a 500 ms limit and prints each callback and the final outcome, so
 * a close argument above 500 ms shows the timeout path.
 */
package com.daldanex.modernvoicechat.transport

// Example: shuts down a stand-in server whose graceful close sleeps for args[0] ms (default 100).
fun main(args: Array<String>) {
    val closeMillis = args.firstOrNull()?.toLong() ?: 100L
    val timeoutMillis = 500L
    val future = QuicServerShutdownCoordinator(timeoutMillis).closeAsync(
        closeGracefully = {
            println("graceful close: sleeping $closeMillis ms")
            Thread.sleep(closeMillis)
            println("graceful close: returned")
        },
        forceClose = { println("force close") },
        onTimeout = { println("timeout: $timeoutMillis ms passed") },
    )
    // Unwraps the ExecutionException to print the close's own error.
    runCatching { future.get() }
        .onSuccess { println("outcome: closed") }
        .onFailure { println("outcome: failed with ${it.cause ?: it}") }
}
