/*
 * Checked exception for request failures; a cause can be attached, and networkResponse is a public
 * field.
 */
package com.brademex.volley;

public class VolleyError extends Exception {
    public NetworkResponse networkResponse;

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(String message, Throwable cause) {
        super(message, cause);
    }
}
