/*
 * Calls MhMessagingService's FCM callbacks directly with RemoteMessages built from key/value pairs
 * and reads the results from the shadow NotificationManager. Each notification is found by a tag
 * plus notifId of a key string, for example tag "mhcall_<peer>" with notifId("call:<peer>"); the
 * helper methods hold these pairs, so they must follow any change to how the service tags its
 * notifications. Cancel pushes and decline actions are checked by the notification disappearing
 * under the same tag and id. The stub server serves the caller's avatar and records token
 * registrations with their request body.
 */
package com.selnevex.mhchat;

import static com.selnevex.mhchat.TestSupport.await;
import static com.selnevex.mhchat.TestSupport.push;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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

/** Push của FCM: service được tạo và gọi onNewToken / onMessageReceived như FCM gọi. */
@RunWith(RobolectricTestRunner.class)
public class MhMessagingServiceTest {
    private static StubServer stub;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets a freshly set-up service.
     */
    private final MhMessagingService svc = Robolectric.setupService(MhMessagingService.class);
    /**
     * The shadow records posted notifications; size() counts those not canceled.
     */
    private final ShadowNotificationManager nm = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));

    @BeforeClass public static void up() throws Exception { stub = TestSupport.startStub(); }
    @AfterClass public static void down() { stub.stop(); }

    private Notification callNotif(String peer) { return nm.getNotification("mhcall_" + peer, MhMessagingService.notifId("call:" + peer)); }
    /**
     * The tag uses the bare group id but the key adds "g": group 42 gives tag "mhgcall_42" and key
     * "gcall:g42".
     */
    private Notification groupNotif(String gid) { return nm.getNotification("mhgcall_" + gid, MhMessagingService.notifId("gcall:g" + gid)); }
    private Notification msgNotif(String from) { return nm.getNotification("mhmsg_" + from, MhMessagingService.notifId("msg:" + from)); }

    @Test public void callRingsWithButtonsAndAvatarThenCancelRemovesIt() throws Exception {
        // Puts a real PNG in the stub's file directory so the from_avatar URL can be downloaded.
        Files.copy(new File("src/main/res/mipmap/ic_launcher.png").toPath(), new File(TestSupport.stubDir, "alice.png").toPath());
        svc.onMessageReceived(push("type", "call", "sender", "alice", "from_name", "Alice", "media", "video",
                "from_avatar", TestSupport.BASE + "/files/alice.png"));
        Notification n = callNotif("alice");
        assertEquals(MhMessagingService.CH_CALLS, n.getChannelId());
        assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE));
        // Two actions: index 0 answers and index 1 declines, as the decline test uses.
        assertEquals(2, n.actions.length);
        // The full-screen intent opens MainActivity with the push_* extras that MainActivityTest
        // reads back through pendingPush.
        Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("call", full.getStringExtra("push_type"));
        assertEquals("alice", full.getStringExtra("push_peer"));
        assertEquals("video", full.getStringExtra("push_media"));
        assertEquals("answer", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("push_action"));
        // ảnh người gọi tải nền rồi đăng lại cùng tag + id
        await(() -> callNotif("alice").getLargeIcon() != null);
        // Reposting with the same tag and id replaced the first notification instead of adding
        // one.
        assertEquals(1, nm.size());

        // A call_cancel from the same sender removes the call notification.
        svc.onMessageReceived(push("type", "call_cancel", "sender", "alice"));
        assertNull(callNotif("alice"));
    }

    @Test public void groupCallPostsAndEndsAndTestCallPosts() {
        svc.onMessageReceived(push("type", "group_call", "group_id", "42", "group_name", "Team", "from_name", "Bob"));
        Notification n = groupNotif("42");
        assertEquals("Team", n.extras.getString(Notification.EXTRA_TITLE));
        // For a group call the page gets peer "g" plus the group id.
        assertEquals("g42", shadowOf(n.fullScreenIntent).getSavedIntent().getStringExtra("push_peer"));
        // The end push names the group by sender "g42", not by group_id.
        svc.onMessageReceived(push("type", "group_call_end", "sender", "g42"));
        assertNull(groupNotif("42"));

        svc.onMessageReceived(push("type", "test_call"));
        // A test call uses the fixed tag mhptest and key "testcall" on the calls channel.
        assertEquals(MhMessagingService.CH_CALLS, nm.getNotification("mhptest", MhMessagingService.notifId("testcall")).getChannelId());
    }

    @Test public void declineButtonsRemoveTheirCalls() throws Exception {
        svc.onMessageReceived(push("type", "call", "sender", "carol"));
        svc.onMessageReceived(push("type", "group_call", "group_id", "7"));
        // actions[1] is decline; sending both PendingIntents, then draining the main looper, runs
        // their handlers before the checks.
        callNotif("carol").actions[1].actionIntent.send();
        groupNotif("7").actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(callNotif("carol"));
        assertNull(groupNotif("7"));
    }

    @Test public void friendAndMessageFollowTheSettingsAndBadge() {
        svc.onMessageReceived(push("type", "friend", "sender", "dan", "from_name", "Dan"));
        // Friend requests use the message channel, whose id is read from msgChannelId because
        // picking a tone changes it.
        assertEquals(MhMessagingService.msgChannelId(ctx), nm.getNotification("mhfriend_dan", MhMessagingService.notifId("friend:dan")).getChannelId());
        svc.onMessageReceived(push("type", "message", "sender", "dan", "body", "hi", "badge", "5"));
        // The badge value becomes the notification's number.
        assertEquals(5, msgNotif("dan").number);
        assertEquals("hi", msgNotif("dan").extras.getString(Notification.EXTRA_TEXT));

        AppPrefs.set(ctx, AppPrefs.K_BADGE, false);
        svc.onMessageReceived(push("type", "message", "sender", "eve", "badge", "6"));
        // With the badge setting off the number stays 0, but Badge still stores the count.
        assertEquals(0, msgNotif("eve").number);
        assertEquals(6, Badge.get(ctx));

        // badge 0: gỡ notif tin nhắn của người gửi đã ghi nhận
        svc.onMessageReceived(push("type", "none", "badge", "0"));
        // Both senders' message notifications are gone after badge 0, whatever the push type.
        assertNull(msgNotif("dan"));
        assertNull(msgNotif("eve"));

        AppPrefs.set(ctx, AppPrefs.K_MSG_NOTIF, false);
        svc.onMessageReceived(push("type", "friend", "sender", "fay"));
        svc.onMessageReceived(push("type", "message", "sender", "fay", "badge", "2"));
        // With message notifications off neither the friend request nor the message posts, yet the
        // badge count still updates.
        assertEquals(1, nm.size()); // chỉ còn notif lời mời của dan
        assertEquals(2, Badge.get(ctx));
    }

    @Test public void newTokenIsRegisteredOnceAnAuthTokenIsSaved() throws Exception {
        svc.onNewToken("tok-a");
        assertEquals("tok-a", PushRegistrar.fcmToken(ctx));
        // With no auth token saved, onNewToken only stores the token locally and sends nothing.
        assertTrue(stub.tokens.isEmpty());

        PushRegistrar.saveAuthToken(ctx, "auth-1");
        // Once an auth token exists a new FCM token is sent, asynchronously.
        svc.onNewToken("tok-b");
        await(() -> stub.tokens.containsKey("auth-1"));
        assertTrue(stub.tokens.get("auth-1").contains("tok-b"));
        // The body must carry the version name, the current message channel id and the sound flag;
        // the body is the failure message.
        assertTrue(stub.lastPushBody, stub.lastPushBody.contains("\"app_version\":\"1.0\",\"msg_ch\":\"mh_messages_26\",\"msg_snd\":1"));
    }
}
