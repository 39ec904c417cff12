// Stand-in for install4j's updater application (the host program that the launcher
// install4j.App2994495335Id200 starts). It runs in the application's JVM, so it only reports and returns.
package com.install4j.runtime.installer;

public final class Application {

    private Application() {
    }

    public static void main(String[] args) {
        System.out.println("Stand-in for install4j's updater application: there is nothing to update here.");
    }
}
