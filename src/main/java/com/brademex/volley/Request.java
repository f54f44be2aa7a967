package com.brademex.volley;

/**
 * One request of the library's own request layer; the subclass does the transport in
 * performRequest and turns its reply into a result in parseNetworkResponse.
 */
public abstract class Request<T> {
    private final Response.ErrorListener errorListener;
    /**
     * Volatile: it may be set on any thread and is read on the main thread before delivery.
     */
    private volatile boolean canceled;

    // Method and URL are left to the subclass's transport.
    public Request(int method, String url, Response.ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Only stops delivery; the network call and parsing still run.
     */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Runs on a queue worker thread; any exception it throws becomes a VolleyError.
     */
    public abstract NetworkResponse performRequest() throws Exception;

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    protected abstract void deliverResponse(T response);

    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
