// Stand-in for the maker's common library (com.czhj): a request the RequestQueue runs.
package com.czhj.volley;

public abstract class Request<T> {

    private final String url;

    protected Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getBodyContentType() {
        return "application/x-protobuf";
    }

    public abstract byte[] getBody() throws Exception;

    protected abstract T parseResponse(byte[] data) throws Exception;

    protected abstract void deliverResponse(T response);

    public abstract void deliverError(VolleyError error);
}
