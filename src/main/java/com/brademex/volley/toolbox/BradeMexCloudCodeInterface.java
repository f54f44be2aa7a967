package com.brademex.volley.toolbox;

import com.droi.sdk.core.DroiExpose;
import com.droi.sdk.core.DroiObject;

public interface BradeMexCloudCodeInterface {
    /**
     * The cloud API's reply: code 0 is success, results holds the payload.
     */
    class BradeMexServerResponse extends DroiObject {
        /**
         * A newly made instance has code 0, which checkError treats as success.
         */
        @DroiExpose
        public int code;
        @DroiExpose
        public String message;
        @DroiExpose
        public DroiObject results;
    }
}
