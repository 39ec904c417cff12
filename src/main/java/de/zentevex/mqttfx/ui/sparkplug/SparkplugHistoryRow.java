/*
 * A row in the history table. It is either a message row made by of, or a gap row made by gap from
 * the message that follows the missed seq values. A gap row has a null message, which isGap
 * checks, and it holds the missed count and the range of missing seq values, wrapped into 0..255.
 */
package de.zentevex.mqttfx.ui.sparkplug;

import de.zentevex.mqttfx.entities.SparkplugMessage;

/**
 * One row of the history table, either a regular message or a marker for
 * missed sequence numbers before the following message.
 */
public class SparkplugHistoryRow {

	private final SparkplugMessage message;
	private final Long missedCount;
	private final long firstMissingSeq;
	private final long lastMissingSeq;

	private SparkplugHistoryRow(SparkplugMessage message, Long missedCount, long firstMissingSeq, long lastMissingSeq) {
		this.message = message;
		this.missedCount = missedCount;
		this.firstMissingSeq = firstMissingSeq;
		this.lastMissingSeq = lastMissingSeq;
	}

	public static SparkplugHistoryRow of(SparkplugMessage message) {
		return new SparkplugHistoryRow(message, null, 0, 0);
	}

	public static SparkplugHistoryRow gap(SparkplugMessage following) {
		long missed = following.getMissedMessagesBefore();
		long seq = following.getSeq();
		// Example: seq 2 with 5 missed gives first (2-5+256)%256 = 253 and last 1, so the range is
		// "253-1".
		long first = ((seq - missed) + 256) % 256;
		long last = ((seq - 1) + 256) % 256;
		return new SparkplugHistoryRow(null, missed, first, last);
	}

	public boolean isGap() {
		return message == null;
	}

	public SparkplugMessage getMessage() {
		return message;
	}

	public Long getMissedCount() {
		return missedCount;
	}

	public long getFirstMissingSeq() {
		return firstMissingSeq;
	}

	public String getMissingSeqRange() {
		// When only one message is missing, first equals last and the range shows a single number.
		return firstMissingSeq == lastMissingSeq ? String.valueOf(firstMissingSeq) : firstMissingSeq + "-" + lastMissingSeq;
	}
}
