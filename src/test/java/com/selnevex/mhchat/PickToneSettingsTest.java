/*
 * Tests how MainActivity serves the page's file chooser, the ringtone picker and settings sent
 * through the bridge. choose() calls the installed WebChromeClient as the WebView would, and
 * results come back through the shadow activity's receiveResult. recreate() makes the result
 * arrive at a new activity with no live callback, so the pick is held and only offered after the
 * page's next bootOk. Tone tests check the message channel id, its sound and the saved prefs, and
 * a call push then rings with the chosen tone.
 */
package com.selnevex.mhchat;

import static com.selnevex.mhchat.MainActivityTest.bridge;
import static com.selnevex.mhchat.MainActivityTest.web;
import static com.selnevex.mhchat.TestSupport.push;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicReference;

/** Chọn tệp cho trang, chuông tin nhắn / cuộc gọi, cài đặt từ trang. */
@RunWith(RobolectricTestRunner.class)
public class PickToneSettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Trang mở trình chọn của một input (accept = mime); callback ghi lại kết quả. */
    private static AtomicReference<Uri[]> choose(MainActivity a, String mime) {
        // "none:" starts as the value so a callback never called differs from a null result, which
        // is what cancel delivers.
        AtomicReference<Uri[]> got = new AtomicReference<>(new Uri[]{Uri.parse("none:")});
        ValueCallback<Uri[]> cb = got::set;
        // Same call the WebView makes when an input with this accept type is tapped.
        shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), cb, new WebChromeClient.FileChooserParams() {
            // Multiple mode lets one pick return both clip URIs.
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{mime}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return got;
    }

    private static Intent twoClips() {
        Intent data = new Intent();
        // Raw-URI clip with an empty label; a second item gives two URIs to return.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://pick/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://pick/2")));
        data.setClipData(clip);
        return data;
    }

    /**
     * The page confirms its start; tests below expect a held pick to be offered only after this.
     */
    private static void boot(MainActivity a) {
        bridge(a).bootOk();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void pickWithTwoClipUrisReachesTheLiveCallbackAndCancelGivesNull() throws Exception {
        MainActivity a = MainActivityTest.start(null).get();
        AtomicReference<Uri[]> got = choose(a, "image/*");
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, req.getAction());
        // Both clip URIs reach the live callback in clip order.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, twoClips());
        assertArrayEquals(new Uri[]{Uri.parse("content://pick/1"), Uri.parse("content://pick/2")}, got.get());

        got = choose(a, "video/*");
        // Cancel delivers null, replacing the "none:" value.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got.get());
    }

    @Test public void pickHeldAcrossARecreateGoesToItsInputAtTheNextBootOnce() throws Exception {
        ActivityController<MainActivity> c = MainActivityTest.start(null);
        choose(c.get(), "video/mp4");
        Intent req = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // The activity holding the callback is destroyed, so the result below reaches a new one
        // with no live callback.
        c.recreate();
        MainActivity b = c.get();
        shadowOf(b).receiveResult(req, Activity.RESULT_OK, twoClips());
        boot(b);
        // At boot the activity asks the page to open the input that "video/mp4" maps to.
        assertEquals("window.mhOpenInput&&mhOpenInput(\"#file-video\")", shadowOf(web(b)).getLastEvaluatedJavascript());
        // input ảnh không nhận lượt chọn của input video: trình chọn hệ thống mở như thường
        assertEquals("none:", choose(b, "image/*").get()[0].toString());
        // The image chooser started the system picker instead of getting the held pick.
        assertNotNull(shadowOf(b).getNextStartedActivityForResult());
    }

    @Test public void heldPickIsHandedToTheChooserOfItsInputOnlyOnce() throws Exception {
        ActivityController<MainActivity> c = MainActivityTest.start(null);
        choose(c.get(), "image/*");
        Intent req = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        c.recreate();
        shadowOf(c.get()).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pick/9")));
        boot(c.get());
        // An image chooser gets the held URI at once with no activity started; the next call
        // starts the picker, so the held pick is used once.
        assertArrayEquals(new Uri[]{Uri.parse("content://pick/9")}, choose(c.get(), "image/png").get());
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        choose(c.get(), "image/png");
        assertNotNull(shadowOf(c.get()).getNextStartedActivityForResult());
    }

    @Test public void heldPickStartedOver24HoursAgoIsDropped() throws Exception {
        ActivityController<MainActivity> c = MainActivityTest.start(null);
        choose(c.get(), "image/*");
        Intent req = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        c.recreate();
        shadowOf(c.get()).receiveResult(req, Activity.RESULT_OK, twoClips());
        // Backdates the stored pick time 1 s past EXPIRY_MS; commit writes before boot runs.
        PushRegistrar.prefs(ctx).edit().putLong(MainActivity.K_PICK_AT, System.currentTimeMillis() - PickCustody.EXPIRY_MS - 1000).commit();
        boot(c.get());
        // No script was evaluated, so the expired pick is not offered.
        assertNull(shadowOf(web(c.get())).getLastEvaluatedJavascript());
        assertEquals("none:", choose(c.get(), "image/*").get()[0].toString());
    }

    private static void pickTone(MainActivity a, String kind, Uri picked) {
        bridge(a).pickTone(kind);
        // pickTone's work runs on the main looper; idle lets it start the picker activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, req.getAction());
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
    }

    @Test public void pickedTonesMoveTheMessageChannelAndAreSaved() throws Exception {
        MainActivity a = MainActivityTest.start(null).get();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creates the channels first so the starting message channel id is mh_messages_26.
        MhMessagingService.ensureChannels(ctx);
        assertEquals("mh_messages_26", MhMessagingService.msgChannelId(ctx));
        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        pickTone(a, "msg", tone);
        // Picking a message tone moves to a new channel id with the number raised by one, 26 to
        // 27; Android does not let an app change a created channel's sound.
        assertEquals("mh_messages_27", MhMessagingService.msgChannelId(ctx));
        assertEquals(tone, nm.getNotificationChannel("mh_messages_27").getSound());
        assertEquals(tone.toString(), PushRegistrar.prefs(ctx).getString(PushRegistrar.K_MSG_TONE, ""));

        Uri ring = Uri.parse("content://media/internal/audio/media/34");
        pickTone(a, "ring", ring);
        assertEquals(ring.toString(), PushRegistrar.prefs(ctx).getString(PushRegistrar.K_RINGTONE, ""));
        // desiredRing returns the saved ringtone.
        assertEquals(ring, MhMessagingService.desiredRing(ctx));
        // cuộc gọi đến sau đó đổ chuông vừa chọn; push tiếp theo không xoá kênh gọi lần nữa
        MhMessagingService svc = Robolectric.setupService(MhMessagingService.class);
        svc.onMessageReceived(push("type", "call", "sender", "dan"));
        // Reads the call channel id from the posted notification rather than a fixed name.
        String ch = shadowOf(nm).getNotification("mhcall_dan", MhMessagingService.notifId("call:dan")).getChannelId();
        assertEquals(ring, nm.getNotificationChannel(ch).getSound());
        svc.onMessageReceived(push("type", "call", "sender", "dan"));
        // A second identical call push leaves that channel in place.
        assertFalse(shadowOf(nm).isChannelDeleted(ch));
    }

    @Test public void settingsFromThePageReachPushesAndChannels() throws Exception {
        MainActivity a = MainActivityTest.start(null).get();
        MhMessagingService svc = Robolectric.setupService(MhMessagingService.class);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        bridge(a).setSetting("msg_notif", false);
        svc.onMessageReceived(push("type", "friend", "sender", "x"));
        svc.onMessageReceived(push("type", "message", "sender", "x"));
        // With msg_notif off, neither the friend request nor the message posts anything.
        assertEquals(0, shadowOf(nm).size());

        bridge(a).setSetting("voice_tag", true);
        String chime = "android.resource://" + ctx.getPackageName() + "/" + R.raw.mh_msg_chime;
        // voice_tag switches the message channel's sound to the bundled chime resource URI.
        assertEquals(Uri.parse(chime), nm.getNotificationChannel(MhMessagingService.msgChannelId(ctx)).getSound());
        bridge(a).setSetting("keepalive", true);
        assertTrue(PushRegistrar.keepAliveEnabled(ctx));
    }

    @Test public void ringThePageStartedStopsOnStopRingtoneNow() throws Exception {
        MainActivity a = MainActivityTest.start(null).get();
        // Gives the ring URI a 3000 ms duration and no preparation delay so the shadow player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, MhMessagingService.desiredRing(ctx)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        bridge(a).ringStart();
        // Kept before the cancel, which clears this static field.
        MediaPlayer mp = MainActivity.ringPlayer;
        assertTrue(mp.isPlaying());
        // push hủy cuộc gọi -> MainActivity.stopRingtoneNow
        Robolectric.setupService(MhMessagingService.class).onMessageReceived(push("type", "call_cancel", "sender", "z"));
        // The player must be released (END) and the static reference cleared.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertNull(MainActivity.ringPlayer);
    }
}
