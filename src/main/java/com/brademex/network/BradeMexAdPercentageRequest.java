/*
 * Fetches the weighted ad network configuration for an ad unit from a cloud REST endpoint, inside
 * a Volley-style request. The constructor snapshots device, network, location and keyword data
 * into a PercentageRequest body. performRequest sends that body in a blocking call and wraps the
 * server reply in a NetworkResponse. parseNetworkResponse checks it for server errors and builds a
 * BradeMexAdPercentage through setConfigure. deliverResponse hands a successful result to the
 * Listener's onSuccess, while failures go to the inherited error listener.
 */
package com.brademex.network;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.brademex.common.BradeMex;
import com.brademex.common.BradeMexError;
import com.brademex.common.BradeMexInit;
import com.brademex.common.ClientMetadata;
import com.brademex.common.LocationService;
import com.brademex.common.logging.BradeMexLog;
import com.brademex.volley.NetworkResponse;
import com.brademex.volley.Request;
import com.brademex.volley.Response;
import com.brademex.volley.VolleyError;
import com.brademex.volley.toolbox.BradeMexCloudCodeInterface;
import com.droi.sdk.DroiError;
import com.droi.sdk.core.DroiCloud;
import com.droi.sdk.core.DroiExpose;
import com.droi.sdk.core.DroiObject;

import java.net.ConnectException;

import org.json.JSONException;

public class BradeMexAdPercentageRequest extends Request implements BradeMexCloudCodeInterface {
    private final Context context;
    private final Listener listener;
    private PercentageRequest percentageRequest;

    private static class PercentageRequest extends DroiObject {
        @DroiExpose
        String db_action = "network_percentage";
        @DroiExpose
        String adunit_id;
        @DroiExpose
        String ma;
        @DroiExpose
        String mo;
        @DroiExpose
        String mcc;
        @DroiExpose
        String mnc;
        @DroiExpose
        String cty_iso;
        @DroiExpose
        String dv_id;
        @DroiExpose
        String gp_id;
        @DroiExpose
        String cu_no;
        @DroiExpose
        String ch_no;
        @DroiExpose
        String br_no;
        @DroiExpose
        String bundle;
        @DroiExpose
        double la;
        @DroiExpose
        double lo;
        @DroiExpose
        String ip;
        @DroiExpose
        String conn_type;
        @DroiExpose
        String kws;
        @DroiExpose
        String u_agent;
        @DroiExpose
        String v;

        /**
         * All values are read once, here. A request that is retried or sent later still carries
         * this snapshot.
         */
        PercentageRequest(Context context, String adUnitId, String keywords) {
            this.adunit_id = adUnitId;

            ClientMetadata clientMetadata = ClientMetadata.getInstance(context);
            ma = clientMetadata.getDeviceManufacturer();
            mo = clientMetadata.getDeviceModel();
            String networkOperator = clientMetadata.getNetworkOperator();
            // The operator code is split after at most three characters. "310260" gives mcc "310"
            // and mnc "260"; "31" gives mcc "31" and an empty mnc; a null operator gives empty
            // strings for both.
            mcc = networkOperator == null ? "" : networkOperator.substring(0, mccLength(networkOperator));
            mnc = networkOperator == null ? "" : networkOperator.substring(mccLength(networkOperator));
            cty_iso = clientMetadata.getIsoCountryCode();
            dv_id = clientMetadata.getAndroidId();
            gp_id = clientMetadata.getGPId();
            cu_no = clientMetadata.getCustomerNo();
            ch_no = clientMetadata.getChannelNo();
            br_no = clientMetadata.getBrandNo();
            bundle = clientMetadata.getAppPackageName();

            Location location = LocationService.getLastKnownLocation(context, BradeMex.getLocationPrecision(), BradeMex.getLocationAwareness());
            if (location == null) {
                // With no known location, latitude and longitude are both sent as 0.
                la = lo = 0;
            } else {
                la = location.getLatitude();
                lo = location.getLongitude();
            }
            ip = clientMetadata.getIPv4Address();
            conn_type = clientMetadata.getActiveNetworkTypeString();
            // A null keywords value is sent as an empty string.
            kws = keywords == null ? "" : keywords;
            u_agent = clientMetadata.getWebViewUserAgent();
            v = "0.2.1";
        }

