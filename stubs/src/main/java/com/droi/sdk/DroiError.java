// Stand-in for the Droi cloud SDK (com.droi.sdk, served by no registry): the outcome of a cloud call.
package com.droi.sdk;

public class DroiError {
    public static final int OK = 200;
    private int code = -1;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isOk() {
        return code == OK;
    }

    @Override
    public String toString() {
        return "DroiError code " + code;
    }
}
