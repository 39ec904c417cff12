package de.zentevex.mqttfx.util;

import de.zentevex.mqttfx.entities.SparkplugMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks, whether the seq values of a Sparkplug B message chain follow in sequence.
 * <p>
 * The seq chain runs per edge node, keyed by groupId and edge node id. Node and
 * device messages share one seq chain.
 */
public class SparkplugSeqChainTracker {

	private static final Logger LOGGER = LogManager.getLogger(SparkplugSeqChainTracker.class);
	private static final long SEQ_MODULO = 256;

	/**
	 * One entry per edge node; device messages share their node's entry.
	 */
	private final Map<String, Long> lastSeqPerEdgeNode = new HashMap<>();

	/**
	 * Returns the number of missed messages before the given message. Returns null, if
	 * the seq chain of the edge node is followed.
	 * <p>
	 * The chain is restarted on NBIRTH.
	 */
	public Long check(SparkplugMessage message) {
		Long seq = message.getSeq();
		if (seq == null) {
			return null;
		}
		String edgeNodeKey = message.getGroupId() + "/" + message.getEdgeNodeId();
		if (seq < 0 || seq >= SEQ_MODULO) {
			// Not in the seq range 0..255 - reset the chain
			LOGGER.debug("Non-conform seq {} from edge node {}; resetting chain", seq, edgeNodeKey);
			lastSeqPerEdgeNode.remove(edgeNodeKey);
			return null;
		}
		if ("NBIRTH".equals(message.getMessageType())) {
			// NBIRTH restarts the chain at its seq and never reports a gap against the previous
			// value.
			lastSeqPerEdgeNode.put(edgeNodeKey, seq);
			return null;
		}
		Long last = lastSeqPerEdgeNode.put(edgeNodeKey, seq);
		// The first message seen for an edge node only starts its chain.
		if (last == null) {
			return null;
		}
		if (last.equals(seq)) {
			// Same seq again: the chain continues from it without reporting a gap
			LOGGER.debug("Duplicate seq {} from edge node {}; resetting chain", seq, edgeNodeKey);
			return null;
		}
		long expected = (last + 1) % SEQ_MODULO;
		// The count wraps at 256. With last 254 and seq 1, expected is 255, so 2 are missed (255
		// and 0).
		long missed = ((seq - expected) + SEQ_MODULO) % SEQ_MODULO;
		return missed == 0 ? null : missed;
	}

	public void reset() {
		lastSeqPerEdgeNode.clear();
	}
}
