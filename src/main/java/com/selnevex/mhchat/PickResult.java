package com.selnevex.mhchat;

import java.util.ArrayList;

/**
 * Gom kết quả chọn file thành mảng Uri (dạng string).
 */
public final class PickResult {
    private PickResult() {}

    /** Ưu tiên clipUris (bỏ trùng/rỗng); nếu không có thì dùng dataUri đơn. */
    public static String[] collect(String dataUri, String[] clipUris) {
        ArrayList<String> out = new ArrayList<>();
        if (clipUris != null) {
            // Keeps the first occurrence in order and skips null or empty entries.
            for (String u : clipUris) {
                if (u != null && !u.isEmpty() && !out.contains(u)) out.add(u);
            }
        }
        // dataUri is used only when no usable clip URI exists. The result is never null, and can
        // be empty.
        if (out.isEmpty() && dataUri != null && !dataUri.isEmpty()) out.add(dataUri);
        return out.toArray(new String[0]);
    }
}
