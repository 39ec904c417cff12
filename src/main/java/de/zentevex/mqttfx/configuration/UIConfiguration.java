/*
 * Keeps the main window's size and position, the exit-prompt choice and the message table's column
 * widths between runs. With FIELD access, JAXB fills these fields directly from the stored file.
 * The @Vetoed annotation stops CDI from discovering this class as a bean, so an instance must be
 * supplied by other code.
 */
package de.zentevex.mqttfx.configuration;

import jakarta.enterprise.inject.Vetoed;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The state of the user interface kept between runs. Not a bean of its own: the application
 * model produces its instance for injection.
 */
@Vetoed
@XmlAccessorType(XmlAccessType.FIELD)
public class UIConfiguration {

    /**
     * Window size and position (1200 by 800 at 50, 50 by default) have getters only. No method
     * here writes them, so they change only when JAXB loads stored values into the fields.
     */
    private double mainWindowWidth = 1200;
    private double mainWindowHeight = 800;
    private double mainWindowPosX = 50;
    private double mainWindowPosY = 50;
    /**
     * False by default; setDontAskOnExit is the only method here that changes it.
     */
    private boolean dontAskOnExit = false;
    /**
     * The column widths are doubles with no minimum enforced; zero or negative values are stored
     * as given.
     */
    private double messageColorColumnWidth = 10;
    private double messageSeqenceNumberColumnWidth = 60;
    private double receivedTimeColumnWidth = 170;
    private double topicsColumnWidth = 300;
    private double retainedColumnWidth = 70;
    private double qosColumnWidth = 50;

    public double getMainWindowWidth() {
        return mainWindowWidth;
    }

    public double getMainWindowHeight() {
        return mainWindowHeight;
    }

    public double getMainWindowPosX() {
        return mainWindowPosX;
    }

    public double getMainWindowPosY() {
        return mainWindowPosY;
    }

    public boolean isDontAskOnExit() {
        return dontAskOnExit;
    }

    public void setDontAskOnExit(boolean dontAskOnExit) {
        this.dontAskOnExit = dontAskOnExit;
    }

    public double getMessageColorColumnWidth() {
        return messageColorColumnWidth;
    }

    public void setMessageColorColumnWidth(double messageColorColumnWidth) {
        this.messageColorColumnWidth = messageColorColumnWidth;
    }

    public double getMessageSeqenceNumberColumnWidth() {
        return messageSeqenceNumberColumnWidth;
    }

    public void setMessageSeqenceNumberColumnWidth(double messageSeqenceNumberColumnWidth) {
        this.messageSeqenceNumberColumnWidth = messageSeqenceNumberColumnWidth;
    }

    public double getReceivedTimeColumnWidth() {
        return receivedTimeColumnWidth;
    }

    public void setReceivedTimeColumnWidth(double receivedTimeColumnWidth) {
        this.receivedTimeColumnWidth = receivedTimeColumnWidth;
    }

    public double getTopicsColumnWidth() {
        return topicsColumnWidth;
    }

    public void setTopicsColumnWidth(double topicsColumnWidth) {
        this.topicsColumnWidth = topicsColumnWidth;
    }

    public double getRetainedColumnWidth() {
        return retainedColumnWidth;
    }

    public void setRetainedColumnWidth(double retainedColumnWidth) {
        this.retainedColumnWidth = retainedColumnWidth;
    }

    public double getQosColumnWidth() {
        return qosColumnWidth;
    }

    public void setQosColumnWidth(double qosColumnWidth) {
        this.qosColumnWidth = qosColumnWidth;
    }
}
