package com.selnevex.mhchat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Huy hiệu: số tin chưa đọc (từ trường "badge" của push) và những người gửi đang có notif tin nhắn.
 */
final class Badge {

    private Badge() {}

    static final String K_COUNT = "badge_count";
    static final String K_SENDERS = "badge_senders";

    static int get(Context ctx) { return PushRegistrar.prefs(ctx).getInt(K_COUNT, 0); }

    /** Lưu số chưa đọc; về 0 thì gỡ các notif tin nhắn đang hiện và quên người gửi. */
    static void set(Context ctx, int n) {
        SharedPreferences sp = PushRegistrar.prefs(ctx);
        SharedPreferences.Editor e = sp.edit().putInt(K_COUNT, Math.max(0, n));
        if (n <= 0) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            for (String from : sp.getStringSet(K_SENDERS, new HashSet<>())) {
                if (nm != null) nm.cancel("mhmsg_" + from, MhMessagingService.notifId("msg:" + from));
            }
            e.remove(K_SENDERS);
        }
        e.apply();
    }

    /** Ghi nhận người gửi có notif tin nhắn (tag "mhmsg_" + from). */
    static void noteMsgSender(Context ctx, String from) {
        SharedPreferences sp = PushRegistrar.prefs(ctx);
        Set<String> s = new HashSet<>(sp.getStringSet(K_SENDERS, new HashSet<>()));
        if (s.add(from)) sp.edit().putStringSet(K_SENDERS, s).apply();
    }
}
