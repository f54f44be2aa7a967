/*
 * Drives FrescoImageLoader under Robolectric against a local HTTP server that serves PNGs drawn in
 * memory. Before each test Fresco gets heap-backed byte pools and a fresh server starts, and
 * tearDown stops that server. The shared listener turns each callback into a string in heard.
 * waitForHeard pumps the main looper until the expected count arrives, so the tests assert on
 * those strings. Two more tests check that both loader calls throw IllegalStateException off the
 * main thread and that getTotalRAM matches MemTotal in /proc/meminfo.
 */
package com.brademex.volley.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.brademex.testing.HeapPoolFactory;
import com.brademex.testing.StandInAdServer;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrescoImageLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written only by the listener, one string per callback in arrival order, so the first
     * callback is heard.get(0).
     */
    private final List<String> heard = new ArrayList<>();
    private StandInAdServer server;

    private final FrescoImageListener listener = new FrescoImageListener() {
        @Override
        public void onResponse(DataSource<CloseableReference<CloseableImage>> dataSource, boolean inDiskCache) {
            // The subscriber closes the data source after this call, so the image is read here.
            CloseableReference<CloseableImage> image = dataSource.getResult();
            // A finished 120x80 image reported as not in the disk cache is recorded as "true
            // 120x80 false".
            heard.add(dataSource.isFinished() + " " + image.get().getWidth() + "x" + image.get().getHeight() + " " + inDiskCache);
            // getResult hands out a reference the caller owns, so it is closed once the size has
            // been read.
            CloseableReference.closeSafely(image);
        }

        @Override
        public void onResponse(String url, DataSource<Void> dataSource, boolean inDiskCache) {
            heard.add(url + " " + dataSource.isFinished() + " " + dataSource.hasFailed());
        }
    };

    @Before
    public void setUp() throws Exception {
        HeapPoolFactory.initializeFresco(context);
        server = new StandInAdServer(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String servePng(String path, int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return server.serveImage(path, png.toByteArray());
    }

    /**
     * Polls for up to 10 s, every 5 ms, then waits a further 100 ms and idles once more so that a
     * surplus callback is counted too. The exact-count assert therefore fails on too many
     * callbacks as well as on too few.
     */
    private void waitForHeard(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (heard.size() < count && System.currentTimeMillis() < end) {
            // Runs tasks queued on the main looper, since nothing else drains it while this thread
            // polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, heard.size());
    }

    @Test
    public void getDecodesTheImageAndTellsWhetherItWasOnDisk() throws Exception {
        String url = servePng("/ad.png", 120, 80);
        new FrescoImageLoader(context).get(url, listener);
        waitForHeard(1);
        assertEquals("true 120x80 false", heard.get(0));

        // A second loader for the same URL must now report true, because the first fetch left the
        // image in Fresco's disk cache.
        new FrescoImageLoader(context).get(url, listener);
        waitForHeard(2);
        assertEquals("true 120x80 true", heard.get(1));
    }

    @Test
    public void prefetchToDiskCacheStoresTheImage() throws Exception {
        String url = servePng("/prefetch.png", 40, 30);
        new FrescoImageLoader(context).prefetchToDiskCache(url, listener);
        waitForHeard(1);
        assertEquals(url + " true false", heard.get(0));
        assertTrue(Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse(url)));
    }

    @Test
    public void bothCallsRefuseToRunOffTheMainThread() throws Exception {
        final FrescoImageLoader loader = new FrescoImageLoader(context);
        final String url = servePng("/main-thread-only.png", 10, 10);
        for (final boolean prefetch : new boolean[] {false, true}) {
            // The worker returns the caught exception, or null if the call went through, for the
            // test thread to inspect. Any other exception would surface from call.get() as an
            // ExecutionException.
            FutureTask<Exception> call = new FutureTask<>(() -> {
                try {
                    if (prefetch) {
                        loader.prefetchToDiskCache(url, listener);
                    } else {
                        loader.get(url, listener);
                    }
                    return null;
                } catch (IllegalStateException e) {
                    return e;
                }
            });
            new Thread(call).start();
            assertTrue(call.get() instanceof IllegalStateException);
        }
    }

    @Test
    public void totalRamIsMemTotalInMegabytes() throws Exception {
        // On Linux the first line reads like "MemTotal: 16384000 kB", so group 1 is 16384000 and
        // the expected figure is 16000.0 MB.
        Matcher memTotal = Pattern.compile("(\\d+)").matcher(Files.readAllLines(Paths.get("/proc/meminfo")).get(0));
        assertTrue(memTotal.find());
        // Within 1 MB: the figure is rounded to two decimals before it is cut to a whole number.
        assertEquals(Long.parseLong(memTotal.group(1)) / 1024.0, FrescoImageLoader.getTotalRAM(), 1.0);
    }
}
