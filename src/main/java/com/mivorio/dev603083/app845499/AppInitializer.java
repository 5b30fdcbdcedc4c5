/*
 * Empty start-up hook: initialize does nothing, so when it is called does not matter.
 */
package com.mivorio.dev603083.app845499;

/**
 * Start-up work the application runs in onCreate; this app needs none beyond what the application does itself.
 */
public class AppInitializer {
    public static void initialize() {
    }
}
