/*
 * Fetches the Google Play advertising id on a new thread, stores it in the ClientMetadata
 * singleton and reports the outcome to a listener on the main thread. The singleton is created on
 * that thread if needed, so the listener can read the id through ClientMetadata.getInstance().
 * Exactly one of the three listener methods is posted per call, chosen by how the lookup ended.
 */
package com.brademex.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;

public class GpsHelper {
    public interface GpsHelperListener {
        void onFetchAdInfoCompleted();
        void onFetchAdInfoFailed();
        void onFetchAdInfoServerUnreached();
    }

    /**
     * Looks up the advertising id off the main thread, keeps it in ClientMetadata, then calls the
     * listener back on the main thread.
     */
    public static void fetchAdvertisingInfoAsync(final Context context, final GpsHelperListener listener) {
        // Bound to the main looper, not to the caller's thread, so callbacks land on the main
        // thread even when the call comes from a background thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Made before any call back: the listener reads ClientMetadata.getInstance().
                ClientMetadata clientMetadata = ClientMetadata.getInstance(context);
                Runnable callback;
                try {
                    // getAdvertisingIdInfo blocks and may not be called on the main thread, which
                    // is why the lookup runs on its own thread.
                    clientMetadata.setGPId(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
                    callback = new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetchAdInfoCompleted();
                        }
                    };
                } catch (IOException e) {
                    // An IOException is read as the Play services connection failing; it must be
                    // caught before the general Exception below, which would otherwise absorb it.
                    callback = new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetchAdInfoServerUnreached();
                        }
                    };
                } catch (Exception e) {
                    // Any other failure, such as Play services being absent, goes to
                    // onFetchAdInfoFailed.
                    callback = new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetchAdInfoFailed();
                        }
                    };
                }
                handler.post(callback);
            }
        }).start();
    }
}
