/*
 * Loads the percentage configuration for an ad unit, retries failed loads with growing delays, and
 * falls back to a cached copy. loadPercentage cancels any request or retry in progress, stores the
 * ad unit, keywords and listener, and starts an asynchronous advertising-info fetch. Every outcome
 * of that fetch builds a new BradeMexAdPercentageRequest and queues it. On success the result is
 * cached per ad unit and passed to the listener. On most errors scheduleRetry either waits and
 * fetches again, or ends the load with the cached copy or onFailed.
 */
package com.brademex.network;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brademex.common.ClientMetadata;
import com.brademex.common.GpsHelper;
import com.brademex.common.KeywordParameters;
import com.brademex.common.logging.BradeMexLog;
import com.brademex.common.util.BradeMexCacheUtils;
import com.brademex.common.util.DeviceUtils;
import com.brademex.mobileads.BradeMexErrorCode;
import com.brademex.volley.VolleyError;

public class BradeMexAdPercentageSource {
    @Nullable
    private String adUnitId;
    private String keywords;

    @Nullable
    private PercentageListener listener;

    @NonNull
    private final Context context;

    @Nullable
    private BradeMexAdPercentageRequest request;

    @NonNull
    private final Handler handler;
    @NonNull
    private final Runnable retryRunnable;
    /**
     * Number of retries already scheduled. It is reset when a new load starts and when a result is
     * delivered.
     */
    private int retryCount;

    private final BradeMexAdPercentageRequest.Listener requestListener;
    @NonNull
    private GpsHelper.GpsHelperListener gpsHelperListener;

    public BradeMexAdPercentageSource(@NonNull final Context context) {
        this.context = context;

        // The no-argument Handler is bound to the creating thread's Looper, so retries run on that
        // thread, and that thread must have a Looper.
        handler = new Handler();
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                fetchAdvertisingInfo();
            }
        };

        requestListener = new BradeMexAdPercentageRequest.Listener() {
            @Override
            public void onSuccess(BradeMexAdPercentage response) {
                deliverPercentage(response);
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                BradeMexLog.e("Native ad percentage request failed. Result: " + error.getMessage());

                // NO_CONNECTION is logged only when the error is not a non-warming-up network
                // error, has no network response, and the device reports no network.
                if (((error instanceof BradeMexNetworkError) &&
                        !((BradeMexNetworkError) error).getReason().equals(BradeMexNetworkError.Reason.WARMING_UP)) ||
                        error.networkResponse != null ||
                        DeviceUtils.isNetworkAvailable(BradeMexAdPercentageSource.this.context)) {

                } else {
                    BradeMexLog.e(BradeMexErrorCode.NO_CONNECTION.toString());
                }

                // EMPTY_OR_CLOSED ends the attempt with no retry and no listener callback, and the
                // listener stays set.
                if (error instanceof BradeMexNetworkError &&
                        ((BradeMexNetworkError) error).getReason().equals(BradeMexNetworkError.Reason.EMPTY_OR_CLOSED)) {
                    return;
                }

                scheduleRetry();
            }
        };

        gpsHelperListener = new GpsHelper.GpsHelperListener() {
            @Override
            public void onFetchAdInfoCompleted() {
                // This instance is only used for the log line below.
                final ClientMetadata clientMetadata = ClientMetadata.getInstance();
                request = new BradeMexAdPercentageRequest(context, adUnitId, keywords, requestListener);

                BradeMexLog.d("Loading percentage from ad unit id: " + adUnitId + ", " + clientMetadata.getGPId());
                Networking.getRequestQueue(context).add(request);
            }

            @Override
            public void onFetchAdInfoFailed() {
                // This failure path still sends the request, just as a completed fetch does.
                BradeMexLog.e("Failed to load Google Play ID");
                // Still send the request to the ad server, but with null advertising information.
                onFetchAdInfoCompleted();
            }

            @Override
            public void onFetchAdInfoServerUnreached() {
                // An unreachable server is treated the same way: the request is sent anyway.
                BradeMexLog.e("Failed to load Google Play ID since server is unreachable");
                onFetchAdInfoCompleted();
            }
        };
    }

    public void loadPercentage(@NonNull final String adUnitId, @NonNull final PercentageListener listener) {
        loadPercentage(adUnitId, null, listener);
    }

    public void loadPercentage(@NonNull final String adUnitId,
                               final KeywordParameters keywords,
                               @NonNull final PercentageListener listener) {
        // Cancelling the previous request means only the newest load can deliver a result.
        if (request != null) {
            request.cancel();
            request = null;
        }

        // A pending retry from an earlier load is removed so it cannot start a second fetch.
        if (retryCount > 0) {
            handler.removeCallbacks(retryRunnable);
            retryCount = 0;
        }

        this.adUnitId = adUnitId;
        this.keywords = keywords == null ? null : keywords.toString();
        this.listener = listener;

        fetchAdvertisingInfo();
    }

    private void fetchAdvertisingInfo() {
        GpsHelper.fetchAdvertisingInfoAsync(context, gpsHelperListener);
    }

    /**
     * The result is cached under the ad unit id before the listener is called, which gives
     * scheduleRetry something to fall back on later. Clearing the listener allows at most one
     * callback per load.
     */
    private void deliverPercentage(@NonNull final BradeMexAdPercentage percentage) {
        if (listener != null) {
            BradeMexCacheUtils.saveSerializableObjectToCache(context, BradeMexAdPercentage.ADZODIACADORDERING_CACHE_FILE_NAME,
                    adUnitId, percentage);
            listener.onLoad(percentage);
        }
        listener = null;
        retryCount = 0;
    }

    // Exponential backoff; once the delay reaches 3 seconds, fall back to the cached percentage.
    private void scheduleRetry() {
        // Delays go 1000 ms for the first retry and 2000 ms for the second. On the next failure
        // the delay would be 4000 ms, which reaches the 3000 ms limit, so the load ends with the
        // cached result or onFailed.
        int delay = (int) (1000.0 * Math.pow(2, retryCount));
        if (delay >= 3000) {
            Object cachedOrderingObject;
            if (listener != null) {
                cachedOrderingObject = BradeMexCacheUtils.getSerializableObjectFromCache(context,
                        BradeMexAdPercentage.ADZODIACADORDERING_CACHE_FILE_NAME, adUnitId);
                // Only a cached object of the right type is delivered; anything else, including no
                // cache entry, calls onFailed.
                if (cachedOrderingObject != null && cachedOrderingObject instanceof BradeMexAdPercentage) {
                    listener.onLoad((BradeMexAdPercentage)cachedOrderingObject);
                } else {
                    listener.onFailed();
                }
            }
            listener = null;
        } else {
            retryCount++;
            // When the delay ends, retryRunnable calls fetchAdvertisingInfo again, which builds
            // and queues a new request.
            handler.postDelayed(retryRunnable, delay);
        }
    }

    public interface PercentageListener {
        void onLoad(@NonNull BradeMexAdPercentage percentage);
        void onFailed();
    }
}
