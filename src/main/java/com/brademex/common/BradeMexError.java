/*
 * One error constant, EMPTY_RESPONSE, whose getMessage gives a readable text for a reply listing
 * no ad networks.
 */
package com.brademex.common;

public enum BradeMexError {
    EMPTY_RESPONSE("The ad server returned no ad networks for this ad unit.");

    private final String message;

    BradeMexError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
