/*
 * Checks the notification-id hash and the numbered message channel ids that ensureChannels and
 * applyMsgTone hand out. Each test starts from a fresh Robolectric application, so the first
 * ensureChannels yields mh_messages_26.
 */
package com.selnevex.mhchat;

import static org.junit.Assert.*;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Quy tắc kênh thông báo tin nhắn và id notif. */
@RunWith(RobolectricTestRunner.class)
public class ChannelRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test public void notifIdStaysInRangeForEveryKey() {
        // Keys include an empty sender after the prefix and a long string; every id must fall in
        // 1000 to 60999, and one key must always give one id so cancel calls that rebuild it hit
        // the same notif.
        for (String k : new String[]{"call:alice", "msg:", "gcall:g42", "polygenelubricants", "x"}) {
            int id = MhMessagingService.notifId(k);
            assertTrue(k + " -> " + id, id >= 1000 && id <= 60999);
        }
        assertEquals(MhMessagingService.notifId("call:bob"), MhMessagingService.notifId("call:bob"));
    }

    @Test public void applyMsgToneSkipsChannelsWithAnotherSound() {
        MhMessagingService.ensureChannels(ctx);
        Uri a = Uri.parse("content://tones/a"), b = Uri.parse("content://tones/b");
        // Channel 27 already exists with sound b, so applying sound a must not reuse it and moves
        // to 28; applying a again keeps 28, and a null sound returns false.
        NotificationChannel other = new NotificationChannel("mh_messages_27", "Tin nhắn", NotificationManager.IMPORTANCE_HIGH);
        other.setSound(b, null);
        nm.createNotificationChannel(other);
        assertTrue(MhMessagingService.applyMsgTone(ctx, a));
        assertEquals("mh_messages_28", MhMessagingService.msgChannelId(ctx));
        assertTrue(MhMessagingService.applyMsgTone(ctx, a));
        assertEquals("mh_messages_28", MhMessagingService.msgChannelId(ctx));
        assertFalse(MhMessagingService.applyMsgTone(ctx, null));
    }

    @Test public void afterAnAppUpdateAChannelWithAStaleSoundIsLeft() {
        MhMessagingService.ensureChannels(ctx);
        assertEquals("mh_messages_26", MhMessagingService.msgChannelId(ctx));
        // bản APK khác + âm hiện tại đổi (voice tag) -> kênh 26 không còn đúng âm
        PushRegistrar.prefs(ctx).edit().putInt(PushRegistrar.K_MSG_CH_VER, 999).apply();
        AppPrefs.set(ctx, AppPrefs.K_VOICE_TAG, true);
        MhMessagingService.ensureChannels(ctx);
        assertEquals("mh_messages_27", MhMessagingService.msgChannelId(ctx));
        assertEquals(MhMessagingService.msgSoundUri(ctx), nm.getNotificationChannel("mh_messages_27").getSound());
    }
}
