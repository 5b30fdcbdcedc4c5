package com.mivorio.dev603083.app845499;

/**
 * Stand-in for the ad service's configuration (not rebuilt): the one banner slot the layouts have.
 */
public class AdConfig {
    public enum AdSlot {
        CONTENT
    }
}
