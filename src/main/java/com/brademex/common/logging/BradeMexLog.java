/*
 * Sends debug, info and error messages to Android's log under the single tag "BradeMex".
 */
package com.brademex.common.logging;

import android.util.Log;

public class BradeMexLog {
    private static final String TAG = "BradeMex";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
