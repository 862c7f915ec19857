package com.selnevex.mhchat;

import android.content.Context;

/**
 * Cài đặt người dùng đặt từ trang (lưu chung PushRegistrar.prefs).
 */
final class AppPrefs {

    private AppPrefs() {}

    static final String K_MSG_NOTIF = "set_msg_notif";     // thông báo tin nhắn / lời mời (mặc định bật)
    static final String K_BADGE = "set_badge";             // huy hiệu số tin chưa đọc (mặc định bật)
    static final String K_VOICE_TAG = "set_msg_voice_tag"; // âm báo tin dạng "chime" (mặc định tắt)

    static boolean msgNotif(Context ctx) { return PushRegistrar.prefs(ctx).getBoolean(K_MSG_NOTIF, true); }

    static boolean badge(Context ctx) { return PushRegistrar.prefs(ctx).getBoolean(K_BADGE, true); }

    static boolean msgVoiceTag(Context ctx) { return PushRegistrar.prefs(ctx).getBoolean(K_VOICE_TAG, false); }

    static void set(Context ctx, String key, boolean on) {
        PushRegistrar.prefs(ctx).edit().putBoolean(key, on).apply();
    }
}
