package com.selnevex.mhchat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Đăng ký / huỷ token FCM với server MH Chat.
 */
final class PushRegistrar {

    private PushRegistrar() {}

    static final String PREFS = "mh_prefs";
    static final String K_FCM = "fcm_token";
    static final String K_AUTH = "auth_token";
    static final String K_VERSION = "last_version_code";
    // Cờ bật/tắt keep-alive.
    static final String K_KEEPALIVE = "keepalive_on";

    // Kênh thông báo tin nhắn và URI âm chuông đã chọn.
    static final String K_MSG_CH_VER = "msg_channel_ver";
    static final String K_MSG_TONE = "msg_tone_uri";
    static final String K_RINGTONE = "ringtone_uri";
    static final String K_OUT_TONE = "out_tone_uri";
    static final String K_MSG_CH = "msg_channel_id";
    static final String K_CALL_CH = "call_channel_id";
    // Dữ liệu push đang chờ xử lý.
    static final String K_PENDING = "pending_push";

    // Thuộc tính hệ thống mh.push.api trỏ API về máy khác (vd. máy chủ stubs/ khi test).
    private static final String API = System.getProperty("mh.push.api", "https://push.app-server.example/mh/api");

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Lưu token FCM (bỏ qua nếu rỗng). */
    static void saveFcmToken(Context ctx, String token) {
        // Null or empty values are ignored, so an already stored token is never overwritten by a
        // blank.
        if (token == null || token.isEmpty()) return;
        prefs(ctx).edit().putString(K_FCM, token).apply();
    }

    /** Lưu token auth (bỏ qua nếu rỗng). */
    static void saveAuthToken(Context ctx, String token) {
        if (token == null || token.isEmpty()) return;
        prefs(ctx).edit().putString(K_AUTH, token).apply();
    }

    static String authToken(Context ctx) {
        return prefs(ctx).getString(K_AUTH, "");
    }

    static String fcmToken(Context ctx) {
        return prefs(ctx).getString(K_FCM, "");
    }

    /** Xoá token auth đã lưu. */
    static void clearAuth(Context ctx) {
        prefs(ctx).edit().remove(K_AUTH).apply();
    }

    /** Có bật keep-alive không (mặc định tắt). */
    static boolean keepAliveEnabled(Context ctx) {
        return prefs(ctx).getBoolean(K_KEEPALIVE, false);
    }

    /** Bật/tắt keep-alive. */
    static void setKeepAliveEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean(K_KEEPALIVE, enabled).apply();
    }

    /** Đăng ký token lên server khi đã có cả auth lẫn token — chạy nền, retry 3 lần. */
    static void registerAsync(Context ctx) {
        String auth = authToken(ctx);
        String fcm = fcmToken(ctx);
        // getString defaults to "", so nothing is sent until both the auth and FCM tokens have
        // been saved.
        if (auth.isEmpty() || fcm.isEmpty()) return;
        new Thread(() -> {
            for (int i = 1; i <= 3; i++) {
                int code = post(ctx, "/push-token", auth, fcm);
                Log.i("MHChatPush", "dang ky token lan " + i + " -> HTTP " + code);
                // Only a 2xx status stops the retries. A -1 from post, meaning any exception,
                // counts as a failure.
                if (code >= 200 && code < 300) return;
                // The wait grows by 1.5 s per attempt: 1500, 3000, then 4500 ms.
                try { Thread.sleep(1500L * i); } catch (Exception ignored) {}
            }
        }).start();
    }

    /** Gỡ token trên server — chạy nền. */
    static void unregisterAsync(Context ctx) {
        String auth = authToken(ctx);
        String fcm = fcmToken(ctx);
        if (auth.isEmpty() || fcm.isEmpty()) return;
        // This is a single attempt with no retry, and the status code is ignored.
        new Thread(() -> post(ctx, "/push-token/remove", auth, fcm)).start();
    }

    /**
     * Returns the HTTP status, or -1 on any exception, so callers never see a throw.
     */
    private static int post(Context ctx, String path, String auth, String fcm) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(API + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + auth);
            conn.setDoOutput(true);
            String ver = "";
            try { ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; } catch (Exception ignored) {}
            // versionName may be null, and it is sent as an empty string then.
            if (ver == null) ver = "";
            // msg_snd: 1 = kenh co am, 0 = kenh khong am, -1 = khong doc duoc kenh
            String chId = "";
            int snd = -1;
            // Any failure here leaves snd at -1, and chId stays empty if the id was never read.
            try {
                MhMessagingService.ensureChannels(ctx);
                chId = MhMessagingService.msgChannelId(ctx);
                NotificationManager nm = (NotificationManager)
                        ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel nc = nm != null ? nm.getNotificationChannel(chId) : null;
                if (nc != null) snd = nc.getSound() == null ? 0 : 1;
            } catch (Exception ignored) {}
            // Backslashes are escaped before quotes, so the backslash added in front of a quote is
            // not doubled again.
            String body = "{\"token\":\"" + fcm.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\",\"app_version\":\"" + ver + "\",\"msg_ch\":\"" + chId
                    + "\",\"msg_snd\":" + snd + "}";
            // Content-Length must count UTF-8 bytes, not chars, because the token or version may
            // hold non-ASCII text.
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            try (OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }
            return conn.getResponseCode();
        } catch (Exception e) {
            Log.w("MHChatPush", "dang ky token loi: " + e);
            return -1;
        } finally {
            // Runs on both the success and error paths.
            if (conn != null) conn.disconnect();
        }
    }
}
