/*
 * Keeps a per-user chat cache in one SQLite database plus a folder of downloaded media files, and
 * reports nearly every result as a JSON string. The database methods share one open handle and
 * lock on the instance, so calls from different threads run one at a time. mediaEnsure records
 * media rows and hands downloads to a single background thread. download streams each file into a
 * ".part" file, renames it into the media folder, marks the row ready and notifies the listener.
 * The dlActive set, guarded by the same lock, stops one URL from being queued twice while its
 * download is pending or running.
 */
package com.selnevex.mhchat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** LocalDb.java
 *  Tang luu tru local: SQLite (messages/media/rooms/meta) + thu muc file media.
 *  Media tai ve bang pool rieng. Cac ham tra ve chuoi JSON. */
public class LocalDb {
  /**
   * Called with the media URL once its file is on disk. That happens on the caller's thread when
   * mediaEnsure finds a non-empty file already present, or on the download thread when a download
   * finishes.
   */
  public interface MediaDoneListener { void onMediaDone(String mediaUrl); }

  private final SQLiteDatabase db;
  private final File mediaDir;
  /**
   * A single worker thread, so downloads run one at a time in the order they were queued, and one
   * slow file delays all those behind it.
   */
  private final ExecutorService dlExec = Executors.newSingleThreadExecutor();
  /**
   * URLs whose download is queued or running. This set is only read or changed while holding the
   * instance lock, in mediaEnsure and in download's finally block.
   */
  private final Set<String> dlActive = new HashSet<>();
  private final MediaDoneListener listener;

  public LocalDb(Context ctx, String username, MediaDoneListener l) {
    // Characters outside letters, digits and underscore become "_" so the name is usable in the
    // database file name. A name changed so gets the hex hash of the original, so "a.b" and "a_b"
    // keep separate files: "a_b" gives "mhdata_a_b.db", "a.b" gives "mhdata_a_b_17215.db", and a
    // null user gives "mhdata_u_.db".
    String u = username == null ? "u_" : username.replaceAll("[^A-Za-z0-9_]", "_");
    if (username != null && !u.equals(username)) u += "_" + Integer.toHexString(username.hashCode());
    File dataDir = new File(ctx.getFilesDir(), "mhdata");
    mediaDir = new File(dataDir, "media");
    // mkdirs also creates the parent mhdata folder when needed.
    if (!mediaDir.exists()) mediaDir.mkdirs();
    // getWritableDatabase opens the file, or creates it and runs Helper.onCreate on first use. A
    // bare name like this places the database in the app's standard database folder, not under
    // mhdata.
    db = new Helper(ctx, "mhdata_" + u + ".db").getWritableDatabase();
    listener = l;
  }
  public File mediaDir() { return mediaDir; }

