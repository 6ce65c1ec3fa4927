/*
 * Posts a UTF-8 JSON string to a URL through the shared request queue and reports only success or
 * failure to an optional callback; the response body is decoded but then dropped.
 */
package com.velrilio.sdk.strategy;

import com.czhj.sdk.common.network.Networking;
import com.czhj.volley.Request;
import com.czhj.volley.VolleyError;

import java.nio.charset.StandardCharsets;

public class JsonRequester
{
    public interface JsonRequestCallback
    {
        void onSuccess();

        void onError(VolleyError error);
    }

    //the queue answers on the main looper
    public static void post(String url, final String body, final JsonRequestCallback callback)
    {
        Networking.getRequestQueue().add(new Request<String>(url)
        {
            @Override
            public String getBodyContentType()
            {
                return "application/json";
            }

            @Override
            public byte[] getBody()
            {
                // A null body sends an empty body instead of failing.
                return body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            }

            @Override
            protected String parseResponse(byte[] data)
            {
                // Decoded only so the request has a typed result; deliverResponse ignores the
                // value.
                return new String(data, StandardCharsets.UTF_8);
            }

            @Override
            protected void deliverResponse(String response)
            {
                // With a null callback the request is fire and forget.
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void deliverError(VolleyError error)
            {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }
}
