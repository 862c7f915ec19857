package com.selnevex.mhchat;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * MH Chat UI updater. Phần giao diện (HTML/CSS/JS) được tải riêng từ máy chủ,
 * kiểm SHA-256, giải nén an toàn rồi đưa vào trạng thái chờ. Cơ chế: phiên bản
 * ĐANG DÙNG / DỰ PHÒNG / ĐÃ XÁC NHẬN / MỚI CHỜ; gói không xác nhận được khởi
 * động thì quay lui về bản trước và đưa gói hỏng vào danh sách đen.
 */
public final class UiUpdater {

    // Thuộc tính hệ thống mh.ui.base trỏ máy chủ gói giao diện về máy khác (vd. stubs/ khi test).
    private static final String BASE_URL = System.getProperty("mh.ui.base", "https://ui.mhchat.example");
    public static final String VERSION_URL = BASE_URL + "/mh/api/ui-version";

    /**
     * 40 MiB compressed, 90 MiB uncompressed, and at most 1000 entries per package.
     */
    private static final long MAX_ZIP_BYTES = 40L * 1024 * 1024;
    private static final long MAX_TOTAL_BYTES = 90L * 1024 * 1024;
    private static final int MAX_ENTRIES = 1000;

    /** Trạng thái tải cho màn chờ. */
    public static volatile String statusState = "idle";
    /**
     * -1 means the total size is unknown.
     */
    public static volatile int statusPercent = -1;
    public static volatile int statusVersion = 0;

    /** Số BYTE đã tải trong lượt tải của splash. */
    public static volatile long statusBytesDone = 0;
    /**
     * Khách bấm Hủy trên splash: DỪNG tải NGAY, giữ nguyên phần đã tải
     * (tải sau thì tải TIẾP, không tải lại từ 0).
     */
    public static volatile boolean splashCancelRequested = false;

    /**
     * Công tắc cắt tự cập nhật: khi true, checkAndStage, applyPendingNow,
     * checkAndStageSplash đều trả về ngay mà KHÔNG gọi mạng gì.
     */
    public static volatile boolean updatesDisabled = false;

    /**
     * Guards every state read and write. Network transfers run while holding it, so other callers
     * wait for a whole download.
     */
    private static final Object LOCK = new Object();

    private UiUpdater() {}

    private static void log(String msg) {
        System.out.println("MHChat-UiUpdater: " + msg);
    }

    // ===================== Hồ sơ phiên bản (state.properties) =====================

    /** Bản ghi trạng thái: phiên bản đang dùng / xác nhận tốt / mới chờ . */
    public static final class State {
        /**
         * 0 means no version in every field.
         */
        public int active = 0;
        public int prev = 0;
        public int confirmed = 0;
        public int pending = 0;
        public int attempted = 0;
        /**
         * Sorted, so the saved comma list has a stable order.
         */
        public final TreeSet<Integer> bad = new TreeSet<>();
        public int failVer = 0;
        public String failSha = "";
        public int failCount = 0;
    }

