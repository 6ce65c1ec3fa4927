/*
 * Requests a placement's waterfall strategy from the server. The body is an encoded
 * WaterfallRequest built from the ad request, and the reply is decoded as a WaterfallResponse. A
 * reply with code 0 is written to a per-placement cache file. Every decoded reply then goes to
 * StrategyResponseHandler at stage 1, which reports to the listener. Transport errors reach the
 * listener as ERROR_STRATEGY_REQUEST with null sources and config.
 */
package com.velrilio.sdk.strategy;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.volley.Request;
import com.czhj.volley.VolleyError;
import com.squareup.wire.Wire;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.WaterfallRequest;
import com.velrilio.sdk.models.WaterfallResponse;
import com.velrilio.sdk.util.CacheDirUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class StrategyRequest extends Request<WaterfallResponse>
{
    private final String sign;
    protected final WindMillAdRequest adRequest;
    protected final AdLoadManager.StrategyRequestListener listener;

    public StrategyRequest(String url, String sign, WindMillAdRequest request, AdLoadManager.StrategyRequestListener listener)
    {
        super(url);
        this.sign = sign;
        this.adRequest = request;
        this.listener = listener;
    }

    @Override
    public byte[] getBody()
    {
        return requestBuilder().build().encode();
    }

    /**
     * Subclasses may override this to add fields before getBody encodes the message.
     */
    protected WaterfallRequest.Builder requestBuilder()
    {
        return new WaterfallRequest.Builder()
                .placement_id(adRequest.getPlacementId())
                .user_id(adRequest.getUserId())
                .load_id(adRequest.getLoadId())
                .uid(ClientMetadata.getUid())
                .sign(sign);
    }

    @Override
    protected WaterfallResponse parseResponse(byte[] data) throws Exception
    {
        return WaterfallResponse.ADAPTER.decode(data);
    }

    @Override
    protected void deliverResponse(WaterfallResponse response)
    {
        // Wire.get falls back to DEFAULT_CODE when the reply has no code. Only successful replies
        // are cached, but error replies still go to the handler, which reports them.
        if (Wire.get(response.code, WaterfallResponse.DEFAULT_CODE) == 0) {
            saveCache(response);
        }
        StrategyResponseHandler.handle(1, response, adRequest, listener);
    }

    @Override
    public void deliverError(VolleyError error)
    {
        listener.onStrategyError(null, null, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), error.getMessage());
    }

    /**
     * Overwrites one file per placement id in the strategy cache directory, and skips caching when
     * no directory is available. The bytes go through an ObjectOutputStream, so the file starts
     * with the object-stream header and must be read back the same way. Any failure is only
     * logged, so delivery continues.
     */
    private void saveCache(WaterfallResponse response)
    {
        String dir = CacheDirUtil.getStrategyCacheDir();
        if (dir == null) {
            return;
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(new File(dir, adRequest.getPlacementId())));
            out.write(WaterfallResponse.ADAPTER.encode(response));
        } catch (Throwable e) {
            WMLogUtil.e("strategy cache not written: " + e.getMessage());
        } finally {
            // Closing in finally releases the file even when the write throws.
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
