/*
 * Gives typed access to members of a DroiObject reply by key, returning null instead of throwing
 * when the type doesn't match. The string form of the whole object can be written to the debug
 * log.
 */
package com.brademex.network;

import com.brademex.common.logging.BradeMexLog;
import com.droi.sdk.core.DroiObject;

import java.util.ArrayList;

/**
 * Reads the members of a reply; each gives null when the member is absent or of another type.
 */
public class BradeMexResultsUtils {
    public static String extractStringBrademexResult(DroiObject droiObject, String key) {
        Object value = droiObject.get(key);
        return value instanceof String ? (String) value : null;
    }

    public static Integer extractIntBrademexResult(DroiObject droiObject, String key) {
        Object value = droiObject.get(key);
        // No numeric conversion takes place, so a member held as a Long or Double gives null here.
        return value instanceof Integer ? (Integer) value : null;
    }

    public static ArrayList extractArrayListBradeMexResult(DroiObject droiObject, String key) {
        Object value = droiObject.get(key);
        return value instanceof ArrayList ? (ArrayList) value : null;
    }

    /**
     * Logs at debug level, using the DroiObject's own toString for the body.
     */
    public static void printDroiObject(DroiObject droiObject, String title) {
        BradeMexLog.d(title + ": " + droiObject);
    }
}
