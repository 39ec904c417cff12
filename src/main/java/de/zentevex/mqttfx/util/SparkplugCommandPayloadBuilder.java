package de.zentevex.mqttfx.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;

/**
 * Builds Sparkplug B command payloads.
 */
public final class SparkplugCommandPayloadBuilder {

	// Standard Sparkplug B control metrics.
	public static final String NODE_REBIRTH_METRIC = "Node Control/Rebirth";
	public static final String DEVICE_REBIRTH_METRIC = "Device Control/Rebirth";

	private SparkplugCommandPayloadBuilder() {
	}

	/**
	 * Builds the rebirth payload for a node or device level rebirth, with the rebirth
	 * metric set to <code>true</code>.
	 */
	public static byte[] rebirthPayload(boolean device) throws Exception {
		// A rebirth is always sent as a Boolean metric set to true.
		String metricName = device ? DEVICE_REBIRTH_METRIC : NODE_REBIRTH_METRIC;
		return commandPayload(metricName, MetricDataType.Boolean, Boolean.TRUE);
	}

	/**
	 * Builds an encoded Sparkplug B payload with the given metric.
	 */
	public static byte[] commandPayload(String metricName, MetricDataType dataType, Object value) throws Exception {
		// The payload carries exactly this one metric.
		Metric metric = new Metric.MetricBuilder(metricName, dataType, value).createMetric();
		List<Metric> metrics = new ArrayList<>();
		metrics.add(metric);
		// The timestamp is taken at build time, not at send time.
		SparkplugBPayload payload = new SparkplugBPayload(new Date(), metrics);
		return new SparkplugBPayloadEncoder().getBytes(payload, false);
	}
}
