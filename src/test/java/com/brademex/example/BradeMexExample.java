/*
 * Drives the library as an app would, under Robolectric. A StandInAdServer is given a three-entry
 * weight table (20, 50, 30), droi.api.url is pointed at it, Fresco is set up, and a
 * BradeMexAdPercentageSource load fetches the table. The table is then sampled to list its entries
 * and print ten random picks, and a FrescoImageLoader fetches one served PNG and prefetches
 * another to the disk cache. Each asynchronous step stores its outcome in results under a key, and
 * await keeps the main looper running until that key appears, which makes the steps run strictly
 * one after another.
 */
package com.brademex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.brademex.common.KeywordParameters;
import com.brademex.network.BradeMexAdPercentage;
import com.brademex.network.BradeMexAdPercentageSource;
import com.brademex.testing.HeapPoolFactory;
import com.brademex.testing.StandInAdServer;
import com.brademex.volley.toolbox.FrescoImageListener;
import com.brademex.volley.toolbox.FrescoImageLoader;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// An app's part, run by `mvn -B test -Dtest=BradeMexExample`.
@RunWith(RobolectricTestRunner.class)
public class BradeMexExample {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the callbacks under the keys "table", "image" and "prefetch"; await polls it for
     * each key in turn.
     */
    private final Map<String, Object> results = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        StandInAdServer server = new StandInAdServer("{\"code\":0,\"results\":{\"aduuid\":\"demo\",\"refreshtime\":60,\"list\":["
                + "{\"networktype\":\"admob\",\"network_id\":\"ca-app-1\",\"percent\":20},"
                + "{\"networktype\":\"brademex\",\"network_id\":\"bm-7\",\"percent\":50},"
                + "{\"networktype\":\"external\",\"network_id\":\"ext-3\",\"percent\":30,"
                + "\"custom-event-class-name\":\"com.example.ads.CustomBanner\"}]}}");
        // Set before the load so the request goes to this server's URL.
        System.setProperty("droi.api.url", server.getUrl());
        // Fresco must be initialized before Fresco.getImagePipeline or any image request further
        // down.
        HeapPoolFactory.initializeFresco(context);

        // The two keywords are sent as "games,puzzle", the comma-joined form that
        // KeywordParameters.toString produces.
        new BradeMexAdPercentageSource(context).loadPercentage("demo-unit", new KeywordParameters("games", "puzzle"),
                new BradeMexAdPercentageSource.PercentageListener() {
                    @Override
                    public void onLoad(BradeMexAdPercentage percentage) {
                        results.put("table", percentage);
                    }

                    @Override
                    public void onFailed() {
                        // Thrown from a task on the main looper while await idles it, so it ends
                        // the run at that point.
                        throw new AssertionError("the weight table did not load");
                    }
                });
        await("table");
        BradeMexAdPercentage table = (BradeMexAdPercentage) results.get("table");
        // The table keeps its entries to itself: each one shows up among many weighted picks.
        Map<String, BradeMexAdPercentage.AdConfigure> entries = new LinkedHashMap<>();
        // 1000 draws miss the 20-weight entry with chance 0.8^1000, so all three network ids are
        // expected to appear; keying by id keeps one entry each.
        for (int i = 0; i < 1000; i++) {
            BradeMexAdPercentage.AdConfigure entry = table.getConfigureRand();
            entries.put(entry.getNetworkId(), entry);
        }
        for (BradeMexAdPercentage.AdConfigure entry : entries.values()) {
            // The custom event class name is printed only for entries marked as external networks.
            System.out.println("entry " + entry.getNetworkType() + " " + entry.getNetworkId() + " weight " + entry.getPercent()
                    + " refresh " + entry.getRefreshTime() + "s" + (entry.isExternalNetwork() ? " " + entry.getCustomEventClassName() : ""));
        }
        // These are fresh random draws, so the line differs from run to run; about half of the
        // picks should be bm-7, given its weight of 50 out of 100.
        StringBuilder picks = new StringBuilder("ten picks:");
        for (int i = 0; i < 10; i++) {
            picks.append(' ').append(table.getConfigureRand().getNetworkId());
        }
        System.out.println(picks);

        FrescoImageLoader loader = new FrescoImageLoader(context);
        FrescoImageListener listener = new FrescoImageListener() {
            @Override
            public void onResponse(DataSource<CloseableReference<CloseableImage>> dataSource, boolean inDiskCache) {
                // A null result means the fetch failed, and getFailureCause says why.
                CloseableReference<CloseableImage> image = dataSource.getResult();
                results.put("image", image == null ? "failed: " + dataSource.getFailureCause()
                        : image.get().getWidth() + "x" + image.get().getHeight() + ", in disk cache before: " + inDiskCache);
                // Releases the decoded image; closeSafely accepts null, so the failure path is
                // covered too.
                CloseableReference.closeSafely(image);
            }

            @Override
            public void onResponse(String url, DataSource<Void> dataSource, boolean inDiskCache) {
                // Reports success only when the source finished without failing, then checks the
                // disk cache synchronously for the same URL.
                results.put("prefetch", url + " finished " + (dataSource.isFinished() && !dataSource.hasFailed())
                        + ", in disk cache now: " + Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse(url)));
            }
        };
        // serveImage returns the URL the bytes are served at; here a 320 by 50 PNG, so a
        // successful fetch records "320x50".
        loader.get(server.serveImage("/banner.png", png(320, 50)), listener);
        await("image");
        System.out.println("image " + results.get("image"));
        // Started only after the image await, so the two listener methods never interleave their
        // writes to results.
        loader.prefetchToDiskCache(server.serveImage("/next.png", png(64, 64)), listener);
        await("prefetch");
        System.out.println("prefetch " + results.get("prefetch"));
        server.stop();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new BufferedImage starts with all pixels at zero, fully transparent; only the image
        // size matters to the callers.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", png);
        return png.toByteArray();
    }

    // The app's main thread: runs its looper while the library works in the background.
    private void await(String key) throws InterruptedException {
        // Gives up silently after 2000 rounds, at least 10 s of sleep; the caller then reads
        // results without knowing the key never arrived.
        for (int i = 0; i < 2000 && !results.containsKey(key); i++) {
            // Runs every task posted to the paused main looper, which is where replies are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
