/*
 * Runs each added request on a pooled thread, performing it and parsing the reply there, then
 * delivers either the result or the error on the main thread. Requests run concurrently, in no
 * order. The only link to cancel is the isCanceled check made at delivery time.
 */
package com.brademex.volley;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    /**
     * A cached pool starts a new thread whenever none is idle, so the number of concurrent
     * requests is not bounded here.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Performs and parses off the main thread, then delivers on the main thread unless the
     * request was cancelled by then.
     */
    public <T> Request<T> add(final Request<T> request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response<T> response;
                try {
                    // An exception from either performRequest or parseNetworkResponse becomes an
                    // error response; a parse that returns Response.error passes through
                    // unchanged.
                    response = request.parseNetworkResponse(request.performRequest());
                } catch (Exception e) {
                    response = Response.error(new VolleyError(String.valueOf(e), e));
                }
                final Response<T> result = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs on the main thread just before delivery, so a cancel
                        // issued any time before then, even after the reply arrived, suppresses
                        // both callbacks. A cancel issued after delivery has no effect.
                        if (request.isCanceled()) {
                            return;
                        }
                        // Response.success leaves error null, so a successful result of null is
                        // still delivered as a result.
                        if (result.error == null) {
                            request.deliverResponse(result.result);
                        } else {
                            request.deliverError(result.error);
                        }
                    }
                });
            }
        });
        return request;
    }
}
