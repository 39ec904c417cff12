/*
 * Checks that the Jackson ObjectMapper from org.codehaus reads JSON templates into the Sparkplug
 * entity classes. It reads a whole EoN file with one payload holding one metric, then a payload
 * template on its own. Both reads embed the METRIC string, so both exercise the same metric fields
 * through the property accessors the entities expose.
 */
package de.zentevex.mqttfx.exchange;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.mqttfx.entities.SparkplugEoN;
import de.zentevex.mqttfx.entities.SparkplugMetric;
import de.zentevex.mqttfx.entities.SparkplugPayload;

import java.nio.file.Files;
import java.nio.file.Path;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SparkplugEoNDeserializerTest {

    /**
     * timestamp and value are JSON strings, while alias is a number that comes back as the long 7
     * and dataType a name that comes back as MetricDataType.Double, so the deserializer has to
     * convert each of them.
     */
    private static final String METRIC = """
            {"name": "Temperature", "timestamp": "1700000000000", "dataType": "Double", "value": "21.5",
             "dateTimeOnPublish": true, "isTransient": false, "isHistorical": true, "isNull": false, "alias": 7,
             "metaData": {"description": "room"}, "properties": [{"name": "engUnit", "dataType": "String", "value": "C"}]}
            """;

    @Test
    void eonTemplateJsonFileReadsIntoAnEoNWithPayloadsAndMetrics(@TempDir Path dir) throws Exception {
        // The JSON is written to a JUnit temp directory, so readValue reads it through its File
        // overload, as it would a template file on disk.
        Path file = Files.writeString(dir.resolve("eon.json"), """
                {"name": "Line 1", "groupId": "G1", "edgeNodeId": "E1", "deviceId": "D1", "payloads": [
                 {"name": "birth", "timestamp": "1700000000000", "dateTimeOnPublish": true, "uuid": "u-1",
                  "messageType": "DBIRTH", "body": "AQI=", "metrics": [%s]}]}
                """.formatted(METRIC));

        SparkplugEoN eon = new ObjectMapper().readValue(file.toFile(), SparkplugEoN.class);

        // The three ids are joined into one string so that a single assertion covers all of them.
        assertEquals("G1/E1/D1", eon.groupIdProperty().get() + "/" + eon.edgeNodeIdProperty().get() + "/" + eon.deviceIdProperty().get());
        SparkplugPayload payload = eon.getPayloads().get(0);
        assertEquals(MessageType.DBIRTH, payload.messageTypeProperty().get());
        assertEquals("u-1", payload.uuidProperty().get());
        // The body is base64 text in the JSON and comes back from the property as a byte array.
        assertArrayEquals(new byte[] {1, 2}, payload.bodyProperty().get());
        SparkplugMetric metric = payload.getMetrics().get(0);
        assertEquals("Temperature", metric.nameProperty().get());
        assertEquals(MetricDataType.Double, metric.dataTypeProperty().get());
        assertEquals("21.5", metric.valueProperty().get());
        assertEquals(7L, metric.aliasProperty().get());
        assertTrue(metric.isHistoricalProperty().get());
        assertEquals("room", metric.metaDataProperty().get().descriptionProperty().get());
        assertEquals(PropertyDataType.String, metric.getProperties().get(0).dataTypeProperty().get());

        // a payload template on its own goes through the payload deserializer
        SparkplugPayload alone = new ObjectMapper().readValue("""
                {"name": "data", "messageType": "NDATA", "body": "", "timestamp": "1", "sparkplugMetrics": [%s]}
                """.formatted(METRIC), SparkplugPayload.class);
        // The metrics sit under sparkplugMetrics here and not under metrics as inside the EoN, yet
        // getMetrics still returns them.
        assertEquals(MessageType.NDATA, alone.messageTypeProperty().get());
        assertEquals("Temperature", alone.getMetrics().get(0).nameProperty().get());
    }
}
