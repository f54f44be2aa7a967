package com.brademex.network;

import com.brademex.common.logging.BradeMexLog;
import com.brademex.volley.NetworkResponse;
import com.brademex.volley.Response;
import com.brademex.volley.toolbox.BradeMexCloudCodeInterface.BradeMexServerResponse;

public class BradeMexServerError {
    // The request whose reply is checked.
    public enum Request {
        BradeMexAdPercentage
    }

    /**
     * Null when the reply's code is 0; otherwise an error the source retries, as the server is not
     * ready.
     */
    public static Response checkError(NetworkResponse response, Request request) {
        // A null reply object, or one of another type, counts as no error, and parsing decides.
        if (!(response.dataDroiObject instanceof BradeMexServerResponse)) {
            return null;
        }
        BradeMexServerResponse serverResponse = (BradeMexServerResponse) response.dataDroiObject;
        // 0 is success; any other code, negatives included, becomes an error.
        if (serverResponse.code == 0) {
            return null;
        }
        BradeMexLog.e(request + " server error " + serverResponse.code + ": " + serverResponse.message);
        // The server's message becomes the error text and may be null.
        return Response.error(new BradeMexNetworkError(serverResponse.message, BradeMexNetworkError.Reason.WARMING_UP));
    }
}
