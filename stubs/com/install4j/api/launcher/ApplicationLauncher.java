// Stand-in for install4j's ApplicationLauncher: runs the launcher class of an application id, i.e.
// the class in package "install4j" whose simple name ends with "Id<applicationId>"
// (e.g. install4j.App2994495335Id200), found by listing that package on the class path.
package com.install4j.api.launcher;

import com.install4j.runtime.launcher.UnixLauncher;
import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class ApplicationLauncher {

    private static final String PACKAGE = "install4j";

    private ApplicationLauncher() {
    }

    /**
     * Runs the launcher's main in the calling thread when blocking, else in a new thread. The
     * callback is not used.
     */
    public static void launchApplication(String applicationId, String[] args, boolean blocking, Callback callback)
            throws IOException {
        final String mainClass = findLauncherClass(applicationId);
        final String[] mainArgs = args == null ? new String[0] : args;
        final Runnable run = () -> UnixLauncher.start(mainClass, "launch", applicationId, new Properties(), mainArgs);
        if (blocking) {
            run.run();
        } else {
            new Thread(run, "install4j-" + applicationId).start();
        }
    }

    private static String findLauncherClass(String applicationId) throws IOException {
        final String suffix = "Id" + applicationId + ".class";
        for (URL url : Collections.list(ApplicationLauncher.class.getClassLoader().getResources(PACKAGE))) {
            for (String name : listPackage(url)) {
                if (name.endsWith(suffix)) {
                    return PACKAGE + "." + name.substring(0, name.length() - ".class".length());
                }
            }
        }
        throw new IOException("No launcher found for application id " + applicationId);
    }

    /**
     * The file names directly in the package directory or jar folder the URL points to.
     */
    private static List<String> listPackage(URL url) throws IOException {
        final List<String> names = new ArrayList<>();
        if ("jar".equals(url.getProtocol())) {
            ((JarURLConnection) url.openConnection()).getJarFile().stream()
                    .map(entry -> entry.getName())
                    .filter(name -> name.startsWith(PACKAGE + "/") && name.indexOf('/', PACKAGE.length() + 1) < 0)
                    .forEach(name -> names.add(name.substring(PACKAGE.length() + 1)));
        } else if ("file".equals(url.getProtocol())) {
            try {
                final String[] files = new File(url.toURI()).list();
                if (files != null) {
                    Collections.addAll(names, files);
                }
            } catch (URISyntaxException ex) {
                throw new IOException(ex);
            }
        }
        return names;
    }

    /**
     * Notified about the launched application; nothing is called on it here.
     */
    public interface Callback {
    }
}
