package de.zentevex.mqttfx.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Conversions between java.time and java.util.Date.
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * The date of the local date-time in the system time zone.
     */
    public static Date asDate(LocalDateTime localDateTime) {
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
