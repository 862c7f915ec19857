package com.selnevex.mhchat;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Màn chính: màn chờ (splash) kiểm tra + tải gói giao diện (UiUpdater), rồi hiện trang (HTML/CSS/JS)
 * trong WebView. Trang gọi app qua cầu nối JS "MHAndroid": xác nhận khởi động, push đang chờ,
 * đăng nhập / đăng xuất, cache tin nhắn + media (LocalDb), chọn tệp, chuông, cài đặt.
 */
public class MainActivity extends Activity {

    static final String BRIDGE = "MHAndroid";
    /** Đường dẫn media local cho trang: tiền tố + tên tệp trong chỉ mục media. */
    static final String MEDIA_PREFIX = "https://mhchat.local/media/";
    /** Trang chưa báo khởi động tốt sau thời gian này -> quay lui gói giao diện. */
    static final long WATCHDOG_MS = 20000;
    private static final int REQ_PICK = 7101, REQ_TONE_MSG = 7102, REQ_TONE_RING = 7103;
    // Lượt chọn tệp: thời điểm bắt đầu, MIME gốc, Uri đang giữ tạm, số lượt giữ tạm còn lại.
    static final String K_PICK_AT = "pick_at";
    private static final String K_PICK_MIME = "pick_mime";
    private static final String K_PICK_HELD = "pick_held", K_PICK_TURNS = "pick_turns";
    private static final String NO_DB = "{\"ok\":false}";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    /** Chuông trong app: trang bật khi có cuộc gọi đang đổ lúc app mở. */
    static MediaPlayer ringPlayer;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private File base;
    private WebView web;
    private View splash;
    private int packagedUi;
    /** Gói giao diện trang đang chạy (0: bản đóng gói); đọc từ luồng cầu nối JS. */
    private volatile int pageUi;
    private boolean booted, checkedAfterBoot;
    private volatile LocalDb db;
    private ValueCallback<Uri[]> fileCb;

    private final Runnable watchdog = () -> {
        if (!booted && UiUpdater.rollbackActive(base)) loadPage();
    };

    private final Runnable progress = new Runnable() {
        @Override public void run() {
            if (splash.getVisibility() != View.VISIBLE) return;
            int pc = UiUpdater.statusPercent;
            ProgressBar pb = findViewById(R.id.splash_progress);
            pb.setIndeterminate(pc < 0);
            if (pc >= 0) pb.setProgress(pc);
            ((TextView) findViewById(R.id.splash_status)).setText(statusText(pc));
            ui.postDelayed(this, 200);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        base = new File(getFilesDir(), "ui");
        web = findViewById(R.id.web);
        splash = findViewById(R.id.splash);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        web.addJavascriptInterface(new Bridge(), BRIDGE);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                String u = r.getUrl().toString();
                return u.startsWith(MEDIA_PREFIX) ? localMedia(u.substring(MEDIA_PREFIX.length()), r.getRequestHeaders()) : null;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                return showFileChooser(cb, p.getAcceptTypes(), p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            }
        });
        savePendingPush(getIntent());

        // APK mới (versionCode khác bản đã lưu) -> đăng ký lại token.
        SharedPreferences sp = PushRegistrar.prefs(this);
        final int code = MhMessagingService.appVersionCode(this);
        if (sp.getInt(PushRegistrar.K_VERSION, -1) != code) {
            PushRegistrar.registerAsync(this);
            sp.edit().putInt(PushRegistrar.K_VERSION, code).apply();
        }

