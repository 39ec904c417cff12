package de.zentevex.mqttfx.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Matches topic names against subscribed topic filters by the MQTT rules: "+" matches one level,
 * "#" (last level) matches the parent level and everything below it, and filters that start with
 * a wildcard do not match topics that start with "$" (like $SYS).
 */
public class TopicsScanner {

    private TopicsScanner() {
    }

    /**
     * @return the filters of subscribedFilters that match topic
     */
    public static List<String> findMatchingTopics(Set<String> subscribedFilters, String topic) {
        List<String> matching = new ArrayList<>();
        for (String filter : subscribedFilters) {
            if (matches(filter, topic)) {
                matching.add(filter);
            }
        }
        return matching;
    }

    private static boolean matches(String filter, String topic) {
        if (topic.startsWith("$") && (filter.startsWith("+") || filter.startsWith("#"))) {
            return false;
        }
        String[] filterLevels = filter.split("/", -1);
        String[] topicLevels = topic.split("/", -1);
        for (int i = 0; i < filterLevels.length; i++) {
            if ("#".equals(filterLevels[i])) {
                return true;
            }
            if (i >= topicLevels.length || !("+".equals(filterLevels[i]) || filterLevels[i].equals(topicLevels[i]))) {
                return false;
            }
        }
        return filterLevels.length == topicLevels.length;
    }
}
