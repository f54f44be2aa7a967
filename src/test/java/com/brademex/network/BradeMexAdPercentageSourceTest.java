/*
 * Drives BradeMexAdPercentageSource against a StandInAdServer whose reply each test sets, on
 * Robolectric's paused main looper. Each test starts a load, then alternates idling the main
 * looper with short real sleeps so background requests finish and their posted callbacks run.
 * Recorder counts callbacks so a wait can target the nth one. Retry delays are checked on the
 * looper's own clock: the expected schedule is a first attempt, then retries after 1000 and 2000
 * ms, then either a cached table or onFailed. setUp clears the ClientMetadata singleton and points
 * droi.api.url at a fresh server before any load.
 */
package com.brademex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.brademex.common.ClientMetadata;
import com.brademex.common.KeywordParameters;
import com.brademex.testing.StandInAdServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BradeMexAdPercentageSourceTest {
    /**
     * A new application for each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own server.
     */
    private StandInAdServer server;

    /**
     * calls counts both callbacks together, so waiting for calls == 2 means the second callback of
     * either kind. loaded and failed keep the latest outcome and are never reset between loads.
     */
    private static class Recorder implements BradeMexAdPercentageSource.PercentageListener {
        BradeMexAdPercentage loaded;
        int calls;
        boolean failed;

        @Override
        public void onLoad(BradeMexAdPercentage percentage) {
            loaded = percentage;
            calls++;
        }

        @Override
        public void onFailed() {
            failed = true;
            calls++;
        }
    }

    /**
     * Wraps the given results in the success form, code 0.
     */
    private static String reply(String results) {
        return "{\"code\":0,\"message\":\"ok\",\"results\":" + results + "}";
    }

    /**
     * Fixes aduuid to uuid-1 and refreshtime to 30; entries is the comma-separated body of the
     * list.
     */
    private static String table(String entries) {
        return reply("{\"aduuid\":\"uuid-1\",\"refreshtime\":30,\"list\":[" + entries + "]}");
    }

    @Before
    public void setUp() throws Exception {
        // ClientMetadata is one per process, but each test has a new application.
        Field instance = ClientMetadata.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Without this, getInstance(Context) would return the instance bound to an earlier test's
        // application, so values shadowed on this test's services would not be seen.
        instance.set(null, null);
        // Default table with weights 0, 50 and 50: the zero-weight entry lets tests check it is
        // never picked, and the external entry carries custom event class fields.
        server = new StandInAdServer(table("{\"networktype\":\"admob\",\"network_id\":\"zero\",\"percent\":0},"
                + "{\"networktype\":\"external\",\"network_id\":\"ext\",\"percent\":50,"
                + "\"custom-event-class-name\":\"com.example.CustomNative\",\"custom-event-class-data\":\"{}\"},"
                + "{\"networktype\":\"admob\",\"network_id\":\"half\",\"percent\":50}"));
        // Must be set before any load so requests reach this test's server.
        System.setProperty("droi.api.url", server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Runs the main looper until the condition holds; the background threads get real time.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Real time, not looper time: the background request threads only make progress while the
        // test thread sleeps.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test instead of hanging when the condition never holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    // Gives a reply already on its way the time to arrive, then delivers it.
    private static void settle() throws InterruptedException {
        // Unlike waitFor it checks no condition, so tests call it before asserting that something
        // did not happen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits for the failed attempt's retry, checks its delay and lets it run.
    private static void retryAfter(long delayMs) throws InterruptedException {
        // The retry counts as queued once the next scheduled task lies after the looper's current
        // time; until then getNextScheduledTaskTime shows nothing in the future.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        // An exact match: the looper clock stands still while paused, so the gap equals the delay
        // the code scheduled.
        assertEquals(delayMs, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        // idleFor moves the looper clock forward by the delay, which runs the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMs));
    }

    private static Map<String, BradeMexAdPercentage.AdConfigure> picks(BradeMexAdPercentage percentage) {
        // Keyed by network id, so 300 draws collapse to the set of entries that can be picked; the
        // last configure drawn for each id is kept.
        Map<String, BradeMexAdPercentage.AdConfigure> picks = new HashMap<>();
        for (int i = 0; i < 300; i++) {
            BradeMexAdPercentage.AdConfigure configure = percentage.getConfigureRand();
            picks.put(configure.getNetworkId(), configure);
        }
        return picks;
    }

    @Test
    public void loadsTheTableAndPicksByWeight() throws Exception {
        // The operator string "310260" is expected to be sent as mcc 310 and mnc 260.
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperator("310260");
        new BradeMexAdPercentageSource(context).loadPercentage("unit-1", new KeywordParameters("sports", "news"), recorder);
        waitFor(() -> recorder.calls > 0);

        // The body of the last request, parsed as JSON.
        JSONObject sent = new JSONObject(server.getLastRequest());
        assertEquals("unit-1 sports,news 310 260", sent.getString("adunit_id") + " " + sent.getString("kws") + " "
                + sent.getString("mcc") + " " + sent.getString("mnc"));
        Map<String, BradeMexAdPercentage.AdConfigure> picks = picks(recorder.loaded);
        // The zero-weight entry must never appear; with weights 50 and 50, 300 draws miss one of
        // the two with chance 2 × 0.5^300.
        assertEquals(new HashSet<>(Arrays.asList("ext", "half")), picks.keySet());
        assertEquals("com.example.CustomNative", picks.get("ext").getCustomEventClassName());
        assertEquals("{}", picks.get("ext").getCustomEventClassData());
        // An absent custom-event-class-name is read as null.
        assertNull(picks.get("half").getCustomEventClassName());
    }

    @Test
    public void dropsAFacebookEntryUnlessTheAppIsInstalled() throws Exception {
        // A single external entry with weight 100.
        server.setReply(table("{\"networktype\":\"external\",\"network_id\":\"fb\",\"percent\":100,"
                + "\"custom-event-class-name\":\"com.example.FacebookNative\"}"));
        BradeMexAdPercentageSource source = new BradeMexAdPercentageSource(context);
        source.loadPercentage("unit-fb", recorder);
        waitFor(() -> recorder.calls == 1);
        // Before the package exists the entry is expected to be dropped, leaving nothing to pick,
        // so getConfigureRand gives null.
        assertNull(recorder.loaded.getConfigureRand());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registers the package with Robolectric's PackageManager shadow so installed-package
        // lookups find it.
        shadowOf(context.getPackageManager()).installPackage(facebook);
        // Same source and ad unit; with the package present, the same entry is now expected to be
        // picked.
        source.loadPercentage("unit-fb", recorder);
        waitFor(() -> recorder.calls == 2);
        assertEquals("fb", recorder.loaded.getConfigureRand().getNetworkId());
    }

    @Test
    public void aReplyWithoutUuidIsFinal() throws Exception {
        // The results have no aduuid and an empty list.
        server.setReply(reply("{\"refreshtime\":30,\"list\":[]}"));
        new BradeMexAdPercentageSource(context).loadPercentage("unit-empty", recorder);
        // Waits for the request itself, not for a callback, since no callback is expected.
        waitFor(() -> server.getRequestCount() == 1);
        settle();
        // A zero time means nothing is scheduled, so no retry was queued.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        // The listener hears nothing: neither onLoad nor onFailed.
        assertEquals(0, recorder.calls);
    }

    @Test
    public void serverDownIsRetriedThenTheCachedTableIsDelivered() throws Exception {
        BradeMexAdPercentageSource source = new BradeMexAdPercentageSource(context);
        // The first load succeeds; its table is what the later fallback is expected to deliver.
        source.loadPercentage("unit-down", recorder);
        waitFor(() -> recorder.calls == 1);
        BradeMexAdPercentage first = recorder.loaded;

        // With no reply set, every later attempt is expected to fail.
        server.setReply(null);
        source.loadPercentage("unit-down", recorder);
        // The retry delays double: 1000 ms after the first failed attempt, then 2000 ms after the
        // second.
        retryAfter(1000);
        retryAfter(2000);
        waitFor(() -> recorder.calls == 2);
        // 4 requests: the 1 that succeeded plus 3 failed attempts.
        assertEquals(4, server.getRequestCount());
        // A new table object that is not a failure; it is expected to be rebuilt from the cached
        // copy, holding the same entries.
        assertTrue(recorder.loaded != first && !recorder.failed);
        assertEquals(picks(first).keySet(), picks(recorder.loaded).keySet());

        // With nothing cached for the ad unit, the listener is told it failed.
        source.loadPercentage("unit-uncached", recorder);
        retryAfter(1000);
        retryAfter(2000);
        waitFor(() -> recorder.calls == 3);
        assertTrue(recorder.failed);
    }

    @Test
    public void aNonZeroReplyCodeIsRetriedLikeAFailure() throws Exception {
        // A reply with a non-zero code, 5, is expected to be retried on the same 1000 and 2000 ms
        // schedule as a network failure.
        server.setReply("{\"code\":5,\"message\":\"warming up\",\"results\":{}}");
        new BradeMexAdPercentageSource(context).loadPercentage("unit-warming", recorder);
        retryAfter(1000);
        retryAfter(2000);
        waitFor(() -> recorder.calls == 1);
        // 3 requests, the first attempt and two retries, then onFailed, because this unit has no
        // cached table.
        assertEquals(3, server.getRequestCount());
        assertTrue(recorder.failed);
    }

    @Test
    public void aNewLoadCancelsTheOneInFlight() throws Exception {
        BradeMexAdPercentageSource source = new BradeMexAdPercentageSource(context);
        Recorder first = new Recorder();
        source.loadPercentage("unit-1", first);
        // Waits until the first request has reached the server, so it is still in flight when the
        // second load starts.
        waitFor(() -> server.getRequestCount() == 1);
        // A one-entry table, so the second load's result can be told apart from the first.
        server.setReply(table("{\"networktype\":\"admob\",\"network_id\":\"second\",\"percent\":100}"));
        source.loadPercentage("unit-2", recorder);
        waitFor(() -> recorder.calls == 1);
        // Gives the first request's reply time to arrive and any posted delivery time to run.
        settle();
        // The first listener is expected to get nothing even though its reply came back.
        assertEquals(0, first.calls);
        assertEquals(1, recorder.calls);
        assertEquals("second", recorder.loaded.getConfigureRand().getNetworkId());
    }
}
