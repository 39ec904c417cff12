package de.zentevex.mqttfx.ui;

/**
 * The event of the application closing.
 */
public class CloseAppEvent {
}
