/*
 * Holds the outcome of one performRequest call: status, Droi payload, headers, not-modified flag
 * and elapsed time. RequestQueue passes it straight to parseNetworkResponse, and
 * BradeMexServerError reads the reply code from dataDroiObject.
 */
package com.brademex.volley;

import com.droi.sdk.core.DroiObject;

import java.util.Map;

public class NetworkResponse {
    public final int statusCode;
    public final DroiObject dataDroiObject;
    public final Map<String, String> headers;
    public final boolean notModified;
    public final long networkTimeMs;

    public NetworkResponse(int statusCode, DroiObject dataDroiObject, Map<String, String> headers,
                           boolean notModified, long networkTimeMs) {
        this.statusCode = statusCode;
        this.dataDroiObject = dataDroiObject;
        this.headers = headers;
        this.notModified = notModified;
        this.networkTimeMs = networkTimeMs;
    }
}
