/*
 * Loads images through Fresco's image pipeline from the main thread, either decoding them with a
 * square resize hint based on device RAM or only prefetching them into the disk cache. Each entry
 * point first checks the calling thread, then quietly drops the request if the weakly held Context
 * has been collected. Subscribers run on the UI thread through the immediate executor, skip
 * unfinished results and hand the DataSource itself to the listener, which must read the result or
 * failure from it. The resize edge is fixed once per instance from the first line of
 * /proc/meminfo.
 */
package com.brademex.volley.toolbox;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrescoImageLoader {

    public static final String TAG = "BradeMexFresco";
    /**
     * The Context is only checked for null before each request; nothing else reads it.
     */
    private WeakReference<Context> contextRef;
    /**
     * Width and height of the resize hint for every decoded image, in pixels.
     */
    private int resizeSize;

    /**
     * Constructor
     *
     * @param context held only weakly; requests are dropped once it is gone
     */
    public FrescoImageLoader(Context context) {
        contextRef = new WeakReference<>(context);
        // Resize edge derived from total RAM, clamped to [150, 300]
        resizeSize = getTotalRAM() / 10;
        // getTotalRAM normally returns megabytes, so 2048 MB gives 204 and is kept, 4096 MB gives
        // 409 and becomes 300, and 1024 MB gives 102 and becomes 150.
        if (resizeSize >= 300 || resizeSize <= 150) {
            resizeSize = resizeSize >= 300 ? 300 : 150;
        }
    }

    public void get(final String url, final FrescoImageListener listener) {
        assertMainThread();
        if (getContext() == null) {
            return;
        }
        final ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // Checked before the fetch starts, so the flag sent to the listener reflects the cache
        // state before this request.
        final boolean inDiskCache = imagePipeline.isInDiskCacheSync(Uri.parse(url));
        ImageDecodeOptions decodeOptions = ImageDecodeOptions.newBuilder()
                .setBackgroundColor(Color.TRANSPARENT)
                .build();
        // FULL_FETCH permits going to the network when no cache holds the image, and the square
        // resize hint keeps the decoded bitmap near resizeSize on each side.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setImageDecodeOptions(decodeOptions)
                .setAutoRotateEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(false)
                .setResizeOptions(new ResizeOptions(resizeSize, resizeSize))
                .build();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                imagePipeline.fetchDecodedImage(request, UiThreadImmediateExecutorService.getInstance());
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            public void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // Only a finished DataSource is forwarded, so the listener is called once with the
                // final result.
                if (!dataSource.isFinished()) {
                    Log.w(TAG, "fresco onNewResultImpl is not finished");
                    return;
                }
                listener.onResponse(dataSource, inDiskCache);
            }

            @Override
            public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                Log.e(TAG, "fresco onFailureImpl is not finished");
                // Failures go to the same callback as successes, so the listener must check the
                // DataSource for a failure itself.
                listener.onResponse(dataSource, inDiskCache);
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * loading image to disk cache
     *
     * @param url      the image url
     * @param listener notified when the prefetch finishes or fails
     */
    public void prefetchToDiskCache(final String url, final FrescoImageListener listener) {
        assertMainThread();
        if (getContext() == null) {
            return;
        }
        DataSource<Void> prefetchDataSource = Fresco.getImagePipeline().prefetchToDiskCache(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build(), UiThreadImmediateExecutorService.getInstance());
        prefetchDataSource.subscribe(
                new BaseDataSubscriber<Void>() {
                    @Override
                    public void onNewResultImpl(DataSource<Void> dataSource) {
                        if (!dataSource.isFinished()) {
                            Log.w(TAG, "fresco onNewResultImpl is not finished");
                            return;
                        }
                        // Prefetch callbacks always pass true as the flag, along with the url,
                        // unlike get which passes the pre-fetch cache check.
                        listener.onResponse(url, dataSource, true);
                    }

                    @Override
                    public void onFailureImpl(DataSource<Void> dataSource) {
                        Log.e(TAG, "fresco onFailureImpl is not finished");
                        listener.onResponse(url, dataSource, true);
                    }
                },
                UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * check whether the thread is on the main thread
     */
    private void assertMainThread() {
        // Both public entry points call this first, so calling either from any other thread throws
        // IllegalStateException.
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
            Log.d("BradeMex",
                    "Weak reference to Context in FrescoImageLoader became null. This request of FrescoImageLoader is destroyed.");
        }
        return context;
    }

    public static int getTotalRAM() {
        // The US locale keeps the decimal separator a period, so the formatted text can be parsed
        // back with Double.parseDouble.
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df.applyPattern("#.##");
        String lastValue = "";
        String ramDisplay = "";

        RandomAccessFile reader = null;

        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String thisLine = reader.readLine();
            // The first line of /proc/meminfo is the MemTotal line in kB; the last run of digits
            // in it is kept, so "MemTotal: 3809036 kB" yields 3809036.
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(thisLine);
            while (m.find()) {
                lastValue = m.group(1);
            }
            reader.close();
            double memTotalKb = Double.parseDouble(lastValue.replace(",", ""));

            double ramMb = memTotalKb / 1024;

            // Values above 1 MB are reported in megabytes; otherwise the raw kB figure is used.
            if (ramMb > 1) {
                ramDisplay = df.format(ramMb);
            } else {
                ramDisplay = df.format(memTotalKb);
            }

        } catch (IOException ex) {
            Log.d("IOExceptionRAM", Log.getStackTraceString(ex));

        }
        // Truncates the formatted value, so 3809036 kB becomes 3719.76 MB and then 3719.
        return (int) Double.parseDouble(ramDisplay.replace(",", ""));

    }

}
