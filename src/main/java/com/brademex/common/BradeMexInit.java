package com.brademex.common;

import com.droi.sdk.core.DroiObject;

/**
 * Passes classes straight to DroiObject and keeps no state.
 */
public class BradeMexInit {
    // Makes a request or reply class known to the Droi layer.
    public static void registerCustomClass(Class<? extends DroiObject> cls) {
        DroiObject.registerCustomClass(cls);
    }
}
