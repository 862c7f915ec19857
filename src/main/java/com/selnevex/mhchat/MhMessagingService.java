package com.selnevex.mhchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Nhận thông báo đẩy (kể cả khi app bị vuốt tắt). Cuộc gọi đến hiện ở kênh gọi (IMPORTANCE_HIGH,
 * full-screen intent, chuông riêng).
 *
 * Loại thông báo (data.type):
 *  - "call"           : cuộc gọi đến (full-screen + nút Trả lời / Từ chối)
 *  - "call_cancel"    : cuộc gọi bị huỷ → xoá notif + dừng chuông
 *  - "group_call"     : cuộc gọi NHÓM đến (nút Trả lời / Từ chối giống cuộc gọi 1-1)
 *  - "group_call_end" : cuộc gọi nhóm kết thúc → xoá notif + dừng chuông
 *  - "test_call"      : thông báo thử ở kênh gọi
 *  - "friend"         : lời mời kết bạn
 *  - "message"        : tin nhắn mới
 */
public class MhMessagingService extends FirebaseMessagingService {

    /**
     * FCM calls this when the token rotates. The new token is saved before re-registering, so the
     * registration sends the current value.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Lưu token mới rồi đăng ký lại với server.
        PushRegistrar.saveFcmToken(this, token);
        PushRegistrar.registerAsync(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Luôn bảo đảm các kênh tồn tại TRƯỚC khi build notification.
        ensureChannels(this);
        Map<String, String> d = message.getData();
        String type = d.get("type");

        // HUY HIỆU: số tin chưa đọc gửi kèm trong payload data.
        String badgeStr = d.get("badge");
        // The badge count is applied for every type, including unknown types and message or friend
        // pushes that the settings below suppress. A value that is not a number is ignored, and
        // the old count stays.
        if (badgeStr != null) {
            try { Badge.set(this, Integer.parseInt(badgeStr.trim())); } catch (Exception ignore) {}
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the service, nothing is posted, but the badge above has already been updated.
        if (nm == null) return;

        if ("call".equals(type)) {
            String from = peerOf(d);
            String fromName = d.getOrDefault("from_name", from);
            String media = d.getOrDefault("media", "audio"); // "video" → cuộc gọi video đến

            // tap vào thân → mở app vào cuộc gọi
            Intent openI = openIntent("call", from, media);
            // Open, answer and decline each use a different request-code key. Open and answer
            // target the same activity, and intent equality ignores extras. With a shared request
            // code, FLAG_UPDATE_CURRENT would overwrite one intent's extras with the other's.
            PendingIntent openPI = PendingIntent.getActivity(this, notifId("call:" + from),
                    openI, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // nút Trả lời — push_action = "answer"
            PendingIntent ansPI = PendingIntent.getActivity(this, notifId("callans:" + from),
                    answerIntent("call", from, media), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // nút Từ chối — CallActionReceiver xử lý CALL_DECLINE
            Intent decIntent = new Intent(this, CallActionReceiver.class);
            decIntent.setAction(CallActionReceiver.CALL_DECLINE);
            decIntent.putExtra("peer", from);
            PendingIntent decPI = PendingIntent.getBroadcast(this, notifId("calldec:" + from),
                    decIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The first post has no avatar, so the phone rings without waiting for the network.
            Notification notif = buildCallNotif(fromName, media, openPI, ansPI, decPI, null);

            // tag + id ổn định theo người gọi → cuộc gọi sau từ cùng người ghi đè, và cancel khớp chính xác.
            nm.notify("mhcall_" + from, notifId("call:" + from), notif);

            // Avatar người gọi: tải nền rồi cập nhật lại notif nếu chuông còn hiện.
            String av = d.get("from_avatar");
            if (av != null && !av.isEmpty()) {
                // The avatar is fetched off this path so the ringing notification is already up.
                // With connect and read timeouts of 2 s each, a slow host only delays the picture.
                new Thread(() -> {
                    Bitmap bmp = fetchAvatar(av);
                    if (bmp == null) return;
                    try {
                        // The notification is re-posted only while it is still active. If the call
                        // was answered, declined, cancelled or timed out, re-posting would bring
                        // the ringing notification back.
                        boolean stillRinging = false;
                        StatusBarNotification[] act = nm.getActiveNotifications();
                        for (StatusBarNotification s : act) {
                            if (("mhcall_" + from).equals(s.getTag()) && s.getId() == notifId("call:" + from)) { stillRinging = true; break; }
                        }
                        if (!stillRinging) return;
                        // The same tag, id and PendingIntents are reused, so this replaces the
                        // existing notification in place instead of adding a second one.
                        nm.notify("mhcall_" + from, notifId("call:" + from),
                                buildCallNotif(fromName, media, openPI, ansPI, decPI, bmp));
                    } catch (Exception ignore) {}
                }, "mh-avatar").start();
            }
            return;
        }

        if ("call_cancel".equals(type)) {
            // cuộc gọi bị huỷ → xoá notif + thôi chuông ngay
            String peer = peerOf(d);
            // The tag and id must match exactly what the "call" branch posted, or the ringing
            // notification stays up.
            nm.cancel("mhcall_" + peer, notifId("call:" + peer));
            // This also clears a notification posted with id 0 under the same tag. notifId never
            // returns 0, so the two cancels cannot hit the same entry.
            nm.cancel("mhcall_" + peer, 0); // cả notif id 0 cùng tag
            // Dừng chuông đang phát (nếu có)
            MainActivity.stopRingtoneNow(this);
            return;
        }

        if ("test_call".equals(type)) {
            Intent openIntentTest = openIntent("friend", "", null);
            PendingIntent openPITest = PendingIntent.getActivity(this, notifId("testcall"),
                    openIntentTest, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notif = new Notification.Builder(this, callChannelId(this))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("MH Chat — thông báo thử")
                    .setContentText("Máy đã nhận được thông báo thử: phần đổ chuông khi đóng app đã thông.")
                    .setCategory(Notification.CATEGORY_CALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(openPITest)
                    .setFullScreenIntent(openPITest, true)
                    .setAutoCancel(true)
                    .setTimeoutAfter(60000)
                    .build();
            nm.notify("mhptest", notifId("testcall"), notif);
            return;
        }

        if ("group_call_end".equals(type)) {
            // cuộc gọi nhóm kết thúc → gỡ notif cuộc gọi của nhóm đó + thôi chuông
            String gid = peerOf(d);
            // The tag drops the leading "g" to match "mhgcall_" + group_id used when posting. The
            // id is hashed from the peer as sent, so it matches the posted id only when the
            // payload sends "g" + group id.
            String tag = "mhgcall_" + (gid.startsWith("g") ? gid.substring(1) : gid);
            nm.cancel(tag, notifId("gcall:" + gid));
            nm.cancel(tag, 0);
            MainActivity.stopRingtoneNow(this);
            return;
        }

        if ("group_call".equals(type)) {
            // cuộc gọi NHÓM tới → giống cuộc gọi 1-1 (full-screen intent + nút Trả lời/Từ chối),
            // peer = "g" + group_id.
            String groupId = d.getOrDefault("group_id", "");
            String groupName = d.getOrDefault("group_name", "Nhóm");
            String fromName = d.getOrDefault("from_name", "");
            String media = d.getOrDefault("media", "audio");
            String gcallPeer = "g" + groupId;
            String text = fromName + ("video".equals(media) ? " đang gọi video nhóm…" : " đang gọi thoại nhóm…");

            Intent openI = openIntent("group_call", gcallPeer, media);
            PendingIntent openPI = PendingIntent.getActivity(this, notifId("gcall:" + gcallPeer),
                    openI, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            PendingIntent ansPI = PendingIntent.getActivity(this, notifId("gcallans:" + gcallPeer),
                    answerIntent("group_call", gcallPeer, media), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Từ chối: xoá notif cuộc gọi NHÓM (tag mhgcall_<gid>)
            Intent decIntent = new Intent(this, CallActionReceiver.class);
            // Unlike the 1-1 decline, the receiver gets the exact tag and id to cancel rather than
            // a peer.
            decIntent.setAction(CallActionReceiver.CALL_DISMISS);
            decIntent.putExtra("ntag", "mhgcall_" + groupId);
            decIntent.putExtra("nid", notifId("gcall:" + gcallPeer));
            PendingIntent decPI = PendingIntent.getBroadcast(this, notifId("gcalldec:" + gcallPeer),
                    decIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notif = new Notification.Builder(this, callChannelId(this))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(groupName)
                    .setContentText(text)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(openPI)
                    .setFullScreenIntent(openPI, true)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setTimeoutAfter(60000)
                    .addAction(android.R.drawable.sym_action_call, "Trả lời", ansPI)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Từ chối", decPI)
                    .build();

            nm.notify("mhgcall_" + groupId, notifId("gcall:" + gcallPeer), notif);
            return;
        }

        if ("friend".equals(type)) {
            // When message notifications are off, nothing is posted, but the badge was already set
            // above.
            if (!AppPrefs.msgNotif(this)) return;          // cài đặt: tắt thông báo tin/lời mời
            // ai đó GỬI LỜI MỜI kết bạn → notif ở kênh tin nhắn
            String from = peerOf(d);
            String fromName = d.getOrDefault("from_name", from);
            Intent oi = openIntent("friend", from, null);
            PendingIntent op = PendingIntent.getActivity(this, notifId("friend:" + from),
                    oi, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notif = new Notification.Builder(this, msgChannelId(this))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Lời mời kết bạn")
                    .setContentText(fromName + " muốn kết bạn với bạn")
                    .setCategory(Notification.CATEGORY_SOCIAL)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setContentIntent(op)
                    .setAutoCancel(true)
                    .build();
            nm.notify("mhfriend_" + from, notifId("friend:" + from), notif);
            return;
        }

        if ("message".equals(type)) {
            if (!AppPrefs.msgNotif(this)) return;          // cài đặt: tắt thông báo tin/lời mời
            String from = peerOf(d);
            String fromName = d.getOrDefault("from_name", from);
            String body = d.get("body");
            // Falls back to the notification body, then to a fixed text, so the body is never
            // null.
            if (body == null && message.getNotification() != null) body = message.getNotification().getBody();
            if (body == null) body = "Tin nhắn mới";

            // tap vào notif → mở app với cuộc trò chuyện của người gửi
            Intent oi = openIntent("message", from, null);
            PendingIntent op = PendingIntent.getActivity(this, notifId("msg:" + from),
                    oi, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notif = new Notification.Builder(this, msgChannelId(this))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(fromName)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)   // không hiện nội dung ở màn khoá
                    .setContentIntent(op)
                    .setAutoCancel(true)
                    .setNumber(AppPrefs.badge(this) ? Badge.get(this) : 0) // số trên biểu tượng app, theo cài đặt Huy hiệu
                    .build();

            // mỗi cuộc trò chuyện 1 notif riêng
            nm.notify("mhmsg_" + from, notifId("msg:" + from), notif);
            // ghi nhận người nhắn
            Badge.noteMsgSender(this, from);
        }
    }

    /** Dựng notification cuộc gọi đến — dùng chung cho lần đầu đổ chuông (không avatar) và lúc cập nhật ảnh. */
    private Notification buildCallNotif(String fromName, String media, PendingIntent openPI,
                                        PendingIntent ansPI, PendingIntent decPI, Bitmap avatar) {
        // Call notifications use the current call channel (callChannelId), so the ring sound comes
        // from that channel's settings.
        Notification.Builder b = new Notification.Builder(this, callChannelId(this))
                .setSmallIcon(R.mipmap.ic_launcher)                         // biểu tượng app trên thanh trạng thái
                .setContentTitle(fromName)                                  // người gọi = tiêu đề
                .setContentText("video".equals(media) ? "Đang gọi video đến…" : "Đang gọi đến…")
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(openPI)
                .setFullScreenIntent(openPI, true)                          // sáng màn + hiện trên khoá
                .setOngoing(true)                                           // không vuốt bỏ được
                .setAutoCancel(true)
                .setTimeoutAfter(60000)                                     // tự ngắt sau 60s
                .addAction(android.R.drawable.sym_action_call, "Trả lời", ansPI)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Từ chối", decPI);
        if (avatar != null) b.setLargeIcon(avatar);                         // avatar người gọi
        return b.build();
    }

