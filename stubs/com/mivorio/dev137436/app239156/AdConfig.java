package com.mivorio.dev137436.app239156;

/**
 * Stand-in for the ad service's configuration: the placements a banner may take.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        NONE
    }
}
