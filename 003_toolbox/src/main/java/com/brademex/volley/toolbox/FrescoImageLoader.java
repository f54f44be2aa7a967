package com.brademex.volley.toolbox;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.lang.ref.WeakReference;

public class FrescoImageLoader {

    public static final String TAG = "BradeMexFresco";
    /**
     * Held weakly so a pending loader never keeps an Activity or other Context alive.
     */
    private WeakReference<Context> contextRef;

    /**
     * Constructor
     *
     * @param context held only weakly; requests are dropped once it is gone
     */
    public FrescoImageLoader(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * loading image to disk cache
     *
     * @param url      the image url
     * @param listener notified when the prefetch finishes or fails
     */
    public void get(final String url, FrescoImageListener listener) {
        // Throws IllegalStateException when called off the main thread.
        assertMainThread();
        // If the context has been collected, the request is dropped without calling the listener,
        // so callers must not wait on a callback.
        if (getContext() == null) {
            return;
        }
        // Copied into a final local so the anonymous subscriber can capture it.
        final FrescoImageListener adzImageListener = listener;
        // Only prefetches into the disk cache, so no decoded image comes back and the data source
        // is typed Void. Subscriber callbacks run on the UI thread.
        DataSource<Void> prefetchDataSource = Fresco.getImagePipeline().prefetchToDiskCache(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build(), UiThreadImmediateExecutorService.getInstance());
        prefetchDataSource.subscribe(
                new BaseDataSubscriber<Void>() {
                    @Override
                    public void onNewResultImpl(DataSource<Void> dataSource) {
                        // Intermediate results are skipped, so the listener hears about a request
                        // only once it has finished.
                        if (!dataSource.isFinished()) {
                            Log.w(TAG, "fresco onNewResultImpl is not finished");
                            return;
                        }
                        adzImageListener.onResponse(url, dataSource, true);
                    }

                    @Override
                    public void onFailureImpl(DataSource<Void> dataSource) {
                        // Failures still reach the listener, which gets the data source and can
                        // inspect the failure there.
                        Log.e(TAG, "fresco onFailureImpl is not finished");
                        adzImageListener.onResponse(url, dataSource, true);
                    }
                },
                UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * check whether the thread is on the main thread
     */
    private void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    /**
     * Retrieves the context; returns null if it has already been garbage collected.
     *
     * @return The context, or null if gone.
     */
    private Context getContext() {
        Context context = contextRef.get();
        if (context == null) {
            Log.d("BradeMex", "Weak reference to Context in FrescoImageLoader became null. This request of FrescoImageLoader is destroyed.");
        }
        return context;
    }
}
