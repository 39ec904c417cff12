/*
 * Feeds one tracker a scripted series of Sparkplug messages and checks what check returns for
 * each: null while the seq continues its edge node's chain, otherwise the number of messages
 * missed. The tracker keeps state between calls, so each assertion depends on the ones before it.
 */
package de.zentevex.mqttfx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.zentevex.mqttfx.entities.SparkplugMessage;
import de.zentevex.mqttfx.ui.sparkplug.SparkplugHistoryRow;

import org.junit.jupiter.api.Test;

class SparkplugSeqChainTrackerTest {

    private final SparkplugSeqChainTracker tracker = new SparkplugSeqChainTracker();

    @Test
    void seqChainRunsInOrderReportsGapsRestartsOnNbirthAndWrapsAt256() {
        assertNull(check("NBIRTH", "E1", 0));
        assertNull(check("NDATA", "E1", 1));
        // device messages continue the chain of their edge node
        assertNull(check("DDATA", "E1", 2));
        // Seq 3 is skipped after 2, so one message is missed.
        assertEquals(1L, check("NDATA", "E1", 4));
        // another edge node has a chain of its own
        assertNull(check("NDATA", "E2", 9));
        // NBIRTH restarts the chain without a gap
        assertNull(check("NBIRTH", "E1", 0));
        assertNull(check("NDATA", "E1", 1));

        assertNull(check("NBIRTH", "E1", 254));
        assertNull(check("NDATA", "E1", 255));
        // After 255 the chain wraps to 0, not 256.
        assertNull(check("NDATA", "E1", 0));
        assertNull(check("NBIRTH", "E1", 254));
        SparkplugMessage afterWrap = message("NDATA", "E1", 1);
        // From 254 the next expected seqs are 255 and then 0, so seq 1 counts two missed.
        assertEquals(2L, tracker.check(afterWrap));
        afterWrap.missedMessagesBeforeProperty().set(2L);
        // With the missed count of 2 set just above, the gap row's range runs across the wrap.
        assertEquals("255-0", SparkplugHistoryRow.gap(afterWrap).getMissingSeqRange());
    }

    private Long check(String type, String edgeNode, long seq) {
        return tracker.check(message(type, edgeNode, seq));
    }

    private static SparkplugMessage message(String type, String edgeNode, long seq) {
        SparkplugMessage message = SparkplugMessage.from("spBv1.0/G1/" + type + "/" + edgeNode, "spBv1.0", "G1", type, edgeNode, new byte[0]);
        message.seqProperty().set(seq);
        return message;
    }
}
