/*
 * Immutable holder that joins channel id, placement id and channel placement id into one key
 * string.
 */
package com.velrilio.sdk.models;

public class FreEntity {
    private final int channelId;
    private final String placementId;
    private final String channelPlacementId;

    public FreEntity(int channelId, String placementId, String channelPlacementId) {
        this.channelId = channelId;
        this.placementId = placementId;
        this.channelPlacementId = channelPlacementId;
    }

    /**
     * Example: channel 3, placement p1 and channel placement c9 give 3_p1_c9; a null part appears
     * as the text null.
     */
    public String getKey() {
        return channelId + "_" + placementId + "_" + channelPlacementId;
    }
}
