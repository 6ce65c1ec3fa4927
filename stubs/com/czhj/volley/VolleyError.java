// Stand-in for the maker's common library (com.czhj): the error a queued request reports.
package com.czhj.volley;

public class VolleyError extends Exception {

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(String message, Throwable cause) {
        super(message, cause);
    }
}
