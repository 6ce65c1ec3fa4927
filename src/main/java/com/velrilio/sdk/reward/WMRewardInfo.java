/*
 * Immutable result of a reward decision for one load, identified by load, transaction and user
 * ids; only customData can still be set after construction.
 */
package com.velrilio.sdk.reward;

public class WMRewardInfo {

    private final boolean isReward;
    private final String loadId;
    private final String transId;
    private final String userId;
    /**
     * The only mutable field; it stays null until setCustomData is called.
     */
    private Object customData;

    public WMRewardInfo(boolean isReward, String loadId, String transId, String userId) {
        this.isReward = isReward;
        this.loadId = loadId;
        this.transId = transId;
        this.userId = userId;
    }

    public boolean isReward() {
        return isReward;
    }

    public String getLoadId() {
        return loadId;
    }

    public String getTrans_id() {
        return transId;
    }

    public String getUserId() {
        return userId;
    }

    public Object getCustomData() {
        return customData;
    }

    public void setCustomData(Object customData) {
        this.customData = customData;
    }
}
