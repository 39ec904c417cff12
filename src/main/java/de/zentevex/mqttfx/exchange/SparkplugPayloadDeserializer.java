/*
 * Turns one JSON object into a single SparkplugPayload and its list of metrics. It reads the
 * object as a Jackson tree, copies the payload's own fields, and then builds one SparkplugMetric
 * per element of "sparkplugMetrics". Compared with the EoN reader, it does not read uuid or
 * dateTimeOnPublish for the payload. It also ignores any metric metadata or properties, and it
 * looks for its metrics under a different key.
 */
package de.zentevex.mqttfx.exchange;

import de.zentevex.mqttfx.entities.SparkplugMetric;
import de.zentevex.mqttfx.entities.SparkplugPayload;

import java.io.IOException;
import java.util.Iterator;

import javafx.collections.FXCollections;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.tahu.SparkplugParsingException;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.MetricDataType;

public class SparkplugPayloadDeserializer extends JsonDeserializer<SparkplugPayload> {

  @Override
  public SparkplugPayload deserialize( JsonParser parser, DeserializationContext ctx ) throws IOException {
    SparkplugPayload sparkplugPayload = new SparkplugPayload();
    ObjectMapper mapper = (ObjectMapper) parser.getCodec();
    JsonNode node = mapper.readTree( parser );

    sparkplugPayload.setName( node.get( "name" ).asText() );
    try {
      // An unknown message type makes the checked parsing exception surface unchecked, as a
      // RuntimeException.
      sparkplugPayload.setMessageType( MessageType.parseMessageType( node.get( "messageType" ).asText() ) );
    } catch( SparkplugParsingException e ) {
      throw new RuntimeException( e );
    }
    // The body is expected as Base64 text, which getBinaryValue decodes into bytes.
    sparkplugPayload.setBody( node.get( "body" ).getBinaryValue() );
    sparkplugPayload.setTimestamp( node.get( "timestamp" ).asText() );

    // The metrics list gets an extractor, so observers are notified when a metric's properties
    // change, not only when metrics are added or removed.
    sparkplugPayload.setMetrics( FXCollections.observableArrayList( SparkplugMetric.extractor() ) );

    // When "sparkplugMetrics" is absent, the payload keeps an empty metrics list rather than null.
    JsonNode childNodes = node.get( "sparkplugMetrics" );
    if( childNodes != null ) {
      Iterator<JsonNode> i = childNodes.iterator();
      while( i.hasNext() ) {
        JsonNode childNode = i.next();

        SparkplugMetric sparkplugMetric = new SparkplugMetric();
        sparkplugMetric.setName( childNode.get( "name" ).asText() );
        sparkplugMetric.setTimestamp( childNode.get( "timestamp" ).asText() );
        sparkplugMetric.setDataType( new MetricDataType( childNode.get( "dataType" ).asText() ) );
        sparkplugMetric.setValue( childNode.get( "value" ).asText() );
        sparkplugMetric.setDateTimeOnPublish( childNode.get( "dateTimeOnPublish" ).asBoolean() );
        sparkplugMetric.setIsTransient( childNode.get( "isTransient" ).asBoolean() );
        sparkplugMetric.setIsHistorical( childNode.get( "isHistorical" ).asBoolean() );
        sparkplugMetric.setIsNull( childNode.get( "isNull" ).asBoolean() );
        // A non-numeric alias becomes 0 through asLong.
        sparkplugMetric.setAlias( childNode.get( "alias" ).asLong() );

        sparkplugPayload.getMetrics().add( sparkplugMetric );
      }
    }

    return sparkplugPayload;
  }
}
