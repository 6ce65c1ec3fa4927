/*
 * Immutable pair of a bid id and the URL to notify when a bid is lost, built by
 * AdSource.getBidInfo.
 */
package com.velrilio.sdk.strategy;

public class BidInfo
{
    private final String bidId;
    private final String lossUrl;

    public BidInfo(String bidId, String lossUrl)
    {
        this.bidId = bidId;
        this.lossUrl = lossUrl;
    }

    public String getBidId()
    {
        return bidId;
    }

    public String getLossUrl()
    {
        return lossUrl;
    }
}
