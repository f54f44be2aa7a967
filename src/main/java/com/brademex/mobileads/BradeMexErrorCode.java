/*
 * One error code whose toString gives a readable message instead of the constant's name.
 */
package com.brademex.mobileads;

public enum BradeMexErrorCode {
    NO_CONNECTION("No internet connection detected.");

    private final String message;

    BradeMexErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
