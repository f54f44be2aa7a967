/*
 * A VolleyError that also carries a reason; BradeMexServerError uses WARMING_UP for a non-zero
 * reply code.
 */
package com.brademex.network;

import com.brademex.volley.VolleyError;

public class BradeMexNetworkError extends VolleyError {
    public enum Reason {
        WARMING_UP,
        EMPTY_OR_CLOSED
    }

    private final Reason reason;

    public BradeMexNetworkError(String message, Reason reason) {
        super(message);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
