/*
 * Runs MainActivity under Robolectric against a StubServer on a local port, covering the
 * downloaded UI package, push intents and push-token registration. Each test sets stub.uiZip to
 * choose which package the server offers, starts the activity with start(), then reads the
 * WebView's last loaded URL and calls the page-facing bridge directly. Package state under the
 * app's files/ui directory is still there when a test starts the activity again, so rollback and
 * resume are seen on that next start. The stub's recorded tokens, Range header and push body show
 * the network side effects.
 */
package com.selnevex.mhchat;

import static com.selnevex.mhchat.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import stubs.StubServer;

/** Khởi động app: splash + gói giao diện từ máy chủ stubs/, xác nhận khởi động, push chờ, đăng nhập. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Bundled UI URL; the tests expect the activity to load it whenever no downloaded package is
     * active.
     */
    static final String PACKAGED = "file:///android_asset/index.html";
    /**
     * Shared by every test in the class: started once in up() and stopped in down(), so its tokens
     * and other recorded fields carry over between tests.
     */
    private static StubServer stub;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Directory the tests inspect for installed package folders, the dl-<N>.part file and the
     * metadata that UiUpdater reads.
     */
    private final File base = new File(ctx.getFilesDir(), "ui");

    @BeforeClass public static void up() throws Exception { stub = TestSupport.startStub(); }
    @AfterClass public static void down() { stub.stop(); }
    /**
     * With no package offered, a test that sets none gets no update; chunkDelayMs, tokens and
     * lastRange are not reset here.
     */
    @Before public void reset() { stub.uiZip = null; }

    /**
     * setup() runs create, start and resume; await then pumps the main looper until the WebView
     * has loaded some URL, because the package check ends asynchronously.
     */
    static ActivityController<MainActivity> start(Intent i) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        await(() -> url(c.get()) != null);
        return c;
    }

    static WebView web(MainActivity a) { return a.findViewById(R.id.web); }
    /**
     * Null until the activity calls loadUrl, which is why start() waits on it.
     */
    static String url(MainActivity a) { return shadowOf(web(a)).getLastLoadedUrl(); }
    /**
     * Returns the object registered under BRIDGE, so tests call the same methods the page script
     * would.
     */
    static MainActivity.Bridge bridge(MainActivity a) { return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface(MainActivity.BRIDGE); }

    @Test public void firstStartDownloadsTheNewerPackageAndThePageConfirmsIt() throws Exception {
        stub.uiZip = TestSupport.uiZip(TestSupport.stubDir, 2, 0);
        MainActivity a = start(null).get();
        // Compares only the path, so the loaded URI must point at files/ui/v2/index.html.
        assertEquals(new File(base, "v2/index.html").toURI().getPath(), android.net.Uri.parse(url(a)).getPath());
        // Loading the new page does not confirm it; only the page's bootOk does.
        assertFalse(UiUpdater.isConfirmed(base, 2));
        bridge(a).bootOk();
        // bootOk's work runs on the main looper, so it is drained before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UiUpdater.isConfirmed(base, 2));
        // justUpdated is read-once: the first call returns the version JSON, the next returns "".
        assertTrue(bridge(a).justUpdated().startsWith("{\"version\":2,"));
        assertEquals("", bridge(a).justUpdated());
    }

    @Test public void watchdogRollsBackAPageThatNeverConfirms() throws Exception {
        stub.uiZip = TestSupport.uiZip(TestSupport.stubDir, 3, 0);
        MainActivity a = start(null).get();
        assertTrue(url(a).endsWith("/v3/index.html"));
        // Advancing the main looper clock by WATCHDOG_MS with no bootOk must trigger the rollback
        // to the bundled UI and active version 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.WATCHDOG_MS));
        assertEquals(PACKAGED, url(a));
        assertEquals(0, UiUpdater.activeVersion(base));
        assertEquals("", bridge(a).justUpdated());
    }

    @Test public void startKilledBeforeConfirmingIsRolledBackAndNotTakenAgain() throws Exception {
        stub.uiZip = TestSupport.uiZip(TestSupport.stubDir, 4, 0);
        ActivityController<MainActivity> c = start(null);
        assertTrue(url(c.get()).endsWith("/v4/index.html"));
        // Destroying before bootOk stands for the app dying mid-confirmation.
        c.pause().stop().destroy();
        MainActivity b = start(null).get();
        assertEquals(PACKAGED, url(b));
        // v4 must not be pending or on disk, and being listed in bad keeps it from being installed
        // again although the stub still offers it.
        assertFalse(UiUpdater.load(base).pending == 4 || new File(base, "v4").exists());
        assertTrue(UiUpdater.load(base).bad.contains(4));
        assertEquals("", bridge(b).justUpdated());
    }

    @Test public void cancelKeepsThePartFileAndTheNextStartResumesIt() throws Exception {
        // 1 << 20 = 1,048,576 random bytes, stored uncompressed, keep the download running long
        // enough to cancel it mid-way.
        File zip = TestSupport.uiZip(TestSupport.stubDir, 5, 1 << 20);
        stub.uiZip = zip;
        stub.chunkDelayMs = 100;
        // Static progress counter; resetting it makes the await below see only this download.
        UiUpdater.statusBytesDone = 0;
        // Only create(), so the splash is showing while the download runs; start and resume follow
        // the cancel.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        await(() -> UiUpdater.statusBytesDone > 0);
        c.get().findViewById(R.id.splash_cancel).performClick();
        c.start().resume();
        await(() -> url(c.get()) != null);
        stub.chunkDelayMs = 0;
        assertEquals(PACKAGED, url(c.get()));
        // trang báo khởi động tốt sau Hủy: lượt này không tải gói nền (chờ luồng kiểm tra nền nếu có)
        bridge(c.get()).bootOk();
        shadowOf(Looper.getMainLooper()).idle();
        // Joins the background check thread so pendingVersion is read after it finishes.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("mh-ui-check")) t.join();
        assertEquals(0, UiUpdater.pendingVersion(base));
        File part = new File(base, "dl-5.part");
        long kept = part.length();
        // The part file holds some but not all of the zip.
        assertTrue(kept > 0 && kept < zip.length());

        stub.lastRange = null;
        MainActivity b = start(null).get();
        assertTrue(url(b).endsWith("/v5/index.html"));
        // The next start must resume from the kept length: with 600000 bytes kept the header is
        // "bytes=600000-"; once installed the part file is gone.
        assertEquals("bytes=" + kept + "-", stub.lastRange);
        assertFalse(part.exists());
    }

    @Test public void answerFromANotificationReachesThePageOnce() throws Exception {
        Intent i = new Intent(ctx, MainActivity.class).putExtra("push_type", "call").putExtra("push_peer", "alice")
                .putExtra("push_media", "audio").putExtra("push_action", "answer");
        ActivityController<MainActivity> c = start(i);
        // pendingPush turns the push_* extras into JSON in the order type, peer, media, action,
        // and a second read returns "".
        assertEquals("{\"type\":\"call\",\"peer\":\"alice\",\"media\":\"audio\",\"action\":\"answer\"}", bridge(c.get()).pendingPush());
        assertEquals("", bridge(c.get()).pendingPush());

        // A new intent to the running activity sets a new pending push; absent extras are left out
        // of the JSON.
        c.newIntent(new Intent(ctx, MainActivity.class).putExtra("push_type", "message").putExtra("push_peer", "bob"));
        assertEquals("{\"type\":\"message\",\"peer\":\"bob\"}", bridge(c.get()).pendingPush());
    }

    @Test public void signInRegistersThePushTokenAndSignOutRemovesIt() throws Exception {
        PushRegistrar.saveFcmToken(ctx, "fcm-x");
        MainActivity a = start(null).get();
        bridge(a).signIn("auth-9");
        // Registration with the stub is asynchronous, so the test polls until the saved FCM token
        // is listed under the auth token.
        await(() -> stub.tokens.containsKey("auth-9") && stub.tokens.get("auth-9").contains("fcm-x"));
        bridge(a).signOut();
        // signOut clears the saved auth token at once, while removal on the server is awaited
        // below.
        assertEquals("", PushRegistrar.authToken(ctx));
        await(() -> stub.tokens.get("auth-9").isEmpty());
    }

    @Test public void aNewAppVersionRegistersTheSavedTokenAgain() throws Exception {
        PushRegistrar.saveFcmToken(ctx, "fcm-v");
        PushRegistrar.saveAuthToken(ctx, "auth-v");
        start(null);
        await(() -> stub.tokens.containsKey("auth-v"));
        // After the start re-registers, the stored version must equal the current version code;
        // getInt returns -1 when no version is stored.
        assertEquals(MhMessagingService.appVersionCode(ctx), PushRegistrar.prefs(ctx).getInt(PushRegistrar.K_VERSION, -1));
    }
}
