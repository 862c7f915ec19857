package com.selnevex.mhchat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Nút Từ chối trên notif cuộc gọi:
 *  - CALL_DECLINE (extra "peer")        : gỡ notif cuộc gọi 1-1 của người đó
 *  - CALL_DISMISS (extra "ntag", "nid") : gỡ đúng notif tag + id (cuộc gọi nhóm)
 * Cả hai đều dừng chuông đang phát.
 */
public class CallActionReceiver extends BroadcastReceiver {

    static final String CALL_DECLINE = "com.selnevex.mhchat.CALL_DECLINE";
    static final String CALL_DISMISS = "com.selnevex.mhchat.CALL_DISMISS";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String action = intent.getAction();
        if (nm != null && CALL_DECLINE.equals(action)) {
            String peer = intent.getStringExtra("peer");
            if (peer == null) peer = "";
            // cùng tag + id với nhánh "call" của MhMessagingService
            nm.cancel("mhcall_" + peer, MhMessagingService.notifId("call:" + peer));
        } else if (nm != null && CALL_DISMISS.equals(action)) {
            nm.cancel(intent.getStringExtra("ntag"), intent.getIntExtra("nid", 0));
        }
        MainActivity.stopRingtoneNow(ctx);
    }
}
