/*
 * Sends a loss notice for a source: when a loss URL is given, it posts a JSON body with the
 * reason, the source's price, the load id and the placement id, and it only logs the outcome.
 */
package com.velrilio.sdk.strategy;

import android.text.TextUtils;

import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;

import org.json.JSONObject;

public class LossReporter
{
    public static void report(final String lossUrl, String reason, AdSource source, WindMillAdRequest request)
    {
        if (TextUtils.isEmpty(lossUrl)) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("reason", reason);
            body.put("price", source.getPrice());
            // Without a request the load id is null, and JSONObject.put drops a key whose value is
            // null, so load_id is then left out.
            body.put("load_id", request != null ? request.getLoadId() : null);
            // Uses the request's placement id when there is a request and falls back to the
            // source's own placement id otherwise.
            body.put("placement_id", request != null ? request.getPlacementId() : source.getPlacementId());
            JsonRequester.post(lossUrl, body.toString(), new JsonRequester.JsonRequestCallback()
            {
                @Override
                public void onSuccess()
                {
                    WMLogUtil.d(WMLogUtil.TAG, "loss notice sent " + lossUrl);
                }

                @Override
                public void onError(VolleyError error)
                {
                    WMLogUtil.e("loss notice failed " + lossUrl + ": " + error);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while building or queuing the request land here; network
            // failures arrive later in onError.
            WMLogUtil.e("loss notice not sent: " + e.getMessage());
        }
    }
}
