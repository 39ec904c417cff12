// Stand-in for install4j's UnixLauncher: starts the given main class in this JVM by calling its
// static main(String[]). The launcher mode, id and properties of a real install4j launcher are not used.
package com.install4j.runtime.launcher;

import java.util.Properties;

public final class UnixLauncher {

    private UnixLauncher() {
    }

    public static void start(String mainClass, String mode, String id, Properties properties, String[] args) {
        try {
            Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Could not start " + mainClass, ex);
        }
    }
}
