package com.brademex.volley.toolbox;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.image.CloseableImage;

/**
 * Told once a FrescoImageLoader request has finished or failed; the data source says which.
 */
public interface FrescoImageListener {
    // For get: inDiskCache tells whether the image was in the disk cache before the call.
    void onResponse(DataSource<CloseableReference<CloseableImage>> dataSource, boolean inDiskCache);

    // For prefetchToDiskCache.
    void onResponse(String url, DataSource<Void> dataSource, boolean inDiskCache);
}