    /** Tải avatar người gọi (URL trong payload) — trả null nếu lỗi/quá chậm, để notif vẫn hiện bình thường. */
    static Bitmap fetchAvatar(String url) {
        // Returns null on an empty URL, a network error or undecodable data; the caller then keeps
        // the notification without a picture.
        if (url == null || url.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            conn.setInstanceFollowRedirects(true);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Intent mở MainActivity kèm loại + người kia (+ media nếu có). */
    private Intent openIntent(String pushType, String peer, String media) {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        // NEW_TASK is needed to start an activity from a service context.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("push_type", pushType);
        i.putExtra("push_peer", peer);
        if (media != null) i.putExtra("push_media", media);
        return i;
    }

    /** Như openIntent nhưng thêm push_action = "answer" (nút Trả lời). */
    private Intent answerIntent(String pushType, String peer, String media) {
        Intent i = openIntent(pushType, peer, media);
        i.putExtra("push_action", "answer");
        return i;
    }

    /** Người kia: "sender", nếu trống thì "from", không có thì chuỗi rỗng. */
    private static String peerOf(Map<String, String> d) {
        String p = d.get("sender");
        // An empty "sender" also falls through to "from"; the result is never null.
        if (p == null || p.isEmpty()) p = d.getOrDefault("from", "");
        return p != null ? p : "";
    }

    /** Id notif ổn định theo khoá, trong khoảng 1000..60999. */
    static int notifId(String key) {
        // The remainder lies in -59999..59999, so abs cannot overflow. For example, a remainder of
        // -123 gives 1123. Different keys can still collide.
        return Math.abs(key.hashCode() % 60000) + 1000;
    }

    // === Kênh thông báo ===
    static final String CH_CALLS = "mh_calls_24";   // kênh gọi đầu tiên: IMPORTANCE_HIGH, đổ chuông + rung
    static final String CH_MESSAGES = "mh_messages_26"; // kênh tin mặc định
    static final int MSG_CH_BASE = 26;             // số kênh tin nhỏ nhất được dùng
    static final int MSG_CH_MAX = 40;              // số kênh tin lớn nhất được thử
    static final String CH_MESSAGES_25 = "mh_messages_25";   // kênh tin cũ → xoá ở ensureChannels
    static final String CH_MESSAGES_OLD = "mh_messages_24";  // kênh tin cũ → xoá ở ensureChannels
    /** Số kênh của channelId "mh_messages_NN". -1 nếu không phải mh_messages_*. */
    static int msgChNum(String channelId) {
        if (channelId == null || !channelId.startsWith("mh_messages_")) return -1;
        try { return Integer.parseInt(channelId.substring("mh_messages_".length())); } catch (Exception e) { return -1; }
    }
    /** Id kênh tin theo số. */
    static String msgChId(int n) { return "mh_messages_" + n; }
    /** Id kênh gọi đang dùng, mặc định CH_CALLS. */
    static String callChannelId(Context ctx) { return PushRegistrar.prefs(ctx).getString(PushRegistrar.K_CALL_CH, CH_CALLS); }

    /** Chuông cuộc gọi đã chọn; mặc định là nhạc chuông hệ thống. */
    static Uri desiredRing(Context ctx) {
        try {
            String s = PushRegistrar.prefs(ctx).getString(PushRegistrar.K_RINGTONE, "");
            if (s != null && !s.isEmpty()) return Uri.parse(s);
        } catch (Exception ignore) {}
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    /** Tạo kênh gọi + kênh tin; xoá các kênh cũ. Kênh gọi có âm khác âm mong muốn được thay bằng kênh ở số kế tiếp. */
    static void ensureChannels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Removes channel ids from earlier schemes. A missing id is ignored.
        try { nm.deleteNotificationChannel("mh_calls"); } catch (Exception ignore) {}
        try { nm.deleteNotificationChannel("mh_messages"); } catch (Exception ignore) {}
        try { nm.deleteNotificationChannel(CH_MESSAGES_OLD); } catch (Exception ignore) {}
        Uri ring = desiredRing(ctx);
        String cid = callChannelId(ctx);
        try {
            NotificationChannel have = nm.getNotificationChannel(cid);
            if (have != null) {
                // A null sound counts as equal only to a null desired ring.
                Uri cur = have.getSound();
                boolean same = (ring == null && cur == null) || (ring != null && ring.equals(cur));
                // âm kênh không đổi được sau khi tạo, và kênh xoá rồi tạo lại cùng id lấy lại thiết lập cũ
                // → xoá kênh này, tạo kênh ở số kế tiếp với âm mới
                if (!same) {
                    nm.deleteNotificationChannel(cid);
                    cid = "mh_calls_" + (Integer.parseInt(cid.substring("mh_calls_".length())) + 1);
                    PushRegistrar.prefs(ctx).edit().putString(PushRegistrar.K_CALL_CH, cid).apply();
                }
            }
        } catch (Exception ignore) {}
        NotificationChannel calls = new NotificationChannel(cid, "Cuộc gọi đến", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Đổ chuông khi có cuộc gọi đến");
        calls.enableVibration(true);
        calls.setVibrationPattern(new long[]{0, 600, 300, 600, 300, 600});
        calls.setSound(ring, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        // When the channel was kept, this call does not change its sound.
        nm.createNotificationChannel(calls);
        try { nm.deleteNotificationChannel(CH_MESSAGES_25); } catch (Exception ignore) {}
        ensureMsgChannel(ctx, nm);
    }

    /** URI chuông tin hiện tại: tone đã chọn, hoặc âm có sẵn trong app. */
    static Uri msgSoundUri(Context ctx) {
        try {
            String s = PushRegistrar.prefs(ctx).getString(PushRegistrar.K_MSG_TONE, "");
            // Priority: the user-picked tone, then the chime when the voice-tag setting is on,
            // then the bundled ting. The result is never null.
            if (s != null && !s.isEmpty()) return Uri.parse(s);
        } catch (Exception ignore) {}
        try {
            if (AppPrefs.msgVoiceTag(ctx)) {
                return Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.mh_msg_chime);
            }
        } catch (Exception ignore) {}
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.mh_msg_ting);
    }
    /** ID kênh tin đã lưu, mặc định CH_MESSAGES. */
    static String msgChannelId(Context ctx) {
        try {
            String c = PushRegistrar.prefs(ctx).getString(PushRegistrar.K_MSG_CH, "");
            if (c != null && !c.isEmpty()) return c;
        } catch (Exception ignore) {}
        return CH_MESSAGES;
    }
    /** versionCode app hiện tại; -1 nếu không đọc được. */
    static int appVersionCode(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Exception e) { return -1; }
    }
    /** Tạo (hoặc lấy nếu đã có) 1 kênh tin theo số — kênh đã có giữ nguyên âm của nó. */
    private static NotificationChannel createMsgChannel(NotificationManager nm, int n, Uri sound) {
        String id = msgChId(n);
        NotificationChannel have = nm.getNotificationChannel(id);
        // An existing channel is returned as is, so any sound or importance the user changed is
        // what the caller checks.
        if (have != null) return have;
        NotificationChannel ch = new NotificationChannel(id, "Tin nhắn", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Thông báo tin nhắn mới");
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 400, 200, 400});
        ch.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        nm.createNotificationChannel(ch);
        // Can return null, and callers check for it.
        return nm.getNotificationChannel(id); // đọc lại: hệ thống có thể đã đổi thiết lập
    }
    /** Tìm từ kênh đã lưu trở lên một kênh tin có âm và IMPORTANCE_HIGH, rồi lưu lại id + version. */
    static void ensureMsgChannel(Context ctx, NotificationManager nm) {
        SharedPreferences sp = PushRegistrar.prefs(ctx);
        int ver = appVersionCode(ctx);
        String saved = sp.getString(PushRegistrar.K_MSG_CH, "");
        int savedVer = sp.getInt(PushRegistrar.K_MSG_CH_VER, -1);
        int n = msgChNum(saved);
        // An unsaved or unparsable id starts at 26.
        if (n < MSG_CH_BASE) n = MSG_CH_BASE;
        Uri tone = msgSoundUri(ctx);
        for (; n <= MSG_CH_MAX; n++) {
            String id = msgChId(n);
            try {
                NotificationChannel ch = createMsgChannel(nm, n, tone);
                // A channel is usable only if it has a sound and HIGH importance. After an app
                // update, its sound must also equal the current tone.
                boolean ok = ch != null && ch.getSound() != null
                        && ch.getImportance() >= NotificationManager.IMPORTANCE_HIGH
                        && (savedVer == ver || tone.equals(ch.getSound()));
                if (ok) {
                    sp.edit().putString(PushRegistrar.K_MSG_CH, id).putInt(PushRegistrar.K_MSG_CH_VER, ver).apply();
                    return;
                }
                // Within the same app version, a failing saved channel stops the search rather
                // than moving on to a higher number. If all numbers up to 40 fail, the preferences
                // are left unchanged.
                if (savedVer == ver && id.equals(saved)) return;
            } catch (Exception ignore) {}
        }
    }
    /** Đổi chuông tin: dùng kênh đã có đúng âm, hoặc tạo kênh mới ở số kế tiếp. true nếu thành công. */
    static boolean applyMsgTone(Context ctx, Uri tone) {
        if (tone == null) return false;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        SharedPreferences sp = PushRegistrar.prefs(ctx);
        String cur = msgChannelId(ctx);
        int n = msgChNum(cur);
        try {
            NotificationChannel have = nm.getNotificationChannel(cur);
            // Nothing changes when the current channel already plays this tone.
            if (have != null && tone.equals(have.getSound())) return true;
            if (have == null) {
                if (n < MSG_CH_BASE) n = MSG_CH_BASE;
            } else {
                // The current channel's sound cannot be changed, so the search starts one number
                // higher. For example, from 26 it tries 27 through 40.
                n++;
            }
            for (int m = Math.max(n, MSG_CH_BASE); m <= MSG_CH_MAX; m++) {
                String id = msgChId(m);
                NotificationChannel existing = nm.getNotificationChannel(id);
                if (existing != null) {
                    if (tone.equals(existing.getSound())) {
                        sp.edit().putString(PushRegistrar.K_MSG_CH, id)
                                .putInt(PushRegistrar.K_MSG_CH_VER, appVersionCode(ctx)).apply();
                        return true;
                    }
                } else {
                    NotificationChannel created = createMsgChannel(nm, m, tone);
                    if (created != null && created.getSound() != null) {
                        sp.edit().putString(PushRegistrar.K_MSG_CH, id)
                                .putInt(PushRegistrar.K_MSG_CH_VER, appVersionCode(ctx)).apply();
                        return true;
                    }
                    // The new channel came back without a sound, so it is removed and the next
                    // number is tried.
                    try { nm.deleteNotificationChannel(id); } catch (Exception ignore) {}
                }
            }
        } catch (Exception ignore) {}
        // Reached when 40 is exhausted or a channel call throws; the saved channel stays as it
        // was.
        return false;
    }

}
