/*
 * Turns one JSON object into a SparkplugEoN holding its payloads, each payload's metrics, and each
 * metric's optional metadata and properties. The whole object is first read into a Jackson tree,
 * and then that tree is walked with nested loops, each level building its own entity. Each child
 * entity is created and added to its parent's list in JSON order. The payload and metric lists are
 * JavaFX observable lists with extractors, so views bound to them also see changes to the
 * elements' properties.
 */
package de.zentevex.mqttfx.exchange;

import de.zentevex.mqttfx.entities.SparkplugEoN;
import de.zentevex.mqttfx.entities.SparkplugMetaData;
import de.zentevex.mqttfx.entities.SparkplugMetric;
import de.zentevex.mqttfx.entities.SparkplugPayload;
import de.zentevex.mqttfx.entities.SparkplugProperty;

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
import org.eclipse.tahu.message.model.PropertyDataType;

public class SparkplugEoNDeserializer extends JsonDeserializer<SparkplugEoN> {

  @Override
  public SparkplugEoN deserialize( JsonParser parser, DeserializationContext ctx ) throws IOException {
    SparkplugEoN sparkplugEoN = new SparkplugEoN();
    // The codec is cast to ObjectMapper so readTree can consume the whole current object. This
    // requires the parser to have been created by an ObjectMapper.
    ObjectMapper mapper = (ObjectMapper) parser.getCodec();
    JsonNode node = mapper.readTree( parser );

    // These four fields must be present, because get returns null for a missing field and asText
    // is then called on that null.
    sparkplugEoN.setName( node.get( "name" ).asText() );
    sparkplugEoN.setGroupId( node.get( "groupId" ).asText() );
    sparkplugEoN.setEdgeNodeId( node.get( "edgeNodeId" ).asText() );
    sparkplugEoN.setDeviceId( node.get( "deviceId" ).asText() );

    // The payload list is installed before the loop, because the loop adds to it through
    // getPayloads.
    sparkplugEoN.setPayloads( FXCollections.observableArrayList( SparkplugPayload.extractor() ) );

    JsonNode payloadChildNodes = node.get( "payloads" );
    if( payloadChildNodes != null ) {
      Iterator<JsonNode> i = payloadChildNodes.iterator();
      while( i.hasNext() ) {

        JsonNode payloadChildNode = i.next();
        SparkplugPayload sparkplugPayload = new SparkplugPayload();
        sparkplugPayload.setName( payloadChildNode.get( "name" ).asText() );
        sparkplugPayload.setTimestamp( payloadChildNode.get( "timestamp" ).asText() );
        sparkplugPayload.setDateTimeOnPublish( payloadChildNode.get( "dateTimeOnPublish" ).asBoolean() );
        sparkplugPayload.setUUID( payloadChildNode.get( "uuid" ).asText() );
        try {
          // MessageType.parseMessageType throws a checked SparkplugParsingException. deserialize
          // may only declare IOException, so that exception is wrapped in a RuntimeException.
          sparkplugPayload.setMessageType( MessageType.parseMessageType( payloadChildNode.get( "messageType" ).asText() ) );
        } catch( SparkplugParsingException e ) {
          throw new RuntimeException( e );
        }
        // On a text node, getBinaryValue decodes Base64 text into the raw body bytes.
        sparkplugPayload.setBody( payloadChildNode.get( "body" ).getBinaryValue() );

        // The payload is added before its metrics are filled in. This works because the list holds
        // the same object, so metrics added later still show through it.
        sparkplugEoN.getPayloads().add( sparkplugPayload );

        sparkplugPayload.setMetrics( FXCollections.observableArrayList( SparkplugMetric.extractor() ) );

        JsonNode metricChildNodes = payloadChildNode.get( "metrics" );
        if( metricChildNodes != null ) {
          Iterator<JsonNode> j = metricChildNodes.iterator();
          while( j.hasNext() ) {
            JsonNode metricChildNode = j.next();

            SparkplugMetric sparkplugMetric = new SparkplugMetric();
            sparkplugMetric.setName( metricChildNode.get( "name" ).asText() );
            sparkplugMetric.setTimestamp( metricChildNode.get( "timestamp" ).asText() );
            // The data type is rebuilt from its text form through the MetricDataType constructor.
            sparkplugMetric.setDataType( new MetricDataType( metricChildNode.get( "dataType" ).asText() ) );
            sparkplugMetric.setValue( metricChildNode.get( "value" ).asText() );
            sparkplugMetric.setDateTimeOnPublish( metricChildNode.get( "dateTimeOnPublish" ).asBoolean() );
            sparkplugMetric.setIsTransient( metricChildNode.get( "isTransient" ).asBoolean() );
            sparkplugMetric.setIsHistorical( metricChildNode.get( "isHistorical" ).asBoolean() );
            sparkplugMetric.setIsNull( metricChildNode.get( "isNull" ).asBoolean() );
            // asLong gives 0 when the alias is not numeric.
            sparkplugMetric.setAlias( metricChildNode.get( "alias" ).asLong() );


            // Metadata is optional, and only its description is copied into the entity.
            JsonNode metaDataChildNode = metricChildNode.get( "metaData" );
            if( metaDataChildNode != null ) {

              SparkplugMetaData sparkplugMetaData = new SparkplugMetaData();

              sparkplugMetaData.setDescription( metaDataChildNode.get( "description" ).asText() );

              sparkplugMetric.setMetaData( sparkplugMetaData );
            }

            JsonNode propertiesChildNodes = metricChildNode.get( "properties" );
            if( propertiesChildNodes != null ) {
              Iterator<JsonNode> k = propertiesChildNodes.iterator();
              while( k.hasNext() ) {
                JsonNode propertiesChildNode = k.next();
                SparkplugProperty property = new SparkplugProperty();
                property.setName( propertiesChildNode.get( "name" ).asText() );
                // valueOf needs the exact enum constant name, and any other text throws
                // IllegalArgumentException.
                property.setDataType( PropertyDataType.valueOf( propertiesChildNode.get( "dataType" ).asText() ) );
                property.setValue( propertiesChildNode.get( "value" ).asText() );
                sparkplugMetric.getProperties().add( property );
              }
            }

            sparkplugPayload.getMetrics().add( sparkplugMetric );


          }
        }
      }
    }

    return sparkplugEoN;
  }
}