        final int packaged = packagedUi = readPackagedUi();
        // Hủy: giữ phần đã tải cho lần mở sau, lượt này không kiểm tra nền sau khởi động.
        findViewById(R.id.splash_cancel).setOnClickListener(v -> UiUpdater.splashCancelRequested = checkedAfterBoot = true);
        ui.post(progress);
        final String auth = PushRegistrar.authToken(this);
        new Thread(() -> {
            // ở luồng splash: có thể phải chờ lượt tải nền của trang trước
            UiUpdater.prepareOnLaunch(base, packaged);
            if (UiUpdater.checkAndStageSplash(base, UiUpdater.VERSION_URL, packaged, code, auth, 0) > 0) {
                UiUpdater.applyPendingNow(base);
            }
            runOnUiThread(() -> { if (!isDestroyed()) loadPage(); });
        }, "mh-splash").start();
    }

    @Override
    protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        savePendingPush(intent);
        if (booted) web.evaluateJavascript("window.mhOnPush&&mhOnPush()", null);
    }

    /** Gói đang dùng (hoặc bản đóng gói); gói chưa xác nhận thì đánh dấu đã thử + bật watchdog. */
    private void loadPage() {
        booted = false;
        ui.removeCallbacks(watchdog);
        File d = UiUpdater.activeDir(base);
        int v = UiUpdater.activeVersion(base);
        if (d != null && !UiUpdater.isConfirmed(base, v)) {
            UiUpdater.markAttempted(base, v);
            ui.postDelayed(watchdog, WATCHDOG_MS);
        }
        pageUi = d != null ? v : 0;
        web.loadUrl(d != null ? Uri.fromFile(new File(d, "index.html")).toString() : "file:///android_asset/index.html");
        splash.setVisibility(View.GONE);
    }

    /** Trang báo khởi động tốt. */
    private void bootOk() {
        booted = true;
        ui.removeCallbacks(watchdog);
        // vừa nâng gói chờ -> nạp gói mới (gói này lại chờ xác nhận)
        if (UiUpdater.onBootOk(base)) { loadPage(); return; }
        offerHeldPick();
        if (checkedAfterBoot) return;
        checkedAfterBoot = true;
        final String auth = PushRegistrar.authToken(this);
        final int packaged = packagedUi, code = MhMessagingService.appVersionCode(this);
        // kiểm tra nền: gói mới được áp dụng ở lần mở sau
        new Thread(() -> UiUpdater.checkAndStage(base, UiUpdater.VERSION_URL, packaged, code, auth), "mh-ui-check").start();
    }

    private static String statusText(int pc) {
        switch (UiUpdater.statusState) {
            case "checking": return "Đang kiểm tra giao diện mới…";
            case "downloading": return "Đang tải giao diện " + (UiUpdater.statusBytesDone / 1024) + " KB" + (pc >= 0 ? " (" + pc + "%)" : "");
            case "applying": return "Đang cài giao diện…";
            default: return "Đang mở…";
        }
    }

    /** Phiên bản giao diện đóng gói trong APK (trường "ui" của assets/ui-version.json). */
    private int readPackagedUi() {
        try (InputStream in = getAssets().open("ui-version.json")) {
            byte[] b = new byte[1024];
            int n = in.read(b);
            return UiUpdater.jsonInt(new String(b, 0, Math.max(n, 0), "UTF-8"), "ui", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Mở app từ notif: lưu push (push_type, push_peer, push_media, push_action) để trang lấy 1 lần. */
    private void savePendingPush(Intent i) {
        String type = i == null ? null : i.getStringExtra("push_type");
        if (type == null) return;
        try {
            JSONObject o = new JSONObject().put("type", type).put("peer", i.getStringExtra("push_peer"))
                    .put("media", i.getStringExtra("push_media")).put("action", i.getStringExtra("push_action"));
            PushRegistrar.prefs(this).edit().putString(PushRegistrar.K_PENDING, o.toString()).apply();
        } catch (Exception ignore) {}
    }

    // ===================== Media local cho WebView =====================

    private void mediaDone(String url) {
        runOnUiThread(() -> web.evaluateJavascript("window.mhMediaDone&&mhMediaDone(" + JSONObject.quote(url) + ")", null));
    }

    /** Tệp media local theo tên; có Range "bytes=N-" thì trả 206 từ byte N. */
    private WebResourceResponse localMedia(String name, Map<String, String> headers) {
        LocalDb d = db;
        File f = d == null ? null : d.mediaFile(name);
        Map<String, String> h = new HashMap<>();
        try {
            if (f == null) return emptyResponse(404, "Not Found");
            long len = f.length(), from = 0;
            String range = headers == null ? null : headers.get("Range");
            Matcher m = RANGE.matcher(range == null ? "" : range);
            boolean ranged = m.find();
            if (ranged) from = Long.parseLong(m.group(1));
            if (ranged && from >= len) return emptyResponse(416, "Range Not Satisfiable");
            String mime = URLConnection.guessContentTypeFromName(name);
            h.put("Accept-Ranges", "bytes");
            h.put("Content-Length", String.valueOf(len - from));
            if (ranged) h.put("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
            return new WebResourceResponse(mime != null ? mime : "application/octet-stream", null,
                    ranged ? 206 : 200, ranged ? "Partial Content" : "OK", h, d.mediaStream(f, from));
        } catch (Exception e) {
            return null;
        }
    }

    private static WebResourceResponse emptyResponse(int code, String reason) {
        return new WebResourceResponse("text/plain", "utf-8", code, reason, new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    // ===================== Chọn tệp =====================

    private boolean showFileChooser(ValueCallback<Uri[]> cb, String[] accept, boolean multiple) {
        String mime = accept != null && accept.length > 0 && !accept[0].isEmpty() ? accept[0] : "*/*";
        SharedPreferences sp = PushRegistrar.prefs(this);
        String held = sp.getString(K_PICK_HELD, "");
        // Lượt chọn đang giữ tạm thuộc đúng <input> này -> giao luôn, không mở lại trình chọn.
        if (!held.isEmpty() && PickCustody.targetInput(mime).equals(PickCustody.targetInput(sp.getString(K_PICK_MIME, "")))
                && !PickCustody.expired(sp.getLong(K_PICK_AT, 0), System.currentTimeMillis())) {
            cb.onReceiveValue(toUris(held.split("\n")));
            clearPick();
            return true;
        }
        if (fileCb != null) fileCb.onReceiveValue(null);
        fileCb = cb;
        sp.edit().putLong(K_PICK_AT, System.currentTimeMillis()).putString(K_PICK_MIME, mime).remove(K_PICK_HELD).apply();
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        try {
            startActivityForResult(i, REQ_PICK);
        } catch (Exception e) {
            fileCb = null;
            cb.onReceiveValue(null);
        }
        return true;
    }

    private void pickResult(Intent data) {
        String[] got = new String[0];
        if (data != null) {
            ClipData clip = data.getClipData();
            String[] clips = clip == null ? null : new String[clip.getItemCount()];
            for (int k = 0; clips != null && k < clips.length; k++) {
                Uri u = clip.getItemAt(k).getUri();
                clips[k] = u == null ? null : u.toString();
            }
            got = PickResult.collect(data.getData() == null ? null : data.getData().toString(), clips);
        }
        switch (PickCustody.action(fileCb != null, got.length > 0, 1)) {
            case PickCustody.DELIVER_LIVE:
                // Huỷ trình chọn -> callback nhận null.
                fileCb.onReceiveValue(got.length > 0 ? toUris(got) : null);
                fileCb = null;
                clearPick();
                break;
            case PickCustody.CUSTODY:
                // Activity đã bị tạo lại, callback của trang mất -> giữ tạm tới lần khởi động trang sau.
                PushRegistrar.prefs(this).edit().putString(K_PICK_HELD, TextUtils.join("\n", got))
                        .putInt(K_PICK_TURNS, 1).apply();
                break;
            default:
                clearPick();
        }
    }

    /** Trang vừa khởi động: còn lượt chọn đang giữ tạm thì mở lại đúng <input> của nó. */
    private void offerHeldPick() {
        SharedPreferences sp = PushRegistrar.prefs(this);
        String held = sp.getString(K_PICK_HELD, "");
        if (held.isEmpty()) return;
        int turns = sp.getInt(K_PICK_TURNS, 0);
        int act = PickCustody.expired(sp.getLong(K_PICK_AT, 0), System.currentTimeMillis())
                ? PickCustody.CLEAR : PickCustody.action(fileCb != null, true, turns);
        if (act == PickCustody.DELIVER_LIVE) {
            fileCb.onReceiveValue(toUris(held.split("\n")));
            fileCb = null;
        }
        if (act != PickCustody.CUSTODY) { clearPick(); return; }
        sp.edit().putInt(K_PICK_TURNS, turns - 1).apply();
        web.evaluateJavascript("window.mhOpenInput&&mhOpenInput(" + JSONObject.quote(PickCustody.targetInput(sp.getString(K_PICK_MIME, ""))) + ")", null);
    }

    private void clearPick() {
        PushRegistrar.prefs(this).edit().remove(K_PICK_AT).remove(K_PICK_MIME).remove(K_PICK_HELD).remove(K_PICK_TURNS).apply();
    }

    private static Uri[] toUris(String[] a) {
        Uri[] out = new Uri[a.length];
        for (int k = 0; k < a.length; k++) out[k] = Uri.parse(a[k]);
        return out;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_PICK) { pickResult(res == RESULT_OK ? data : null); return; }
        Uri u = res == RESULT_OK && data != null ? data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
        if (u == null) return;
        SharedPreferences sp = PushRegistrar.prefs(this);
        if (req == REQ_TONE_MSG && MhMessagingService.applyMsgTone(this, u)) {
            sp.edit().putString(PushRegistrar.K_MSG_TONE, u.toString()).apply();
        } else if (req == REQ_TONE_RING) {
            sp.edit().putString(PushRegistrar.K_RINGTONE, u.toString()).apply();
            MhMessagingService.ensureChannels(this);
        }
    }

    // ===================== Chuông trong app =====================

    static synchronized void startRingtone(Context ctx) {
        stopRingtoneNow(ctx);
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            mp.setDataSource(ctx.getApplicationContext(), MhMessagingService.desiredRing(ctx));
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            ringPlayer = mp;
        } catch (Exception e) {
            Log.w("MHChat", "khong phat duoc chuong: " + e);
        }
    }

    /** Dừng chuông trong app nếu đang phát (push huỷ cuộc gọi, nút Từ chối, trang). */
    static synchronized void stopRingtoneNow(Context ctx) {
        MediaPlayer mp = ringPlayer;
        ringPlayer = null;
        if (mp == null) return;
        try { mp.stop(); } catch (Exception ignore) {}
        mp.release();
    }

    // ===================== Cầu nối JS =====================

    final class Bridge {
        private final Context ctx = getApplicationContext();

        @JavascriptInterface public void bootOk() { ui.post(MainActivity.this::bootOk); }

        /** Push mở app (JSON), hoặc "" — trả 1 lần rồi xoá. */
        @JavascriptInterface public String pendingPush() {
            SharedPreferences sp = PushRegistrar.prefs(ctx);
            String p = sp.getString(PushRegistrar.K_PENDING, "");
            sp.edit().remove(PushRegistrar.K_PENDING).apply();
            return p;
        }

        /** {"version":v,"ts":ms} nếu gói trang đang chạy vừa được nâng, hoặc "" — trả 1 lần. */
        @JavascriptInterface public String justUpdated() {
            long[] j = UiUpdater.justUpdated(base);
            // gói vừa nâng mà đã bị quay lui thì không phải gói trang đang chạy
            if (j == null || j[0] != pageUi) return "";
            UiUpdater.clearJustUpdated(base);
            return "{\"version\":" + j[0] + ",\"ts\":" + j[1] + "}";
        }

        @JavascriptInterface public void signIn(String authToken) {
            PushRegistrar.saveAuthToken(ctx, authToken);
            PushRegistrar.registerAsync(ctx);
        }

        @JavascriptInterface public void signOut() {
            PushRegistrar.unregisterAsync(ctx);
            PushRegistrar.clearAuth(ctx);
        }

        // --- cache tin nhắn (LocalDb): mỗi hàm trả chuỗi JSON của LocalDb ---
        @JavascriptInterface public String dbOpen(String username) {
            LocalDb d = new LocalDb(ctx, username, MainActivity.this::mediaDone);
            db = d;
            return d.openJson();
        }
        @JavascriptInterface public String dbPut(String rk, String arr) { LocalDb d = db; return d == null ? NO_DB : d.put(rk, arr); }
        @JavascriptInterface public String dbLatest(String rk, int limit) { LocalDb d = db; return d == null ? NO_DB : d.latest(rk, limit); }
        @JavascriptInterface public String dbBefore(String rk, long beforeId, int limit) { LocalDb d = db; return d == null ? NO_DB : d.before(rk, beforeId, limit); }
        @JavascriptInterface public String dbSearch(String rk, String q, int limit) { LocalDb d = db; return d == null ? NO_DB : d.search(rk, q, limit); }
        @JavascriptInterface public String dbDelete(String rk, long id) { LocalDb d = db; return d == null ? NO_DB : d.delete(rk, id); }
        @JavascriptInterface public String dbDropRoom(String rk) { LocalDb d = db; return d == null ? NO_DB : d.dropRoom(rk); }
        @JavascriptInterface public String dbSetPlain(String rk, long id, String raw, String search) { LocalDb d = db; return d == null ? NO_DB : d.setPlain(rk, id, raw, search); }
        @JavascriptInterface public String dbKvGet(String k) { LocalDb d = db; return d == null ? NO_DB : d.kvGet(k); }
        @JavascriptInterface public String dbKvSet(String k, String v) { LocalDb d = db; return d == null ? NO_DB : d.kvSet(k, v); }
        @JavascriptInterface public String dbRoomMark(String rk, int backfilled) { LocalDb d = db; return d == null ? NO_DB : d.roomMark(rk, backfilled); }
        @JavascriptInterface public String dbCounts() { LocalDb d = db; return d == null ? NO_DB : d.countsJson(); }
        @JavascriptInterface public void mediaEnsure(String items, String baseUrl, String token) { LocalDb d = db; if (d != null) d.mediaEnsure(items, baseUrl, token); }
        @JavascriptInterface public String mediaIndex() { LocalDb d = db; return d == null ? "[]" : d.mediaIndexJson(); }

        // --- chuông ---
        /** kind "ring" = chuông cuộc gọi, còn lại = âm báo tin nhắn. */
        @JavascriptInterface public void pickTone(String kind) {
            ui.post(() -> {
                boolean ring = "ring".equals(kind);
                Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ring ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ring ? MhMessagingService.desiredRing(ctx) : MhMessagingService.msgSoundUri(ctx));
                startActivityForResult(i, ring ? REQ_TONE_RING : REQ_TONE_MSG);
            });
        }
        @JavascriptInterface public void ringStart() { startRingtone(ctx); }
        @JavascriptInterface public void ringStop() { stopRingtoneNow(ctx); }

        // --- cài đặt ---
        @JavascriptInterface public void setSetting(String name, boolean on) {
            switch (name) {
                case "msg_notif": AppPrefs.set(ctx, AppPrefs.K_MSG_NOTIF, on); break;
                case "badge": AppPrefs.set(ctx, AppPrefs.K_BADGE, on); break;
                case "voice_tag":
                    AppPrefs.set(ctx, AppPrefs.K_VOICE_TAG, on);
                    MhMessagingService.applyMsgTone(ctx, MhMessagingService.msgSoundUri(ctx));
                    break;
                case "keepalive": PushRegistrar.setKeepAliveEnabled(ctx, on); break;
                default: break;
            }
        }
    }
}
