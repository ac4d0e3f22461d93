/*
 * Tests that closeAsync runs the graceful close, calls force close after it in every outcome,
 * calls onTimeout only on overrun, and fails the future with the close's own error.
 */
package com.daldanex.modernvoicechat.transport

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertSame

class QuicServerShutdownCoordinatorTest {
    private val coordinator = QuicServerShutdownCoordinator(timeoutMillis = 200)
    /**
     * Thread-safe list, since the callbacks can run on threads other than the test's.
     */
    private val calls = CopyOnWriteArrayList<String>()
    /**
     * Force close records itself and then throws, so each test also shows that this failure does
     * not change the future's outcome.
     */
    private val forceClose = { calls += "force"; error("force close failed") }
    private val onTimeout = { calls += "timeout" }

    @Test
    fun promptCloseCompletesThenForceClosesWithoutTimeout() {
        coordinator.closeAsync({ calls += "graceful" }, forceClose, onTimeout).get(5, TimeUnit.SECONDS)
        // Waits past the 200 ms limit to show that onTimeout is not called late.
        Thread.sleep(400)
        assertEquals(listOf("graceful", "force"), calls)
    }

    @Test
    fun overrunTimesOutForceClosesAndInterruptsTheClose() {
        val future = coordinator.closeAsync({ Thread.sleep(10_000) }, forceClose, onTimeout)
        val failure = assertFailsWith<ExecutionException> { future.get(5, TimeUnit.SECONDS) }
        // The overrunning close is interrupted, and that interruption becomes the future's
        // failure.
        assertIs<InterruptedException>(failure.cause)
        assertEquals(listOf("timeout", "force", "force"), calls)
    }

    @Test
    fun failingCloseStillForceClosesAndFailsWithItsError() {
        val error = IllegalStateException("close failed")
        val future = coordinator.closeAsync({ throw error }, forceClose, onTimeout)
        val failure = assertFailsWith<ExecutionException> { future.get(5, TimeUnit.SECONDS) }
        assertSame(error, failure.cause)
        assertEquals(listOf("force"), calls)
    }
}