        /**
         * Capping at the string length keeps substring from going past the end of a short operator
         * code.
         */
        private int mccLength(String networkOperator) {
            int mccLength = 3;
            return Math.min(mccLength, networkOperator.length());
        }
    }

    public interface Listener extends Response.ErrorListener {
        void onSuccess(BradeMexAdPercentage response);
    }

    static {
        // Runs once, when the class loads, so both custom classes are registered with the SDK
        // before any request body is sent or any response is read.
        BradeMexLog.d("BradeMexPercentageRequest static initial");
        BradeMexInit.registerCustomClass(PercentageRequest.class);
        BradeMexInit.registerCustomClass(BradeMexServerResponse.class);
    }

    public BradeMexAdPercentageRequest(Context context, String adUnitId, Listener listener) {
        this(context, adUnitId, null, listener);
    }

    public BradeMexAdPercentageRequest(Context context, String adUnitId, String keywords, Listener listener) {
        super(0, null, listener);
        // Keeps the application context, not the one passed in, for building the body and for
        // parsing later.
        this.context = context.getApplicationContext();
        this.listener = listener;
        percentageRequest = new PercentageRequest(this.context, adUnitId, keywords);
    }

    @Override
    public NetworkResponse performRequest() throws NullPointerException, ConnectException {
        if (percentageRequest == null) {
            BradeMexLog.e("No percentage request in performRequest");
            return null;
        }

        BradeMexLog.d(percentageRequest.toString());
        DroiError result = new DroiError();
        // The elapsed time from here to the reply goes into the NetworkResponse.
        long start_time = SystemClock.elapsedRealtime();

        // The call fills result with its status, and result is checked before the returned object
        // is used.
        BradeMexCloudCodeInterface.BradeMexServerResponse cloudCodeResult  = (BradeMexCloudCodeInterface.BradeMexServerResponse) DroiCloud.callRestApi("YOUR_DROI_API_KEY", "/api/v2/adsdk_entry", DroiCloud.Method.POST,
                percentageRequest, BradeMexServerResponse.class, result);
        if (result.isOk()) {
            if (cloudCodeResult == null || cloudCodeResult.results == null) {
                BradeMexLog.e("Ad percentage failed: response is null");
                throw new NullPointerException();
            }
            BradeMexResultsUtils.printDroiObject(cloudCodeResult.results, "(Ad percentage results)");
            return new NetworkResponse(result.getCode(), cloudCodeResult, null, false, SystemClock.elapsedRealtime() - start_time);
        }

        BradeMexLog.e("Ad percentage failed error code: " + result.getCode() + ". " + result.toString());
        throw new ConnectException();
    }

    @Override
    protected Response<BradeMexAdPercentage> parseNetworkResponse(NetworkResponse response) {
        // Server-side errors are turned into an error response before any parsing is tried.
        Response errorResponse = BradeMexServerError.checkError(response, BradeMexServerError.Request.BradeMexAdPercentage);
        if (errorResponse != null) {
            return errorResponse;
        }

        DroiObject resultObject = null;
        // When the data is not a BradeMexServerResponse, resultObject stays null and is passed to
        // setConfigure as it is.
        if (response.dataDroiObject instanceof  BradeMexServerResponse) {
            BradeMexServerResponse serverResponse = (BradeMexServerResponse) response.dataDroiObject;
            resultObject = serverResponse.results;
        }

        BradeMexAdPercentage percentage = new BradeMexAdPercentage();
        try {
            // A false return becomes an EMPTY_OR_CLOSED error, which BradeMexAdPercentageSource
            // does not retry.
            if (percentage.setConfigure(context, resultObject)) {
                return Response.success(percentage, null);
            }

            return Response.error(new BradeMexNetworkError(BradeMexError.EMPTY_RESPONSE.getMessage(), BradeMexNetworkError.Reason.EMPTY_OR_CLOSED));
       } catch (JSONException e) {
            return Response.error(new VolleyError("JSON Parsing Error", e));
       }
    }

    protected void deliverPercentage(BradeMexAdPercentage percentage) {
        listener.onSuccess(percentage);
    }

    @Override
    protected void deliverResponse(final Object percentage) {
        // The cast holds because a successful parse only ever produces a BradeMexAdPercentage.
        deliverPercentage((BradeMexAdPercentage) percentage);
    }
}
