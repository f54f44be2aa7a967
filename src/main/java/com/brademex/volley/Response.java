package com.brademex.volley;

public class Response<T> {
    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    /**
     * A null error marks success, even when the result itself is null.
     */
    public final T result;
    public final VolleyError error;

    private Response(T result, VolleyError error) {
        this.result = result;
        this.error = error;
    }

    // The cache entry is accepted for the callers' form; this layer keeps no cache.
    public static <T> Response<T> success(T result, Object cacheEntry) {
        return new Response<T>(result, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<T>(null, error);
    }
}
