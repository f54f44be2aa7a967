package com.brademex.network;

import android.content.Context;

import com.brademex.volley.RequestQueue;

public class Networking {
    private static RequestQueue requestQueue;

    // One queue for the process; the context is not needed by this queue.
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Created lazily under the class lock, so concurrent callers can't create two queues.
            requestQueue = new RequestQueue();
        }
        return requestQueue;
    }
}
