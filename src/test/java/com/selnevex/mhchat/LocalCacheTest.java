/*
 * Exercises the page's message and media cache through MainActivity's bridge, as the page would
 * call it. One stub server serves the whole class; before each test a new activity opens the cache
 * for "ann@x" and must report an empty schema-1 store. The tests cover paging, search and counts
 * across rooms, a decrypted copy kept across a re-sync, delete and drop, then media download,
 * Range serving through the WebViewClient and which origin receives the media token.
 */
package com.selnevex.mhchat;

import static com.selnevex.mhchat.MainActivityTest.bridge;
import static com.selnevex.mhchat.MainActivityTest.web;
import static com.selnevex.mhchat.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubs.StubServer;

/** Cache tin nhắn + media của trang, qua cầu nối của MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LocalCacheTest {
    private static StubServer stub;
    private MainActivity a;
    private MainActivity.Bridge br;

    @BeforeClass public static void up() throws Exception { stub = TestSupport.startStub(); }
    @AfterClass public static void down() { stub.stop(); }
    @Before public void open() throws Exception {
        a = MainActivityTest.start(null).get();
        br = bridge(a);
        assertEquals("{\"ok\":true,\"schema\":1,\"msgs\":0}", br.dbOpen("ann@x"));
    }

    /**
     * Builds rows with ts = id * 10, body and search text "hello <from> <id>" and a raw JSON copy;
     * rows("ann", 3) gives body "hello ann 3" and ts 30.
     */
    private static String rows(String from, long... ids) throws Exception {
        JSONArray arr = new JSONArray();
        for (long id : ids) {
            String body = "hello " + from + " " + id;
            arr.put(new JSONObject().put("id", id).put("from", from).put("ts", id * 10).put("body", body).put("search", body)
                    .put("raw", new JSONObject().put("id", id).put("body", body).toString()));
        }
        return arr.toString();
    }

    /**
     * Joins the ids of a page's msgs in order, e.g. "3,4,5"; an empty page gives "".
     */
    private static String ids(String page) throws Exception {
        JSONArray m = new JSONObject(page).getJSONArray("msgs");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.length(); i++) sb.append(i > 0 ? "," : "").append(m.getJSONObject(i).getLong("id"));
        return sb.toString();
    }

    @Test public void rowsOfTwoRoomsComeBackByPageSearchAndCounts() throws Exception {
        assertEquals("{\"ok\":true,\"n\":5}", br.dbPut("r1", rows("ann", 1, 2, 3, 4, 5)));
        br.dbPut("r2", rows("bob", 1, 2));
        // The latest 3 of ids 1 to 5 come back oldest first; before(3) returns only ids below 3.
        assertEquals("3,4,5", ids(br.dbLatest("r1", 3)));
        assertEquals("1,2", ids(br.dbBefore("r1", 3, 10)));
        // An empty room key searches every room, and the upper-case query still matches the
        // lower-case stored text.
        JSONArray hits = new JSONObject(br.dbSearch("", "HELLO BOB", 10)).getJSONArray("hits");
        assertEquals(2, hits.length());
        assertEquals("r2", hits.getJSONObject(0).getString("room"));
        assertEquals(1, new JSONObject(br.dbSearch("r1", "ann 4", 10)).getJSONArray("hits").length());
        br.dbRoomMark("r1", 1);
        // Seven rows in all: 5 in r1, which roomMark flagged as backfilled, and 2 in r2, whose
        // newest id is 2.
        JSONObject c = new JSONObject(br.dbCounts());
        assertEquals(7, c.getInt("msgs"));
        assertEquals(5, c.getJSONObject("rooms").getJSONObject("r1").getInt("count"));
        assertEquals(1, c.getJSONObject("rooms").getJSONObject("r1").getInt("backfilled"));
        assertEquals(2, c.getJSONObject("rooms").getJSONObject("r2").getInt("newest"));
        br.dbKvSet("cursor", "abc");
        assertEquals("abc", new JSONObject(br.dbKvGet("cursor")).getString("v"));
        // mở cho người dùng khác thay DB đang mở
        assertEquals("{\"ok\":true,\"schema\":1,\"msgs\":0}", br.dbOpen("bob"));
    }

    @Test public void decryptedCopySurvivesAResyncAndDeleteDropRemove() throws Exception {
        // Row 9 is end-to-end with cipher x1 and row 10 is plain; setPlain then stores decrypted
        // raw and search text for 9, and the re-sync replaces 9's cipher with x2.
        br.dbPut("r1", "[{\"id\":9,\"e2e\":1,\"raw\":\"{\\\"id\\\":9,\\\"cipher\\\":\\\"x1\\\"}\"},{\"id\":10,\"raw\":\"{\\\"id\\\":10}\"}]");
        br.dbSetPlain("r1", 9, "{\"id\":9,\"body\":\"secret\"}", "secret");
        br.dbPut("r1", "[{\"id\":9,\"e2e\":1,\"raw\":\"{\\\"id\\\":9,\\\"cipher\\\":\\\"x2\\\"}\"}]");
        JSONObject m = new JSONObject(br.dbLatest("r1", 1)).getJSONArray("msgs").getJSONObject(0);
        assertEquals(10, m.getInt("id"));
        // Row 9 comes back merged: the plain body survives the re-sync beside the new cipher, is
        // flagged _e2eDone, and stays searchable.
        m = new JSONObject(br.dbBefore("r1", 10, 1)).getJSONArray("msgs").getJSONObject(0);
        assertEquals("secret", m.getString("body"));
        assertEquals("x2", m.getString("cipher"));
        assertTrue(m.getBoolean("_e2eDone"));
        assertEquals(1, new JSONObject(br.dbSearch("r1", "secret", 5)).getJSONArray("hits").length());

        br.dbDelete("r1", 10);
        assertEquals("9", ids(br.dbLatest("r1", 5)));
        br.dbDropRoom("r1");
        assertEquals("", ids(br.dbLatest("r1", 5)));
        assertEquals(0, new JSONObject(br.dbCounts()).getInt("msgs"));
    }

    /**
     * Calls the activity's WebViewClient directly with a minimal GET for MEDIA_PREFIX + name,
     * adding a Range header only when one is given.
     */
    private WebResourceResponse fetch(String name, String range) {
        return shadowOf(web(a)).getWebViewClient().shouldInterceptRequest(web(a), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(MainActivity.MEDIA_PREFIX + name); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return range == null ? Map.of() : Map.of("Range", range); }
        });
    }

    @Test public void mediaIsDownloadedOnceTheTokenIsSentAndServedWithRange() throws Exception {
        // Each byte holds its index cut to 8 bits, so the first byte served from offset 900 must
        // equal (byte) 900.
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Files.write(new File(TestSupport.stubDir, "pic.jpg").toPath(), data);
        stub.mediaToken = "tk";
        br.mediaEnsure("[{\"url\":\"/media/pic.jpg\",\"room\":\"r1\",\"mid\":1}]", TestSupport.BASE, "tk");
        await(() -> br.mediaIndex().contains("pic.jpg"));
        // The page is told of the download with the JSON-quoted source URL, in which quote escapes
        // each slash as \/.
        await(() -> String.valueOf(shadowOf(web(a)).getLastEvaluatedJavascript()).contains("mhMediaDone(\"\\/media\\/pic.jpg\")"));
        String name = new JSONArray(br.mediaIndex()).getJSONObject(0).getString("name");

        // For 1000 bytes from offset 900: status 206, Content-Range 900 to len - 1 = 999 of 1000,
        // and 1000 - 900 = 100 bytes.
        WebResourceResponse r = fetch(name, "bytes=900-");
        assertEquals(206, r.getStatusCode());
        assertEquals("bytes 900-999/1000", r.getResponseHeaders().get("Content-Range"));
        byte[] tail = r.getData().readAllBytes();
        assertEquals(100, tail.length);
        assertEquals((byte) 900, tail[0]);
        assertEquals(200, fetch(name, null).getStatusCode());
        assertEquals(404, fetch("nothing.jpg", null).getStatusCode());
        // Neither an unknown name nor a "../" name pointing at the user's database file is served.
        assertEquals(404, fetch("../mhdata_ann_x.db", null).getStatusCode());
    }

    @Test public void tokenGoesOnlyToTheSameOrigin() throws Exception {
        Files.write(new File(TestSupport.stubDir, "a.png").toPath(), new byte[]{1, 2, 3});
        stub.mediaToken = "tk";
        // localhost khác 127.0.0.1: không gửi token -> 401; hàng đợi tải lần lượt nên b.png xong sau a.png
        br.mediaEnsure("[{\"url\":\"http://localhost:" + TestSupport.PORT + "/media/a.png\"},{\"url\":\"/media/a.png?b\"}]",
                TestSupport.BASE, "tk");
        await(() -> br.mediaIndex().contains("a.png?b"));
        // Only the same-origin item was fetched: the index holds one file and the other is counted
        // as pending.
        assertEquals(1, new JSONArray(br.mediaIndex()).length());
        assertEquals(1, new JSONObject(br.dbCounts()).getInt("media_pending"));
    }
}