  private static class Helper extends SQLiteOpenHelper {
    /**
     * Schema version 1. Because onUpgrade is empty, raising this number would leave existing
     * tables exactly as they are.
     */
    Helper(Context c, String name) { super(c, name, null, 1); }
    @Override public void onCreate(SQLiteDatabase d) {
      // Rows are keyed by (room_key, msg_id), so the same id in two rooms gives two rows, and
      // writing the same pair again replaces the row. raw holds the full message JSON that page()
      // returns verbatim.
      d.execSQL("CREATE TABLE messages(room_key TEXT NOT NULL,msg_id INTEGER NOT NULL,from_user TEXT,kind TEXT,"
        +"ts INTEGER NOT NULL DEFAULT 0,body TEXT,search_text TEXT,e2e INTEGER NOT NULL DEFAULT 0,"
        +"plain INTEGER NOT NULL DEFAULT 0,media_url TEXT,thumb_url TEXT,raw TEXT NOT NULL,"
        +"ack_state TEXT,sync_state TEXT NOT NULL DEFAULT 'server',updated_at INTEGER NOT NULL DEFAULT 0,"
        +"PRIMARY KEY(room_key, msg_id))");
      d.execSQL("CREATE INDEX idx_msg_room_ts ON messages(room_key, ts)");
      // Keyed by URL, so each URL has one row and one file however many messages point to it.
      // state moves from queued to ready or failed.
      d.execSQL("CREATE TABLE media(media_url TEXT PRIMARY KEY,room_key TEXT, msg_id INTEGER, kind TEXT,"
        +"local_name TEXT NOT NULL,size INTEGER NOT NULL DEFAULT 0,sha256 TEXT,"
        +"state TEXT NOT NULL DEFAULT 'queued',e2e INTEGER NOT NULL DEFAULT 0,updated_at INTEGER NOT NULL DEFAULT 0)");
      // Holds a backfilled flag and last sync time per room, written by roomMark and read by
      // countsJson.
      d.execSQL("CREATE TABLE rooms(room_key TEXT PRIMARY KEY,backfilled INTEGER NOT NULL DEFAULT 0,"
        +"last_sync_at INTEGER NOT NULL DEFAULT 0)");
      d.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT)");
    }
    @Override public void onUpgrade(SQLiteDatabase d, int o, int n) {}
  }
  /**
   * Gives null for a missing key or a JSON null, so these are stored as SQL NULL rather than the
   * text "null". Any other value is stored in its string form, for example 5 becomes "5".
   */
  private static String nz(JSONObject m, String k) { Object o = m.opt(k); return (o == null || o == JSONObject.NULL) ? null : String.valueOf(o); }

  public synchronized String openJson() {
    // Counts are reparsed from countsJson. If that call fails it returns {"ok":false}, and optInt
    // then yields 0, so the result is ok:true with msgs 0.
    try { JSONObject c = new JSONObject(countsJson()); JSONObject r = new JSONObject();
          r.put("ok", true); r.put("schema", 1); r.put("msgs", c.optInt("msgs")); return r.toString(); }
    catch (Exception e) { return "{\"ok\":false}"; }
  }

  /**
   * Rows without "id" or "raw" are skipped. n counts only the rows written. A parse or database
   * error rolls the transaction back, so nothing from that call is stored, and returns ok:false.
   */
  public synchronized String put(String rk, String arrJson) {
    // One timestamp is shared by every row of a call, so all of them get the same updated_at.
    int n = 0; long now = System.currentTimeMillis();
    try { JSONArray arr = new JSONArray(arrJson == null ? "[]" : arrJson);
          db.beginTransaction();
          try { for (int i = 0; i < arr.length(); i++) {
                  JSONObject m = arr.optJSONObject(i); if (m == null || !m.has("id")) continue;
                  // optLong turns a non-numeric id into 0.
                  long id = m.optLong("id"); int plain = m.optInt("plain", 0);
                  String body = nz(m, "body"), search = nz(m, "search"), raw = nz(m, "raw");
                  if (raw == null) continue;
                  // Giu ban da giai ma (plain=1) neu server gui lai ban ma hoa
                  if (plain == 0) {
                    Cursor c = db.query("messages", new String[]{"plain", "body", "search_text", "raw"},
                      "room_key=? AND msg_id=?", new String[]{ rk, String.valueOf(id) }, null, null, null);
                    // Applies only when the stored row is already decrypted (plain=1) and the
                    // incoming copy is not. The stored body and search text win, and the new raw
                    // keeps its other fields but takes body, _e2eMeta and style (if it has none)
                    // from the stored raw, plus _e2eDone=true.
                    try { if (c.moveToFirst() && c.getInt(0) == 1) {
                            try { JSONObject p = new JSONObject(c.getString(3)); JSONObject nr = new JSONObject(raw);
                                  nr.put("body", p.opt("body")); if (p.has("_e2eMeta")) nr.put("_e2eMeta", p.opt("_e2eMeta"));
                                  nr.put("_e2eDone", true); if (!nr.has("style") && p.has("style")) nr.put("style", p.opt("style"));
                                  raw = nr.toString(); } catch (Exception e) {}
                            body = c.getString(1); search = c.getString(2); plain = 1;
                    } } finally { c.close(); }
                  }
                  ContentValues cv = new ContentValues();
                  cv.put("room_key", rk); cv.put("msg_id", id); cv.put("from_user", nz(m, "from"));
                  cv.put("kind", nz(m, "kind")); cv.put("ts", m.optLong("ts", 0)); cv.put("body", body);
                  cv.put("search_text", search); cv.put("e2e", m.optInt("e2e", 0)); cv.put("plain", plain);
                  cv.put("media_url", nz(m, "media_url")); cv.put("thumb_url", nz(m, "thumb_url"));
                  // sync_state is always reset to "server". ack_state is not set here, and
                  // CONFLICT_REPLACE deletes and reinserts the row, so any stored ack_state
                  // becomes NULL.
                  cv.put("raw", raw); cv.put("sync_state", "server"); cv.put("updated_at", now);
                  db.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE); n++; }
                db.setTransactionSuccessful(); }
          finally { db.endTransaction(); }
    } catch (Exception e) { return "{\"ok\":false}"; }
    return "{\"ok\":true,\"n\":" + n + "}";
  }
  /**
   * Takes the newest `limit` matching rows by msg_id, then reverses them so the array runs oldest
   * to newest. For example, with ids 1 to 10, before(rk, 8, 3) reads 7, 6, 5 and returns [5,6,7].
   * A limit below 1 becomes 1. A query error still yields ok:true with whatever was read.
   */
  private String page(String rk, String where, String[] args, int limit) {
    StringBuilder sb = new StringBuilder("{\"ok\":true,\"msgs\":[");
    Cursor c = null;
    try { c = db.query("messages", new String[]{"raw"}, "room_key=? AND " + where, args, null, null, "msg_id DESC", String.valueOf(Math.max(1, limit)));
          java.util.ArrayList<String> rev = new java.util.ArrayList<>();
          while (c.moveToNext()) rev.add(c.getString(0));
          // Each raw string is copied as is, so the output is valid JSON only if every stored raw
          // is.
          for (int i = rev.size() - 1; i >= 0; i--) { if (i < rev.size() - 1) sb.append(','); sb.append(rev.get(i)); }
    } catch (Exception e) {} finally { if (c != null) c.close(); } sb.append("]}"); return sb.toString();
  }
  /**
   * "1=1" keeps the fixed "room_key=? AND" prefix valid when no extra condition is needed.
   */
  public synchronized String latest(String rk, int limit) { return page(rk, "1=1", new String[]{ rk }, limit); }
  /**
   * Paging backwards works by passing the smallest id from the previous page as beforeId.
   */
  public synchronized String before(String rk, long beforeId, int limit) { return page(rk, "msg_id<?", new String[]{ rk, String.valueOf(beforeId) }, limit); }
  // Tim kiem on-device: rk rong -> quet tat ca phong; nguoc lai chi room_key. Tra {ok,hits:[{room,id,from,ts,body,kind}]}
  public synchronized String search(String rk, String q, int limit) {
    JSONObject out = new JSONObject();
    try {
      out.put("ok", true);
      JSONArray hits = new JSONArray();
      // The query is trimmed and lowercased, and stored text is lowercased the same way, so
      // matching ignores case. A blank query returns an empty hit list.
      String needle = (q == null) ? "" : q.trim().toLowerCase();
      if (needle.isEmpty()) { out.put("hits", hits); return out.toString(); }
      String where; String[] args;
      if (rk == null || rk.isEmpty()) { where = "search_text IS NOT NULL"; args = new String[0]; }
      else { where = "search_text IS NOT NULL" + " AND room_key=?"; args = new String[]{ rk }; }
      // Scans at most the 20000 newest rows by ts, so older matches beyond that cut are never
      // found. Matching is a plain substring test in Java rather than SQL LIKE, so "%" and "_"
      // have no special meaning.
      Cursor c = db.query("messages", new String[]{"room_key","msg_id","from_user","ts","search_text","kind"}, where, args, null, null, "ts DESC, msg_id DESC", "20000");
      // The scan stops once hits reach max(1, limit), so a limit of 0 still returns up to one hit.
      try { while (c.moveToNext() && hits.length() < Math.max(1, limit)) {
               String s = c.getString(4);
               if (s != null && s.toLowerCase().contains(needle)) {
                 JSONObject h = new JSONObject();
                 h.put("room", c.getString(0)); h.put("id", c.getLong(1)); h.put("from", c.getString(2));
                 // The "body" field carries search_text, not the body column.
                 h.put("ts", c.getLong(3)); h.put("body", s); h.put("kind", c.getString(5));
                 hits.put(h);
               } } }
      finally { c.close(); }
      out.put("hits", hits);
    } catch (Exception e) { return "{\"ok\":false}"; }
    return out.toString();
  }
  public synchronized String delete(String rk, long id) {
    // ok:true is returned even when no row matched or the delete threw.
    try { db.delete("messages", "room_key=? AND msg_id=?", new String[]{ rk, String.valueOf(id) }); } catch (Exception e) {}
    return "{\"ok\":true}";
  }
  // Xoa toan bo cache mot phong (messages + rooms).
  public synchronized String dropRoom(String rk) {
    // Media rows and files for the room are left in place.
    try { db.delete("messages", "room_key=?", new String[]{ rk });
          db.delete("rooms", "room_key=?", new String[]{ rk }); } catch (Exception e) {}
    return "{\"ok\":true}";
  }
  public synchronized String setPlain(String rk, long id, String raw, String search) {
    // Only updates an existing row. plain=1 makes later put calls keep this decrypted version over
    // re-sent encrypted copies.
    try { ContentValues cv = new ContentValues(); cv.put("raw", raw); cv.put("search_text", search); cv.put("plain", 1);
          // Takes body from raw's "body" field, or "" when absent. If raw is not JSON, body keeps
          // its old value while raw and search_text are still replaced.
          try { cv.put("body", new JSONObject(raw).optString("body", "")); } catch (Exception e) {}
          cv.put("updated_at", System.currentTimeMillis());
          db.update("messages", cv, "room_key=? AND msg_id=?", new String[]{ rk, String.valueOf(id) }); } catch (Exception e) {}
    return "{\"ok\":true}";
  }
  public synchronized String kvGet(String k) {
    JSONObject o = new JSONObject();
    try { Cursor c = db.rawQuery("SELECT v FROM meta WHERE k=?", new String[]{ k });
          // A missing key and a stored NULL both come back as v:null.
          try { if (c.moveToNext() && !c.isNull(0)) o.put("v", c.getString(0)); else o.put("v", JSONObject.NULL); } finally { c.close(); }
          o.put("ok", true); } catch (Exception e) { try { o.put("ok", false); } catch (Exception e2) {} }
    return o.toString();
  }
  public synchronized String kvSet(String k, String v) {
    try { ContentValues cv = new ContentValues(); cv.put("k", k); cv.put("v", v);
          db.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE); } catch (Exception e) { return "{\"ok\":false}"; }
    return "{\"ok\":true}";
  }
  public synchronized String roomMark(String rk, int backfilled) {
    try { ContentValues cv = new ContentValues(); cv.put("room_key", rk); cv.put("backfilled", backfilled);
          cv.put("last_sync_at", System.currentTimeMillis());
          // REPLACE rewrites the whole row, and last_sync_at is set to now on every call.
          db.insertWithOnConflict("rooms", null, cv, SQLiteDatabase.CONFLICT_REPLACE); } catch (Exception e) {}
    return "{\"ok\":true}";
  }
  public synchronized String countsJson() {
    JSONObject o = new JSONObject();
    try {
      o.put("ok", true);
      JSONObject rooms = new JSONObject(); long total = 0;
      // The correlated subquery reports backfilled 0 for rooms with no rooms row. Rooms that
      // appear only in the rooms table, with no messages, are not listed.
      Cursor c = db.rawQuery("SELECT m.room_key, COUNT(*), MIN(m.msg_id), MAX(m.msg_id), "
        + "COALESCE((SELECT backfilled FROM rooms r WHERE r.room_key=m.room_key),0) FROM messages m GROUP BY m.room_key", null);
      try { while (c.moveToNext()) { JSONObject r = new JSONObject();
              r.put("count", c.getLong(1)); r.put("oldest", c.getLong(2)); r.put("newest", c.getLong(3));
              r.put("backfilled", c.getInt(4)); rooms.put(c.getString(0), r); total += c.getLong(1); } }
      finally { c.close(); }
      o.put("rooms", rooms); o.put("msgs", total);
      long mready = 0, mpend = 0, msize = 0;
      Cursor m = db.query("media", new String[]{ "state", "size" }, null, null, null, null, null);
      // Any state other than "ready", such as queued or failed, counts as pending. Sizes are
      // summed only for ready files.
      try { while (m.moveToNext()) { if ("ready".equals(m.getString(0))) { mready++; msize += m.getLong(1); } else mpend++; } }
      finally { m.close(); }
      o.put("media_ready", mready); o.put("media_pending", mpend);
      // bytes is the sum of ready media sizes plus the length of the main database file only.
      File dbf = new File(db.getPath()); o.put("bytes", msize + (dbf.exists() ? dbf.length() : 0));
    } catch (Exception e) { return "{\"ok\":false}"; }
    return o.toString();
  }

  // ===== Media (download 1 lan, luu file) =====
  static String mediaNameFor(String url) {
    try { MessageDigest md = MessageDigest.getInstance("SHA-256"); byte[] h = md.digest(url.getBytes("UTF-8"));
          StringBuilder sb = new StringBuilder(); for (byte b : h) sb.append(String.format("%02x", b));
          java.util.regex.Matcher mx = java.util.regex.Pattern.compile("\\.([A-Za-z0-9]{1,5})($|\\?)").matcher(url);
          String ext = mx.find() ? mx.group(1).toLowerCase() : "bin"; return sb.toString() + "." + ext;
    } catch (Exception e) { return Math.abs(url.hashCode()) + ".bin"; }
  }
  public synchronized String mediaIndexJson() {
    JSONArray arr = new JSONArray();
    Cursor c = null;
    // Lists only ready rows. Any error gives "[]" or a partial list.
    try { c = db.query("media", new String[]{ "media_url", "local_name" }, "state='ready'", null, null, null, null);
          while (c.moveToNext()) { JSONObject o = new JSONObject(); o.put("url", c.getString(0)); o.put("name", c.getString(1)); arr.put(o); }
    } catch (Exception e) {} finally { if (c != null) c.close(); }
    return arr.toString();
  }
  // Enqueue file media vao hang doi tai (pool rieng). itemsJson: [{url,room,mid,kind,e2e}]
  public void mediaEnsure(String itemsJson, String baseUrl, String token) {
    JSONArray arr;
    try { arr = new JSONArray(itemsJson == null ? "[]" : itemsJson); } catch (Exception e) { return; }
    for (int i = 0; i < arr.length(); i++) {
      JSONObject it = arr.optJSONObject(i); if (it == null) continue;
      String url = it.optString("url", ""); if (url.isEmpty()) continue;
      String ln = mediaNameFor(url);
      File dst = new File(mediaDir, ln);
      boolean start = false; String state;
      synchronized (this) {
        Cursor c = db.query("media", new String[]{ "state" }, "media_url=?", new String[]{ url }, null, null, null);
        try { state = c.moveToFirst() ? c.getString(0) : null; } finally { c.close(); }
        // A non-empty file on disk wins over the row state. The row is written as ready with the
        // file's size if it was not already, the listener fires, and no download starts.
        if (dst.isFile() && dst.length() > 0) {
          if (!"ready".equals(state)) {
            ContentValues cv = new ContentValues(); cv.put("media_url", url); cv.put("room_key", it.optString("room", ""));
            cv.put("msg_id", it.optLong("mid", 0)); cv.put("kind", it.optString("kind", "")); cv.put("local_name", ln);
            cv.put("size", dst.length()); cv.put("state", "ready"); cv.put("e2e", it.optInt("e2e", 0)); cv.put("updated_at", System.currentTimeMillis());
            db.insertWithOnConflict("media", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
          }
          if (listener != null) listener.onMediaDone(url);
          continue;
        }
        // A ready row whose file is missing or empty is skipped and not downloaded again.
        if ("ready".equals(state)) continue;
        // Only unseen URLs get a new queued row. Queued or failed rows keep their state, yet a
        // download still starts below if none is active, which is how failed files are retried.
        if (state == null) {
          ContentValues cv = new ContentValues(); cv.put("media_url", url); cv.put("room_key", it.optString("room", ""));
          cv.put("msg_id", it.optLong("mid", 0)); cv.put("kind", it.optString("kind", "")); cv.put("local_name", ln);
          cv.put("state", "queued"); cv.put("e2e", it.optInt("e2e", 0)); cv.put("updated_at", System.currentTimeMillis());
          db.insertWithOnConflict("media", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (!dlActive.contains(url)) { dlActive.add(url); start = true; }
      }
      if (start) {
        // Null baseUrl and token become "" so download can test isEmpty and concatenate without
        // null checks.
        final String bu = baseUrl == null ? "" : baseUrl, tk = token == null ? "" : token;
        dlExec.execute(() -> download(url, ln, dst, bu, tk)); }
    }
  }
  private void download(String url, String ln, File dst, String baseUrl, String token) {
    // Bytes go to a ".part" file beside the target and reach the final name only through the
    // rename after a full read.
    File part = new File(mediaDir, ln + ".part");
    HttpURLConnection c = null;
    try {
      String full = url.startsWith("/") ? baseUrl + url : url;
      java.net.URL target = new java.net.URL(full);
      c = (HttpURLConnection) target.openConnection();
      c.setConnectTimeout(15000); c.setReadTimeout(60000);
      // The token is sent only when the target's scheme, host and port match baseUrl.
      if (!token.isEmpty() && sameOrigin(target, baseUrl)) c.setRequestProperty("Authorization", "Bearer " + token);
      int code = c.getResponseCode(); if (code != 200) throw new Exception("http " + code);
      // The limit is 120 MiB, or 125829120 bytes. The declared length is checked first (-1 when
      // unknown passes), and the running total is checked while streaming because the header can
      // be absent.
      long len = c.getContentLengthLong(); if (len > 120L * 1024 * 1024) throw new Exception("too big");
      MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0;
      try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
        byte[] buf = new byte[65536]; int r;
        while ((r = in.read(buf)) > 0) { out.write(buf, 0, r); digest.update(buf, 0, r); total += r; if (total > 120L * 1024 * 1024) throw new Exception("too big"); }
      }
      if (!part.renameTo(dst)) throw new Exception("rename");
      StringBuilder sb = new StringBuilder(); for (byte b : digest.digest()) sb.append(String.format("%02x", b));
      synchronized (this) {
        // size is the byte count actually read, and sha256 is the digest of those bytes.
        ContentValues cv = new ContentValues(); cv.put("state", "ready"); cv.put("size", total); cv.put("sha256", sb.toString()); cv.put("updated_at", System.currentTimeMillis());
        db.update("media", cv, "media_url=?", new String[]{ url });
      }
      if (listener != null) listener.onMediaDone(url);
    } catch (Exception e) {
      // On any failure the partial file is deleted and the row marked failed, so a later
      // mediaEnsure call can retry.
      try { part.delete(); } catch (Exception ignored) {}
      synchronized (this) { ContentValues cv = new ContentValues(); cv.put("state", "failed"); cv.put("updated_at", System.currentTimeMillis());
        try { db.update("media", cv, "media_url=?", new String[]{ url }); } catch (Exception ig) {} }
    } finally { if (c != null) c.disconnect(); synchronized (this) { dlActive.remove(url); } }
  }
  private static boolean sameOrigin(java.net.URL a, String base) {
    try { java.net.URL b = new java.net.URL(base);
          int pa = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
          int pb = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
          return a.getProtocol().equalsIgnoreCase(b.getProtocol()) && a.getHost().equalsIgnoreCase(b.getHost()) && pa == pb;
    } catch (Exception e) { return false; }
  }
  // Tra file media local theo ten (khong cho phep duong dan): null neu chua co
  public File mediaFile(String name) {
    if (name == null) return null; String n = new File(name).getName();
    // Any name holding a path part is rejected, because getName strips directories. For example,
    // "../x.db" becomes "x.db", which does not equal the input, so the result is null.
    if (n.isEmpty() || !n.equals(name)) return null; File f = new File(mediaDir, n);
    // Also null when the name is absent or refers to a directory.
    return f.isFile() ? f : null;
  }

  // Mo stream file media local, bo qua skip byte dau
  public InputStream mediaStream(File f, long skip) throws Exception {
    FileInputStream in = new FileInputStream(f);
    // Skips in a loop because skip may move fewer bytes than asked, and stops when it returns 0 or
    // less. The stream is returned open, and the caller must close it.
    if (skip > 0) { long left = skip; while (left > 0) { long s = in.skip(left); if (s <= 0) break; left -= s; } }
    return in;
  }
}
