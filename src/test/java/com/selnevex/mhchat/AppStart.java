/*
 * Boots MainActivity under Robolectric against the stub server, which serves UI bundle 2 over
 * packaged bundle 1, and prints what the app did rather than asserting. The steps follow the app's
 * own order: wait for the splash thread to load a page, confirm boot through the bridge, sign in
 * so the push token gets registered, then deliver a call push and dump the posted notifications.
 */
package com.selnevex.mhchat;

import static com.selnevex.mhchat.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.StubServer;

/**
 * Khởi động app dưới Robolectric với máy chủ stubs/ (không thuộc bộ test):
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Máy chủ phát gói giao diện bản 2 (bản đóng gói là 1); in ra những gì app đã nạp.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test public void start() throws Exception {
        StubServer stub = TestSupport.startStub();
        try {
            stub.uiZip = TestSupport.uiZip(TestSupport.stubDir, 2, 0);
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity a = c.get();
            // The page URL appears only after the splash thread has staged bundle 2 and posted
            // loadPage to the UI thread, so this polls instead of reading it at once.
            await(() -> MainActivityTest.url(a) != null);
            File base = new File(a.getFilesDir(), "ui");
            System.out.println("MainActivity loaded: " + MainActivityTest.url(a));
            System.out.println("splash status: " + UiUpdater.statusState + ", active UI " + UiUpdater.activeVersion(base));
            MainActivity.Bridge page = MainActivityTest.bridge(a);
            page.bootOk();
            // Bridge.bootOk only posts to the main looper; idling runs it so the confirmation
            // printed next reflects it.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("page confirmed boot: " + UiUpdater.isConfirmed(base, 2) + ", just updated: " + page.justUpdated());
            // The token must exist before signIn, whose registration the stub records under the
            // auth token.
            Robolectric.setupService(MhMessagingService.class).onNewToken("fcm-demo");
            page.signIn("auth-demo");
            await(() -> stub.tokens.containsKey("auth-demo"));
            System.out.println("push server tokens: " + stub.tokens);
            Robolectric.setupService(MhMessagingService.class).onMessageReceived(TestSupport.push("type", "call", "sender", "alice", "from_name", "Alice"));
            NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
            System.out.println("notifications: " + shadowOf(nm).getAllNotifications());
        } finally {
            stub.stop();
        }
    }
}
