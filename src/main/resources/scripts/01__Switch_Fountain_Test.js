// Switches the garden fountain on and off three times. "client" is the application's MQTT client
// (publish, subscribe, unsubscribe); the script runs while a broker is connected.
var topic = "home/garden/fountain";
for (var i = 0; i < 3; i++) {
    client.publish(topic, "on");
    java.lang.Thread.sleep(500);
    client.publish(topic, "off");
    java.lang.Thread.sleep(500);
}
"fountain switched 3 times";
