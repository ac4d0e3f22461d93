/*
 * Runs a caller-supplied graceful close on one daemon thread while a second daemon thread arms a
 * timeout. If the timer fires before the returned future is done, it calls onTimeout, then
 * forceClose, and interrupts the closing thread. The close thread then runs forceClose, stops the
 * timer, shuts down both executors, and completes the future normally or with the graceful-close
 * error.
 */
package com.daldanex.modernvoicechat.transport

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class QuicServerShutdownCoordinator(
    private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
) {
    fun closeAsync(
        closeGracefully: () -> Unit,
        forceClose: () -> Unit,
        onTimeout: () -> Unit = {},
    ): CompletableFuture<Void?> {
        val completion = CompletableFuture<Void?>()
        // Lets the timer interrupt the thread running closeGracefully; it is cleared before
        // cleanup so that later cleanup is not interrupted.
        val closeThread = AtomicReference<Thread?>()
        val closeExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ModernVoiceChat-QuicShutdown").apply {
                isDaemon = true
            }
        }
        val timeoutExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "ModernVoiceChat-QuicShutdownTimeout").apply {
                isDaemon = true
            }
        }

        timeoutExecutor.schedule(
            {
                // The future completes only after the finally block, so forceClose can run both
                // here and there.
                if (!completion.isDone) {
                    onTimeout()
                    runCatching { forceClose() }
                    closeThread.get()?.interrupt()
                }
            },
            timeoutMillis,
            TimeUnit.MILLISECONDS,
        )

        closeExecutor.execute {
            closeThread.set(Thread.currentThread())
            var failure: Throwable? = null
            try {
                closeGracefully()
            } catch (error: Throwable) {
                failure = error
            } finally {
                closeThread.set(null)
                runCatching { forceClose() }
                // shutdownNow cancels the pending timeout task, and shutdown lets this running
                // task finish.
                timeoutExecutor.shutdownNow()
                closeExecutor.shutdown()
            }

            if (failure == null) {
                completion.complete(null)
            } else {
                completion.completeExceptionally(failure)
            }
        }
        return completion
    }

    companion object {
        const val DEFAULT_TIMEOUT_MILLIS = 2_000L
    }
}
