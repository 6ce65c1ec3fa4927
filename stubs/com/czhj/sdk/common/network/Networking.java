// Stand-in for the maker's common library (com.czhj): holds the shared request queue.
package com.czhj.sdk.common.network;

import com.czhj.volley.RequestQueue;

public class Networking {

    private static RequestQueue requestQueue;

    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue();
        }
        return requestQueue;
    }
}
