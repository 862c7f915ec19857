package com.selnevex.mhchat;

/**
 * Chính sách cho lượt chọn file đang chờ.
 *
 *  - action()=DELIVER_LIVE  : giao thẳng vào WebView.
 *  - action()=CUSTODY       : đang giữ tạm và còn lượt → giữ tạm.
 *  - action()=CLEAR         : không giữ được → xoá.
 *
 * expired() (>24h) loại lượt quá cũ. */
public final class PickCustody {
    private PickCustody() {}

    public static final int DELIVER_LIVE = 0; // giao thẳng vào WebView
    public static final int CUSTODY = 1;      // còn lượt giữ tạm
    public static final int CLEAR = 2;        // hết lượt → xoá

    /** Quyết định cho lượt chọn đang chờ. */
    public static int action(boolean hasLiveCallback, boolean hasCustody, int turnsLeft) {
        // A live WebView callback always wins, whatever custody state exists.
        if (hasLiveCallback) return DELIVER_LIVE;
        // Custody needs both a held pick and a turnsLeft of at least 1; a count of 0 or below
        // clears.
        return (hasCustody && turnsLeft > 0) ? CUSTODY : CLEAR;
    }

    /** Lượt chọn > 24h (hoặc không rõ thời điểm) → không giữ tạm nữa. */
    public static final long EXPIRY_MS = 24L * 3600L * 1000L;
    public static boolean expired(long startedAt, long now) {
        // A start time of 0 or below counts as expired. Exactly 24 h is not expired, and a now
        // earlier than startedAt is not expired either.
        return startedAt <= 0 || (now - startedAt) > EXPIRY_MS;
    }

    /** Selector <input> đích theo loại MIME gốc. */
    public static String targetInput(String mime) {
        // This is a substring test, and image is checked first. For example, "image/png" maps to
        // #file-image, while null or an unknown MIME maps to #file-doc.
        if (mime != null && mime.contains("image")) return "#file-image";
        if (mime != null && mime.contains("video")) return "#file-video";
        return "#file-doc";
    }
}
