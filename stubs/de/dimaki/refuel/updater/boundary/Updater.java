// Stand-in for refuel's Updater: reads an appcast from a URL and tells whether it offers a newer
// version than the running one.
//
// Appcast format read here (RSS 2.0 with the Sparkle namespace):
//   <rss version="2.0" xmlns:sparkle="http://www.andymatuschak.org/xml-namespaces/sparkle">
//     <channel>
//       <item>
//         <title>5.14.0</title>
//         <description>release notes (plain text)</description>
//         <enclosure url="https://download.link/of/the/release" sparkle:version="5.14.0"/>
//       </item>
//       ... more items ...
//     </channel>
//   </rss>
// The item with the highest sparkle:version is the newest. Versions compare by their leading dotted
// numbers ("5.13.1 - STANDARD" is 5.13.1; missing parts count as 0).
package de.dimaki.refuel.updater.boundary;

import de.dimaki.refuel.appcast.entity.Appcast;
import de.dimaki.refuel.updater.entity.ApplicationStatus;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Updater {

    private static final Logger LOGGER = LogManager.getLogger(Updater.class);
    private static final String SPARKLE_NS = "http://www.andymatuschak.org/xml-namespaces/sparkle";
    private static final Pattern LEADING_NUMBERS = Pattern.compile("\\d+(\\.\\d+)*");
    private static final int TIMEOUT_MILLIS = 3000;

    /**
     * Never throws: an appcast that cannot be read or parsed gives FAILURE (no update).
     */
    public ApplicationStatus getApplicationStatus(String currentVersion, URL appcastUrl) {
        ApplicationStatus status;
        Appcast newest = null;
        try {
            newest = readNewest(appcastUrl);
            status = newest != null && compareVersions(newest.getVersion(), currentVersion) > 0
                    ? ApplicationStatus.UPDATE_AVAILABLE : ApplicationStatus.OK;
        } catch (Exception ex) {
            LOGGER.warn("Update check failed for " + appcastUrl + ": " + ex);
            status = ApplicationStatus.FAILURE;
        }
        status.setAppcast(newest);
        return status;
    }

    private Appcast readNewest(URL appcastUrl) throws Exception {
        final URLConnection connection = appcastUrl.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        final Document document;
        try (InputStream in = connection.getInputStream()) {
            document = factory.newDocumentBuilder().parse(in);
        }
        Appcast newest = null;
        final NodeList items = document.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            final Element item = (Element) items.item(i);
            final Element enclosure = (Element) item.getElementsByTagName("enclosure").item(0);
            if (enclosure == null || !enclosure.hasAttributeNS(SPARKLE_NS, "version")) {
                continue;
            }
            final Element description = (Element) item.getElementsByTagName("description").item(0);
            final Appcast appcast = new Appcast(enclosure.getAttributeNS(SPARKLE_NS, "version"),
                    description == null ? "" : description.getTextContent().trim(),
                    enclosure.getAttribute("url"));
            if (newest == null || compareVersions(appcast.getVersion(), newest.getVersion()) > 0) {
                newest = appcast;
            }
        }
        return newest;
    }

    private static int compareVersions(String a, String b) {
        final int[] x = leadingNumbers(a);
        final int[] y = leadingNumbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            final int c = Integer.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int[] leadingNumbers(String version) {
        final Matcher matcher = LEADING_NUMBERS.matcher(version == null ? "" : version.trim());
        if (!matcher.lookingAt()) {
            return new int[0];
        }
        return Arrays.stream(matcher.group().split("\\.")).mapToInt(Integer::parseInt).toArray();
    }
}
