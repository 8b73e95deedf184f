/*
 * Checks the c4 channel helpers against kotlinx.coroutines: j_2.a is given each capacity and
 * overflow policy and measured by fill, j_2.b serves as a producer's awaitClose, d_2.c links k_2
 * segments, and h_2 is compared by cause. runs and producer are shared through
 * produceAwaitingClose, and they start fresh for each test only because JUnit makes a new instance
 * per test method.
 */
package c4

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: kotlinx.coroutines probes android.os.Build, which only the sandbox can load.
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChannelTest {

    /** How many sends the channel takes without suspending, up to 100, and what it then holds. */
    private fun fill(channel: c_2): Pair<Int, List<Any?>> {
        // trySend succeeds for each value that is accepted; with a drop policy it also reports
        // success when the value is discarded, so taken alone cannot tell buffering from dropping.
        val taken = (1..100).count { channel.trySend(it).isSuccess }
        val held = generateSequence { channel.tryReceive().getOrNull() }.toList()
        return taken to held
    }

    @Test
    fun factoryMakesEachKindOfChannel() {
        // Channel.BUFFERED is -2, so the buffer is f_2.b, 64 slots, and sends 65 to 100 fail.
        assertEquals(64, fill(j_2.a(Channel.BUFFERED, BufferOverflow.SUSPEND, 0)).first)
        assertEquals(100 to listOf(100), fill(j_2.a(Channel.CONFLATED, BufferOverflow.SUSPEND, 0)))
        assertEquals(0, fill(j_2.a(Channel.RENDEZVOUS, BufferOverflow.SUSPEND, 0)).first)
        assertEquals(100, fill(j_2.a(Channel.UNLIMITED, BufferOverflow.SUSPEND, 0)).first)
        assertEquals(3 to listOf(1, 2, 3), fill(j_2.a(3, BufferOverflow.SUSPEND, 0)))
        // Two slots keep 1 and 2, while sends 3 to 100 are discarded yet still count as taken.
        assertEquals(100 to listOf(1, 2), fill(j_2.a(2, BufferOverflow.DROP_LATEST, 0)))
        assertEquals(100 to listOf(100), fill(j_2.a(Channel.RENDEZVOUS, BufferOverflow.DROP_OLDEST, 0)))
        // Mask bit 2 puts the policy back to SUSPEND.
        assertEquals(2, fill(j_2.a(2, BufferOverflow.DROP_LATEST, 2)).first)
    }

    @Test
    fun conflatedChannelRefusesADropPolicy() {
        // CONFLATED is accepted with SUSPEND, but DROP_LATEST is refused with exactly this
        // message.
        val e = assertThrows(IllegalArgumentException::class.java) { j_2.a(Channel.CONFLATED, BufferOverflow.DROP_LATEST, 0) }
        assertEquals("CONFLATED capacity cannot be used with non-default onBufferOverflow", e.message)
    }

    /**
     * Passes the current continuation straight to j_2.b and takes what it returns as either the
     * result or the suspended marker, so the test can call it like a suspend function.
     */
    private suspend fun ProducerScope<Int>.awaitClose(block: () -> Unit): Any? =
        suspendCoroutineUninterceptedOrReturn { j_2.b(this, block, it) }

    private var runs = 0
    private lateinit var producer: ProducerScope<Int>

    /** A producer waiting in awaitClose, its block counting in [runs]. */
    private fun CoroutineScope.produceAwaitingClose() = produce<Int> {
        producer = this
        awaitClose { runs++ }
    }

    @Test
    fun awaitCloseRunsBlockOnceWhenTheChannelCloses() = runBlocking {
        val channel = produceAwaitingClose()
        // runBlocking runs on one thread, so yield is what lets the producer start and reach
        // awaitClose before runs is checked.
        yield()
        assertEquals(0, runs)
        producer.close()
        (channel as Job).join()
        assertEquals(1, runs)
    }

    @Test
    fun awaitCloseRunsBlockOnceOnCancelAndOnlyInsideTheProducer() = runBlocking {
        val channel = produceAwaitingClose()
        yield()
        channel.cancel()
        (channel as Job).join()
        assertEquals(1, runs)

        // Called from a plain runBlocking coroutine rather than from the producer's own, it must
        // throw with this message and leave runs at 1.
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { producer.awaitClose { runs++ } } }
        assertEquals("awaitClose() can only be invoked from the producer context", e.message)
        assertEquals(1, runs)
    }

    @Test
    fun createSegmentLinksTheNextSegment() {
        val previous = k_2(3, null, c_2(1), 0)
        val next = d_2.c.invoke(4L, previous) as k_2
        assertEquals(4L, next.a)
        assertSame(previous, next.b)
        assertSame(previous.e, next.e)
        // A previous segment with a null channel makes d_2.c throw NullPointerException.
        assertThrows(NullPointerException::class.java) { d_2.c.invoke(0L, k_2(-1, null, null, 0)) }
    }

    @Test
    fun closedIsEqualByCause() {
        val cause = RuntimeException("gone")
        assertEquals(h_2(cause), h_2(cause))
        assertEquals(cause.hashCode(), h_2(cause).hashCode())
        // Equality follows the identity of the cause, so a new exception with the same message
        // counts as a different cause.
        assertNotEquals(h_2(cause), h_2(RuntimeException("gone")))
        assertNotEquals(h_2(null), j_2.a_3)
        assertEquals(0, h_2(null).hashCode())
        assertEquals("Closed(null)", h_2(null).toString())
        assertTrue(h_2(null) == h_2(null))
    }
}