    public static State load(File base) {
        State s = new State();
        File f = new File(base, "state.properties");
        // A missing file yields all zeros. If p.load fails, every field keeps its default.
        if (!f.isFile()) return s;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
            s.active = parseInt(p.getProperty("active"), 0);
            s.prev = parseInt(p.getProperty("prev"), 0);
            s.confirmed = parseInt(p.getProperty("confirmed"), 0);
            s.pending = parseInt(p.getProperty("pending"), 0);
            s.attempted = parseInt(p.getProperty("attempted"), 0);
            String bad = p.getProperty("bad", "");
            // An empty list splits to one blank token, which parses to 0 and is skipped.
            for (String t : bad.split(",")) {
                int v = parseInt(t.trim(), 0);
                if (v > 0) s.bad.add(v);
            }
            s.failVer = parseInt(p.getProperty("fail_ver"), 0);
            s.failSha = p.getProperty("fail_sha", "");
            s.failCount = parseInt(p.getProperty("fail_count"), 0);
        } catch (Exception e) {
            log("load state loi: " + e);
        }
        return s;
    }

    public static void save(File base, State s) {
        try {
            if (!base.exists()) base.mkdirs();
            Properties p = new Properties();
            p.setProperty("active", String.valueOf(s.active));
            p.setProperty("prev", String.valueOf(s.prev));
            p.setProperty("confirmed", String.valueOf(s.confirmed));
            p.setProperty("pending", String.valueOf(s.pending));
            p.setProperty("attempted", String.valueOf(s.attempted));
            StringBuilder sb = new StringBuilder();
            for (int v : s.bad) {
                if (sb.length() > 0) sb.append(',');
                sb.append(v);
            }
            p.setProperty("bad", sb.toString());
            p.setProperty("fail_ver", String.valueOf(s.failVer));
            p.setProperty("fail_sha", s.failSha == null ? "" : s.failSha);
            p.setProperty("fail_count", String.valueOf(s.failCount));
            // The file is overwritten in place. Errors are only logged, so the caller cannot tell
            // whether state was saved.
            try (OutputStream out = new FileOutputStream(new File(base, "state.properties"))) {
                p.store(out, "MH Chat UI updater");
            }
        } catch (Exception e) {
            log("save state loi: " + e);
        }
    }

    /**
     * null or non-numeric input returns def.
     */
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    public static File versionDir(File base, int v) {
        return new File(base, "v" + v);
    }

    /**
     * A package counts as usable only if all three core files are present.
     */
    private static boolean validPackageDir(File d) {
        return d != null && d.isDirectory()
                && new File(d, "index.html").isFile()
                && new File(d, "app.js").isFile()
                && new File(d, "style.css").isFile();
    }

    /** Trả về thư mục phiên bản đang dùng, hoặc null để dùng bản đóng gói. */
    public static File activeDir(File base) {
        synchronized (LOCK) {
            State s = load(base);
            // null tells the caller to use the UI packaged in the APK.
            if (s.active <= 0) return null;
            File d = versionDir(base, s.active);
            return validPackageDir(d) ? d : null;
        }
    }

    public static int activeVersion(File base) {
        synchronized (LOCK) { return load(base).active; }
    }

    public static int pendingVersion(File base) {
        synchronized (LOCK) { return load(base).pending; }
    }

    public static boolean isConfirmed(File base, int v) {
        // confirmed holds only the last booted version, so any version at or below it counts as
        // confirmed. v of 0 or less is never confirmed.
        synchronized (LOCK) { return load(base).confirmed >= v && v > 0; }
    }

    public static void markAttempted(File base, int v) {
        synchronized (LOCK) {
            State s = load(base);
            // State is written only when the value changes. A version marked here and not
            // confirmed by onBootOk before the next launch is rolled back in prepareOnLaunch.
            if (v > 0 && s.attempted != v) { s.attempted = v; save(base, s); }
        }
    }

    /** Áp dụng phiên bản chờ và dọn thư mục cũ. */
    public static void prepareOnLaunch(File base) {
        prepareOnLaunch(base, 0);
    }

    /**
     * @param packagedUi phiên bản giao diện GẮN TRONG APK này. Gói tải về đánh
     *        số NHỎ hơn bản đóng gói bị dọn sạch, về dùng bản đóng gói. Gói mới
     *        hơn bản đóng gói thì vẫn lên.
     */
    public static void prepareOnLaunch(File base, int packagedUi) {
        synchronized (LOCK) {
            State s = load(base);
            if (packagedUi > 0) {
                // Downloads older than the packaged UI are retired. A 0 packagedUi skips this
                // whole block.
                if (s.active > 0 && s.active < packagedUi) {
                    log("goi tai ve " + s.active + " cu hon ban dong goi " + packagedUi + " -> nghi huu");
                    deleteTree(versionDir(base, s.active)); s.active = 0;
                }
                if (s.prev > 0 && s.prev < packagedUi) {
                    deleteTree(versionDir(base, s.prev)); s.prev = 0;
                }
                if (s.pending > 0 && s.pending < packagedUi) {
                    deleteTree(versionDir(base, s.pending)); s.pending = 0;
                }
                if (s.attempted > 0 && s.attempted < packagedUi) s.attempted = 0;
            }
            // Phiên trước vừa thử mà chưa kịp xác nhận -> coi là hỏng.
            if (s.active > 0 && s.confirmed < s.active && s.attempted == s.active) {
                log("goi " + s.active + " khong khoi dong duoc o phien truoc -> quay lui");
                // The version goes on the blacklist before its directory is deleted, so both
                // shouldSkipDownload and stageDownloaded refuse it from now on.
                s.bad.add(s.active);
                deleteTree(versionDir(base, s.active));
                // If prev is 0, active becomes 0 and activeDir returns null, so the packaged UI is
                // used.
                s.active = s.prev;
                s.prev = 0;
                s.attempted = 0;
            }
            if (s.pending > 0) {
                File d = versionDir(base, s.pending);
                if (validPackageDir(d) && !s.bad.contains(s.pending)) {
                    if (s.pending != s.active) {
                        s.prev = s.active;
                        s.active = s.pending;
                        log("ap dung goi giao dien " + s.active);
                        writeUpdated(base, s.active);
                    }
                } else {
                    deleteTree(d);
                }
                s.pending = 0;
            }
            cleanupDirs(base, s);
            save(base, s);
        }
    }

    /**
     * Khởi động tốt: xác nhận gói đang dùng, và nâng thẳng gói chờ nếu hợp lệ.
     * Trả true khi vừa nâng lên gói vừa tải.
     */
    public static boolean onBootOk(File base) {
        synchronized (LOCK) {
            State s = load(base);
            // Active is confirmed before pending is promoted. The newly promoted version stays
            // unconfirmed until a later onBootOk, so rollbackActive can still revert it.
            if (s.active > 0) s.confirmed = s.active;
            boolean flipped = false;
            if (s.pending > 0) {
                File d = versionDir(base, s.pending);
                if (validPackageDir(d) && !s.bad.contains(s.pending) && s.pending != s.active) {
                    s.prev = s.active;
                    s.active = s.pending;
                    writeUpdated(base, s.active);
                    log("boot ok: nang goi " + s.active + " ngay");
                    flipped = true;
                } else if (s.pending == s.active) {
                    s.confirmed = s.active;
                } else {
                    deleteTree(d);
                }
                s.pending = 0;
            }
            save(base, s);
            return flipped;
        }
    }

    /**
     * Watchdog: gói đang dùng chưa được xác nhận khởi động -> đưa vào danh sách
     * đen và quay lui về gói trước đó.
     */
    public static boolean rollbackActive(File base) {
        synchronized (LOCK) {
            State s = load(base);
            // Only an unconfirmed active is rolled back. Its directory is deleted and prev takes
            // its place, or the packaged UI if prev is 0.
            if (s.active > 0 && s.confirmed < s.active) {
                log("watchdog: goi " + s.active + " khong xac nhan khoi dong -> quay lui");
                s.bad.add(s.active);
                deleteTree(versionDir(base, s.active));
                s.active = s.prev;
                s.prev = 0;
                s.attempted = 0;
                save(base, s);
                return true;
            }
            return false;
        }
    }

    private static void cleanupDirs(File base, State s) {
        File[] kids = base.listFiles();
        if (kids == null) return;
        TreeSet<Integer> keep = new TreeSet<>();
        if (s.active > 0) keep.add(s.active);
        if (s.prev > 0) keep.add(s.prev);
        if (s.pending > 0) keep.add(s.pending);
        for (File k : kids) {
            String n = k.getName();
            // Only directories named "v" plus digits are touched. staging and dl-*.part files
            // survive. A digit run too long for int parses as -1, never matches keep, and is
            // deleted.
            if (k.isDirectory() && n.matches("v\\d+")) {
                int v = parseInt(n.substring(1), -1);
                if (!keep.contains(v)) deleteTree(k);
            }
        }
    }

    // ===================== Kiểm tra và tải nền =====================

    /** Như overload đầy đủ, không kèm token. */
    public static int checkAndStage(File base, String urlString, int currentUi, int appCode) {
        return checkAndStage(base, urlString, currentUi, appCode, null);
    }

    /**
     * Kiểm tra phiên bản mới trên máy chủ và tải nền.
     *
     * @param appCode mã phiên bản APK. Gói có min_app_code lớn hơn -> BỎ QUA
     *        (gói đó cần APK mới hơn).
     */
    public static int checkAndStage(File base, String urlString, int currentUi, int appCode, String token) {
        // Checked outside the lock, so a disabled updater never waits behind a running download.
        if (updatesDisabled) return 0; // tự cập nhật đã tắt, không gọi mạng
        synchronized (LOCK) {
            try {
                statusState = "checking";
                statusPercent = -1;
                // The version response is capped at 64 KiB.
                String json = httpGet(urlString, 64 * 1024, token);
                if (json == null) { statusState = "idle"; return 0; }
                int pending = jsonInt(json, "ui_version", 0);
                String sha = jsonStr(json, "sha256");
                String zurl = jsonStr(json, "url");
                int minApp = jsonInt(json, "min_app_code", 0);
                if (pending <= 0 || sha == null || zurl == null) { statusState = "idle"; return 0; }
                // An appCode of 0 or less turns off the min_app_code check entirely.
                if (appCode > 0 && minApp > appCode) {
                    log("goi " + pending + " can APK moi (min_app_code " + minApp + ") -> bo qua");
                    statusState = "idle";
                    return 0;
                }
                // Server-relative URLs are resolved against BASE_URL, so "/files/ui-12.zip"
                // becomes BASE_URL + "/files/ui-12.zip". Absolute URLs are used as given.
                if (zurl.startsWith("/")) zurl = BASE_URL + zurl;
                // currentUi fills the appCode slot of shouldSkipDownload and acts as a floor. With
                // currentUi 12, a server offering 12 is skipped, and 13 is fetched.
                if (shouldSkipDownload(base, pending, sha, currentUi)) {
                    statusState = "idle";
                    return 0;
                }
                // The version, the SHA and the archive URL must all be present. A missing or
                // non-numeric ui_version reads as 0 and ends the check here.
                statusVersion = pending;
                // The whole archive is held in memory, up to MAX_ZIP_BYTES.
                byte[] zip = httpDownloadBytes(zurl, MAX_ZIP_BYTES);
                if (zip == null) {
                    statusState = "idle";
                    return 0;
                }
                statusState = "applying";
                int staged = stageDownloaded(base, pending, sha, zip, currentUi);
                statusState = staged > 0 ? "staged" : "idle";
                return staged;
            } catch (Exception e) {
                log("checkAndStage loi: " + e);
                statusState = "idle";
                return 0;
            }
        }
    }

    /**
     * Màn chờ (splash): kiểm tra + tải gói GIAO DIỆN MỚI rồi đưa vào trạng thái
     * chờ. Khác checkAndStage: timeout ngắn, tải vào tệp .part có HTTP Range để
     * lần sau tải TIẾP, và dừng ngay khi khách bấm Hủy.
     * Kích thước gói lấy từ trường "size" máy chủ báo.
     */
    public static int checkAndStageSplash(File base, String urlString, int currentUi, int appCode,
                                          String token, long expectedSize) {
        if (updatesDisabled) return 0; // tự cập nhật đã tắt, không gọi mạng
        synchronized (LOCK) {
            // A cancel pressed before this call starts is discarded.
            splashCancelRequested = false; // chuyến tải mới: xóa cờ hủy cũ
            try {
                statusState = "checking";
                statusPercent = -1;
                String json = httpGet(urlString, 64 * 1024, token, 4000, 4000);
                if (json == null) { statusState = "idle"; return 0; }
                int pending = jsonInt(json, "ui_version", 0);
                String sha = jsonStr(json, "sha256");
                String zurl = jsonStr(json, "url");
                int minApp = jsonInt(json, "min_app_code", 0);
                // size is read as int. A missing value, or one too large for int, becomes 0, which
                // means unknown size and turns off the length checks.
                long size = jsonInt(json, "size", 0);
                if (pending <= 0 || sha == null || zurl == null) {
                    statusState = "idle";
                    return 0;
                }
                if (appCode > 0 && minApp > appCode) {
                    log("splash: goi " + pending + " can APK moi -> bo qua");
                    statusState = "idle";
                    return 0;
                }
                if (zurl.startsWith("/")) zurl = BASE_URL + zurl;
                if (shouldSkipDownload(base, pending, sha, currentUi)) {
                    statusState = "idle";
                    return 0;
                }
                // Checked once before connecting, so a cancel during the version check costs no
                // download.
                if (splashCancelRequested) {
                    log("splash: bi huy truoc khi tai goi " + pending);
                    statusState = "idle";
                    return 0;
                }
                statusVersion = pending;
                // Tải có resume: giữ PHẦN ĐÃ TẢI ở dl-<v>.part; lần sau tải tiếp
                // từ byte này thay vì từ 0.
                File part = httpDownloadFileSplash(base, zurl, pending, sha, size);
                if (part == null) {
                    statusState = "idle";
                    return 0;
                }
                byte[] zip;
                try { zip = readAllBytes(part); }
                catch (Exception e) { deleteTree(part); statusState = "idle"; return 0; }
                // A length mismatch is treated as a transport fault and is not counted by
                // noteStageFailure. Retries are therefore unlimited, unlike the three-strike stage
                // limit.
                if (size > 0 && zip.length != size) {
                    // Lệch kích thước: bỏ tệp tải, không ghi lỗi stage, lần sau tải lại.
                    log("splash: tai goi " + pending + " duoc " + zip.length
                            + " byte, may chu cong bo " + size + " -> loi van chuyen, khong ghi loi stage, lan sau tai lai");
                    deleteTree(part);
                    statusState = "idle";
                    return 0;
                }
                statusState = "applying";
                int staged = stageDownloaded(base, pending, sha, zip, currentUi);
                // The .part is removed whether or not staging succeeded. The .meta stays behind,
                // and partMatches deletes it next time because its .part is gone.
                deleteTree(part); // đã xử lý: gói đã ở v<N> (hoặc gói xấu bị bỏ)
                statusState = staged > 0 ? "staged" : "idle";
                return staged;
            } catch (Exception e) {
                log("checkAndStageSplash loi: " + e);
                statusState = "idle";
                return 0;
            }
        }
    }

    /**
     * Áp ngay gói chờ: nâng pending lên active, đẩy active cũ xuống prev.
     * Gói chờ hỏng hoặc trong danh sách đen thì bị xóa.
     *
     * @return true nếu vừa nâng gói
     */
    public static boolean applyPendingNow(File base) {
        if (updatesDisabled) return false; // tự cập nhật đã tắt
        synchronized (LOCK) {
            State s = load(base);
            if (s.pending <= 0) return false;
            File d = versionDir(base, s.pending);
            if (!validPackageDir(d) || s.bad.contains(s.pending)) {
                // Gói tải dở/hỏng -> bỏ.
                deleteTree(d);
                s.pending = 0;
                save(base, s);
                return false;
            }
            if (s.pending == s.active) {
                s.pending = 0;
                save(base, s);
                return false;
            }
            // prev = gói đang chạy -> active := gói vừa tải -> pending xóa.
            s.prev = s.active;
            s.active = s.pending;
            s.pending = 0;
            writeUpdated(base, s.active);
            log("splash: ap dung goi giao dien " + s.active + " ngay trong man khoi dong");
            cleanupDirs(base, s);
            save(base, s);
            return true;
        }
    }

    /**
     * Bỏ qua tải khi gói không mới hơn, nằm trong danh sách đen, hoặc đã lỗi
     * stage 3 lần với cùng phiên bản + SHA.
     */
    public static boolean shouldSkipDownload(File base, int pending, String sha, int appCode) {
        if (pending <= 0) return true;
        State s = load(base);
        // Không mới hơn bản đóng gói / đang dùng / đang chờ, hoặc đã hỏng -> bỏ qua.
        if (pending <= Math.max(appCode, Math.max(s.active, s.pending))
                || s.bad.contains(pending)) return true;
        // Three failures with the same version and SHA (case-insensitive) block further downloads.
        // A new SHA for that version resets the count in noteStageFailure.
        if (sha != null && s.failVer == pending && s.failCount >= 3
                && sha.trim().equalsIgnoreCase(s.failSha == null ? "" : s.failSha)) {
            log("goi " + pending + " da loi stage 3 lan cung bam -> tam dung, cho may chu phat ban sua");
            return true;
        }
        return false;
    }

    /** Ghi nhận lỗi stage cùng phiên bản + SHA. */
    private static void noteStageFailure(File base, int pending, String sha) {
        // This does no locking itself. Its only caller, stageDownloaded, already holds LOCK.
        if (pending <= 0 || sha == null) return;
        try {
            State s = load(base);
            if (s.failVer == pending && sha.equalsIgnoreCase(s.failSha == null ? "" : s.failSha)) {
                s.failCount++;
            } else {
                // A different version or SHA restarts the count at 1.
                s.failVer = pending; s.failSha = sha; s.failCount = 1;
            }
            save(base, s);
            log("stage loi lan " + s.failCount + " cho goi " + pending);
        } catch (Exception ignored) {}
    }

    /**
     * Giải nén, xác minh và đưa gói đã tải vào trạng thái chờ. SHA luôn được
     * kiểm tra trước khi giải nén. Pending chỉ được ghi khi ui-version.json
     * bên trong khớp ui_version API.
     */
    public static int stageDownloaded(File base, int pending, String sha, byte[] zip, int appCode) {
        synchronized (LOCK) {
            try {
            if (pending <= 0 || sha == null || zip == null || zip.length == 0) return 0;
            State s = load(base);
            // The guard is repeated because state may have changed since shouldSkipDownload ran,
            // and stageDownloaded is also public.
            if (pending <= Math.max(appCode, Math.max(s.active, s.pending))
                    || s.bad.contains(pending)) {
                return 0;
            }
            // The hash covers the compressed bytes and is checked before anything is extracted, so
            // a mismatched archive never reaches disk.
            String actual = sha256Hex(zip);
            if (actual == null || !actual.equalsIgnoreCase(sha.trim())) {
                log("goi " + pending + ": SHA-256 khong khop -> huy");
                noteStageFailure(base, pending, sha);
                return 0;
            }

            File staging = new File(base, "staging");
            // Leftovers from an interrupted earlier run are cleared first.
            deleteTree(staging);
            if (!staging.mkdirs()) return 0;
            File extracted = new File(staging, "extract");
            if (!unzipSafe(new ByteArrayInputStream(zip), extracted)) {
                log("goi " + pending + ": giai nen loi -> huy");
                deleteTree(staging);
                noteStageFailure(base, pending, sha);
                return 0;
            }
            if (!validPackageDir(extracted)) {
                log("goi " + pending + ": thieu tep cot loi -> huy");
                deleteTree(staging);
                noteStageFailure(base, pending, sha);
                return 0;
            }
            // readUiVersion returns 0 on any error, which never equals a pending above 0.
            int embedded = readUiVersion(new File(extracted, "ui-version.json"));
            if (embedded != pending) {
                log("goi " + pending + ": ui-version.json ghi " + embedded + " -> huy");
                deleteTree(staging);
                noteStageFailure(base, pending, sha);
                return 0;
            }
            File dest = versionDir(base, pending);
            deleteTree(dest);
            // renameTo can fail, for example across filesystems. The copy fallback gives the same
            // result.
            if (!extracted.renameTo(dest)) {
                copyTree(extracted, dest);
                deleteTree(extracted);
            }
            s = load(base);
            s.pending = pending;
            // Gói này đã stage thành công -> xoá bộ đếm lỗi stage của nó.
            if (s.failVer == pending) { s.failVer = 0; s.failSha = ""; s.failCount = 0; }
            save(base, s);
            deleteTree(staging);
            log("da tai goi giao dien " + pending + " (cho ap dung)");
            return pending;
            } catch (Exception t) {
                log("stageDownloaded loi: " + t);
                noteStageFailure(base, pending, sha);
                return 0;
            }
        }
    }

    /** Đọc trường "ui" trong ui-version.json; lỗi thì trả 0. */
    public static int readUiVersion(File jsonFile) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(jsonFile)) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            }
            return jsonInt(bo.toString("UTF-8"), "ui", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    private static void writeUpdated(File base, int v) {
        try {
            Properties p = new Properties();
            p.setProperty("version", String.valueOf(v));
            // Milliseconds since the epoch.
            p.setProperty("ts", String.valueOf(System.currentTimeMillis()));
            try (OutputStream out = new FileOutputStream(new File(base, "updated.properties"))) {
                p.store(out, "mhchat-ui-updated");
            }
        } catch (Exception ignored) {}
    }

    /** Trả về [version, ts] nếu vừa mới nâng bản, hoặc null. */
    public static long[] justUpdated(File base) {
        try {
            File f = new File(base, "updated.properties");
            if (!f.isFile()) return null;
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) { p.load(in); }
            // Missing keys read as 0.
            return new long[]{ Long.parseLong(p.getProperty("version", "0")),
                    Long.parseLong(p.getProperty("ts", "0")) };
        } catch (Exception e) {
            return null;
        }
    }

    public static void clearJustUpdated(File base) {
        try { new File(base, "updated.properties").delete(); } catch (Exception ignored) {}
    }

    // ===================== JSON rất đơn giản =====================

    private static final Pattern INT_PAT = Pattern.compile("\"%s\"\\s*:\\s*(\\d+)");
    private static final Pattern STR_PAT = Pattern.compile("\"%s\"\\s*:\\s*\"([^\"]*)\"");

    static int jsonInt(String json, String key, int def) {
        if (json == null) return def;
        // The key is quoted, so regex characters in it match literally. Only the first occurrence
        // anywhere in the text is used, and only unsigned digits match, so "-1" returns def.
        Matcher m = Pattern.compile(String.format(INT_PAT.pattern(), Pattern.quote(key))).matcher(json);
        return m.find() ? parseInt(m.group(1), def) : def;
    }

    static String jsonStr(String json, String key) {
        if (json == null) return null;
        // The value ends at the first quote, so escaped quotes are not supported.
        Matcher m = Pattern.compile(String.format(STR_PAT.pattern(), Pattern.quote(key))).matcher(json);
        return m.find() ? m.group(1) : null;
    }

    // ===================== Tải về =====================

    private static String httpGet(String url, int maxBytes) { return httpGet(url, maxBytes, null); }

    /** GET text, kèm bearer nếu có. */
    private static String httpGet(String url, int maxBytes, String token) {
        return httpGet(url, maxBytes, token, 15000, 20000);
    }

    private static String httpGet(String url, int maxBytes, String token, int connectTimeoutMs, int readTimeoutMs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            c.setConnectTimeout(connectTimeoutMs);
            c.setReadTimeout(readTimeoutMs);
            c.setInstanceFollowRedirects(true);
            if (c.getResponseCode() < 200 || c.getResponseCode() >= 300) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bo.write(buf, 0, n);
                    // Oversized bodies give null rather than a truncated string.
                    if (bo.size() > maxBytes) return null;
                }
            }
            return bo.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static byte[] httpDownloadBytes(String url, long maxBytes) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setInstanceFollowRedirects(true);
            if (c.getResponseCode() < 200 || c.getResponseCode() >= 300) return null;
            long total = c.getContentLengthLong();
            statusState = "downloading";
            statusPercent = total > 0 ? 0 : -1;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bo.write(buf, 0, n);
                    // Progress stops at 99 until the stream ends: 20 MiB of 40 MiB shows 50.
                    if (total > 0) statusPercent = (int) Math.min(99, bo.size() * 100L / total);
                    if (bo.size() > maxBytes) return null;
                }
            }
            if (total > 0) statusPercent = 100;
            // An empty body is treated as a failed download.
            return bo.size() > 0 ? bo.toByteArray() : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static File partFile(File base, int v) { return new File(base, "dl-" + v + ".part"); }
    private static File partMetaFile(File base, int v) { return new File(base, "dl-" + v + ".meta"); }

    private static byte[] readAllBytes(File f) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[64 * 1024]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        }
        return bo.toByteArray();
    }

    private static void writePartMeta(File base, int v, String sha, long size) {
        try {
            Properties p = new Properties();
            p.setProperty("sha", sha == null ? "" : sha);
            p.setProperty("size", String.valueOf(size));
            try (OutputStream o = new FileOutputStream(partMetaFile(base, v))) {
                p.store(o, "mhchat-ui-partial");
            }
        } catch (Exception ignored) {}
    }

    /** File .part CÒN dùng được không: sha+size trong meta khớp gói cần tải. */
    private static boolean partMatches(File base, int v, String sha, long size) {
        File meta = partMetaFile(base, v);
        File part = partFile(base, v);
        // A meta without its .part is stale and is removed.
        if (!part.isFile()) { if (meta.isFile()) meta.delete(); return false; }
        try {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(meta)) { p.load(in); }
            String s = p.getProperty("sha", "");
            long sz = Long.parseLong(p.getProperty("size", "0"));
            // A requested size of 0 or less accepts any stored size. A null sha never matches, so
            // the partial file is dropped.
            if (sha != null && s.equalsIgnoreCase(sha) && (size <= 0 || sz == size)) return true;
        } catch (Exception ignored) {}
        deleteTree(part); deleteTree(meta);
        return false;
    }

    /**
     * Tải gói về FILE .part (resume + xác minh dung lượng), thêm nút HỦY: mỗi
     * lần đọc kiểm splashCancelRequested — có -> DỪNG NGAY, đóng mạng (trả về
     * null). File .part GIỮ NGUYÊN: lần bấm sau tải NỐI TIẾP.
     */
    private static File httpDownloadFileSplash(File base, String urlString, int v, String sha, long total) {
        File part = partFile(base, v);
        if (!partMatches(base, v, sha, total) && part.isFile()) deleteTree(part);
        long downloaded = part.isFile() ? part.length() : 0;
        // A .part that is already the full announced size is returned without any network call.
        if (total > 0 && downloaded == total) return part;
        if (total > 0 && downloaded > total) { deleteTree(part); downloaded = 0; }
        // The meta is written before connecting, so a .part on disk always has the sha and size it
        // was started for.
        writePartMeta(base, v, sha, total);

        HttpURLConnection c = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            c = (HttpURLConnection) new URL(urlString).openConnection();
            c.setConnectTimeout(5000);   // 5s không kết nối được -> bỏ lượt này.
            c.setReadTimeout(20000);     // 20s không nhận một byte => coi stall.
            c.setInstanceFollowRedirects(true);
            boolean append = false;
            if (downloaded > 0) c.setRequestProperty("Range", "bytes=" + downloaded + "-");
            int code = c.getResponseCode();
            // A 206 counts only when bytes were asked for. A 200 answer to a Range request carries
            // the whole file, so the part is truncated and counting restarts at 0.
            if (downloaded > 0 && code == 206) { append = true; }
            else if (code >= 200 && code < 300) { append = false; downloaded = 0; }
            else return null;

            long contentLen = c.getContentLengthLong();
            // The size from the API wins. Otherwise a 206 Content-Length covers only the remaining
            // bytes, so the bytes already held are added: 10 MiB held plus 30 MiB remaining gives
            // 40 MiB.
            if (total > 0) contentLen = total;
            else if (append && contentLen > 0) contentLen += downloaded;

            statusState = "downloading";
            statusPercent = contentLen > 0 ? (int) Math.min(99, downloaded * 100L / contentLen) : -1;
            statusBytesDone = downloaded;
            in = c.getInputStream();
            out = new FileOutputStream(part, append);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                // Cancel is checked after a read but before the write. The chunk just read is
                // dropped, so the .part length still equals downloaded and the next Range resumes
                // at the right byte.
                if (splashCancelRequested) {       // khách bấm Hủy: DỪNG NGAY
                    log("splash: huy giua chung o " + downloaded + " byte (giu do dang, lan sau tai tiep)");
                    return null;                   // .part giữ nguyên, meta giữ nguyên
                }
                out.write(buf, 0, n);
                downloaded += n;
                statusBytesDone = downloaded;
                if (contentLen > 0) statusPercent = (int) Math.min(99, downloaded * 100L / contentLen);
                // The cap counts resumed bytes too, not just this session's.
                if (downloaded > MAX_ZIP_BYTES) return null;
            }
            out.close(); out = null;
            if (in != null) { in.close(); in = null; }
            // A short file is kept for the next resume. A file longer than announced cannot be
            // resumed and is removed.
            if (total > 0 && downloaded != total) {
                log("splash: tai dung o " + downloaded + "/" + total + " byte (giu do dang neu thieu)");
                if (downloaded > total) { deleteTree(part); }
                return null;
            }
            if (downloaded <= 0) { return null; }
            if (contentLen > 0) statusPercent = 100;
            return part;
        } catch (Exception e) {
            log("splash: tai loi/stall (" + e + ") — giu do dang");
            return null;
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignored) {}
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (c != null) c.disconnect();
        }
    }

    private static String sha256Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            // This yields 64 lowercase hex characters. All comparisons are case-insensitive.
            for (byte x : md.digest(data)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Giải nén an toàn: gặp zip-slip thì hủy cả gói; giới hạn số mục và tổng
     * dung lượng giải nén.
     */
    private static boolean unzipSafe(InputStream in, File destDir) {
        try {
        if (!destDir.exists() && !destDir.mkdirs()) return false;
        String destPrefix = destDir.getCanonicalPath();
        long total = 0;
        int entries = 0;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry e;
            byte[] buf = new byte[64 * 1024];
            while ((e = zin.getNextEntry()) != null) {
                // Directory entries count toward the limit as well.
                if (++entries > MAX_ENTRIES) return false;
                File out = new File(destDir, e.getName());
                String canon = out.getCanonicalPath();
                // Canonical paths resolve "..", so an entry landing outside destDir aborts the
                // whole archive. An entry equal to destDir itself is allowed.
                if (!canon.equals(destPrefix) && !canon.startsWith(destPrefix + File.separator)) {
                    log("zip-slip bi chan: " + e.getName());
                    return false;
                }
                if (e.isDirectory()) { out.mkdirs(); continue; }
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                try (OutputStream w = new FileOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        total += n;
                        // The limit counts bytes actually inflated, not sizes claimed in entry
                        // headers.
                        if (total > MAX_TOTAL_BYTES) return false;
                        w.write(buf, 0, n);
                    }
                }
            }
        }
        // An archive with no entries counts as a failure.
        return entries > 0;
        } catch (Exception t) {
            log("unzip loi: " + t);
            return false;
        }
    }

    /** Xoá cây tệp. */
    static void deleteTree(File f) {
        // A null or missing file is a no-op. Deletion failures are ignored.
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        f.delete();
    }

    private static void copyTree(File src, File dst) throws Exception {
        if (src.isDirectory()) {
            if (!dst.exists()) dst.mkdirs();
            File[] kids = src.listFiles();
            if (kids != null) for (File k : kids) copyTree(k, new File(dst, k.getName()));
        } else {
            try (InputStream in = new FileInputStream(src);
                 OutputStream o = new FileOutputStream(dst)) {
                byte[] b = new byte[64 * 1024]; int n;
                while ((n = in.read(b)) > 0) o.write(b, 0, n);
            }
        }
    }
}
