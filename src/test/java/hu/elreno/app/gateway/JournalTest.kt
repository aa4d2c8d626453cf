/*
 * Drives the Journal directly on a fresh database for each test. Rows enter as leased, are moved
 * by setState and markDispatching, and part-level sent and delivery results settle each message's
 * final state. Every transition queues an event that pendingEvents returns. The events helper
 * flattens each one to event/part/code, where part 0 marks the whole message and a positive part
 * marks one part.
 */
package hu.elreno.app.gateway

import androidx.test.core.app.ApplicationProvider
import hu.elreno.app.store.Journal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The journal's message state machine and the events it queues for the server. */
@RunWith(RobolectricTestRunner::class)
class JournalTest {
    private lateinit var j: Journal

    @Before
    fun freshJournal() {
        j = freshJournal(ApplicationProvider.getApplicationContext())
    }

    private fun events(): List<String> {
        // The first element of the pair is the event ids, which the delivery test later passes to
        // deleteEvents.
        val arr = j.pendingEvents(100).second
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { "${it.getString("event")}/${it.getInt("part")}/${it.optString("code")}" }
    }

    @Test
    fun reLeasingMovesOnlyReleasedOrRevokedRowsAndDispatchNeedsAccepted() {
        j.insertLeased("L1", "m1", "+36301234567", "hi", "campaign")
        // A second lease for m1 while it is still leased is not taken, and the row keeps L1.
        j.insertLeased("L2", "m1", "+36301234567", "other", null)
        assertEquals("L1", j.messagesIn(Journal.LEASED).single().leaseId)
        // Dispatch is refused while the message is only leased; it needs ACCEPTED.
        assertFalse(j.markDispatching("m1", 1))
        j.setState("m1", Journal.RELEASED)
        // After release the message is leased again under L3, and it stays a campaign message even
        // though this insert passes null.
        j.insertLeased("L3", "m1", "+36301234567", "hi", null)
        val m = j.messagesIn(Journal.LEASED).single()
        assertEquals("L3", m.leaseId)
        assertTrue(m.isCampaign)
        j.setState("m1", Journal.ACCEPTED)
        assertTrue(j.markDispatching("m1", 2))
        // A second mark for the same message is refused, so exactly one dispatching event is
        // queued.
        assertFalse(j.markDispatching("m1", 2))
        assertEquals(listOf("dispatching/0/"), events())
    }

    @Test
    fun partResultsFinalizeTheMessageAndDropItsBody() {
        for (id in listOf("ok", "mixed", "bad", "lost")) {
            j.insertLeased("L", id, "+36301234567", "body", null)
            j.setState(id, Journal.ACCEPTED)
            j.markDispatching(id, 2)
        }
        // recordSent returns null until every part has reported, and the last report returns the
        // settled state.
        assertNull(j.recordSent("ok", 1, true, false, null))
        assertEquals(Journal.SUBMITTED, j.recordSent("ok", 2, true, false, null))
        j.recordSent("mixed", 1, true, false, null)
        // One sent and one failed part give UNKNOWN; two failed parts give FAILED, and the
        // message-level event takes the last part's code.
        assertEquals(Journal.UNKNOWN, j.recordSent("mixed", 2, false, true, "sent_rc_2"))
        j.recordSent("bad", 1, false, true, "sent_rc_2")
        assertEquals(Journal.FAILED, j.recordSent("bad", 2, false, true, "sent_rc_4"))
        j.markUnknown("lost", "no_sent_result")
        // A late result changes nothing once the message is final.
        assertNull(j.recordSent("lost", 1, true, false, null))
        // markUnknown on a message already SUBMITTED leaves it SUBMITTED, as the state check below
        // shows.
        j.markUnknown("ok", "no_sent_result")

        assertEquals(Journal.SUBMITTED, j.state("ok"))
        assertEquals(Journal.UNKNOWN, j.state("lost"))
        // All four messages are final, and none keeps its body.
        assertEquals(listOf(null, null, null, null),
            j.messagesIn(Journal.SUBMITTED, Journal.UNKNOWN, Journal.FAILED).map { it.body })
        assertEquals("sent_rc_4", j.parts("bad")!!.lastCode)
        assertTrue(events().containsAll(listOf("submitted/1/", "submitted/0/", "unknown/0/sent_rc_2",
            "failed/2/sent_rc_4", "failed/0/sent_rc_4", "unknown/0/no_sent_result")))
    }

    @Test
    fun deliveryReportsCountPerPartAndOneFailureFailsTheMessage() {
        for (id in listOf("a", "b")) {
            j.insertLeased("L", id, "+36301234567", "body", null)
            j.setState(id, Journal.ACCEPTED)
            j.markDispatching(id, 2)
            j.recordSent(id, 1, true, false, null)
            j.recordSent(id, 2, true, false, null)
        }
        // Delivery is counted per part: after one of two reports the message stays SUBMITTED, and
        // after both it is DELIVERED.
        j.recordDelivery("a", 1, true, null)
        assertEquals(Journal.SUBMITTED, j.state("a"))
        j.recordDelivery("a", 2, true, null)
        assertEquals(Journal.DELIVERED, j.state("a"))
        // One failed part report makes the message DELIVERY_FAILED even though the other part is
        // delivered, and the failing code is carried to the message-level event.
        j.recordDelivery("b", 1, false, "status_64")
        j.recordDelivery("b", 2, true, null)
        assertEquals(Journal.DELIVERY_FAILED, j.state("b"))

        val (ids, arr) = j.pendingEvents(100)
        // Ids and array entries match one to one, so deleting these ids clears every pending
        // event.
        assertEquals(ids.size, arr.length())
        assertTrue(events().containsAll(listOf("delivered/0/", "delivery_failed/1/status_64", "delivery_failed/0/status_64")))
        j.deleteEvents(ids)
        assertEquals(0, j.pendingEventCount())
    }
}
