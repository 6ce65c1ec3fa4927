/*
 * Sends a waterfall and a header-bidding list to the server and routes the reply. A code of zero
 * goes to StrategyResponseHandler, with 2 passed as its first argument. Any other code, or a
 * network error, goes to the listener's error callback together with the bidding sources rebuilt
 * from the waterfall's channels.
 */
package com.velrilio.sdk.strategy;

import com.czhj.sdk.common.models.HeaderBidding;
import com.czhj.volley.VolleyError;
import com.squareup.wire.Wire;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.Channel;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.models.WaterfallResponse;

import java.util.ArrayList;
import java.util.List;

public class BiddingRequest extends StrategyRequest
{
    private final Waterfall waterfall;
    /**
     * Starts empty so getBody works even if setBiddingList is never called.
     */
    private List<HeaderBidding> biddingList = new ArrayList<HeaderBidding>();

    public BiddingRequest(String url, Waterfall waterfall, WindMillAdRequest request, AdLoadManager.StrategyRequestListener listener)
    {
        super(url, "", request, listener);
        this.waterfall = waterfall;
    }

    public void setBiddingList(List<HeaderBidding> biddingList)
    {
        // Copies the list so later changes by the caller are not sent.
        this.biddingList = new ArrayList<HeaderBidding>(biddingList);
    }

    @Override
    public byte[] getBody()
    {
        // Adds the waterfall and bidding list to the builder from the base class, then encodes the
        // message as the request body.
        return requestBuilder().waterfall(waterfall).bidding_list(biddingList).build().encode();
    }

    @Override
    protected void deliverResponse(WaterfallResponse response)
    {
        // An unset code counts as the Wire default.
        int code = Wire.get(response.code, WaterfallResponse.DEFAULT_CODE);
        if (code != 0) {
            listener.onStrategyError(getBiddingSources(), null, code, response.error_message);
            return;
        }
        StrategyResponseHandler.handle(2, response, adRequest, listener);
    }

    @Override
    public void deliverError(VolleyError error)
    {
        listener.onStrategyError(getBiddingSources(), null, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), error.getMessage());
    }

    private List<AdSource> getBiddingSources()
    {
        // Builds new AdSource objects from the channels and keeps only the bidding ones, so the
        // error callback gets fresh instances rather than ones a loader holds; with no waterfall
        // the list is empty.
        List<AdSource> sources = new ArrayList<AdSource>();
        if (waterfall != null) {
            for (Channel channel : waterfall.channels) {
                AdSource source = new AdSource(channel, adRequest.getPlacementId());
                if (source.isBidding()) {
                    sources.add(source);
                }
            }
        }
        return sources;
    }
}
