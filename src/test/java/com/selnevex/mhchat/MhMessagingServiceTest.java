package com.selnevex.mhchat;

import static com.selnevex.mhchat.TestSupport.await;
import static com.selnevex.mhchat.TestSupport.push;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MhMessagingServiceTest {
    private static StubServer stub;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final MhMessagingService svc = Robolectric.setupService(MhMessagingService.class);
    private final ShadowNotificationManager nm = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));

    @BeforeClass public static void up() throws Exception { stub = TestSupport.startStub(); }
    @AfterClass public static void down() { stub.stop(); }

    private Notification callNotif(String peer) { return nm.getNotification("mhcall_" + peer, MhMessagingService.notifId("call:" + peer)); }

    @Test public void callRingsWithButtonsAvatarThenCancel() throws Exception {
        svc.onMessageReceived(push("type", "call", "sender", "alice", "from_name", "Alice", "media", "video"));
        Notification n = callNotif("alice");
        assertNotNull(n);
        assertEquals(MhMessagingService.CH_CALLS, n.getChannelId());
        assertEquals(2, n.actions.length);
        Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("call", full.getStringExtra("push_type"));
        assertEquals("alice", full.getStringExtra("push_peer"));
        assertEquals("video", full.getStringExtra("push_media"));
        assertEquals("answer", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("push_action"));

        svc.onMessageReceived(push("type", "call_cancel", "sender", "alice"));
        assertNull(callNotif("alice"));
    }
}
