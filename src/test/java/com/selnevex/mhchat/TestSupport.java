package com.selnevex.mhchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.StubServer;

/** Dùng chung cho các test: máy chủ stubs/, gói giao diện, push như FCM giao. */
final class TestSupport {
    private TestSupport() {}

    static final int PORT = Integer.getInteger("stub.port", 18471);
    static final String BASE = "http://127.0.0.1:" + PORT;

    /** Thư mục tệp của máy chủ stubs/ đang chạy. */
    static File stubDir;

    static StubServer startStub() throws Exception {
        stubDir = Files.createTempDirectory("stub").toFile();
        return new StubServer(PORT, stubDir);
    }

    /** RemoteMessage như FCM dựng từ data payload. */
    static RemoteMessage push(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(b);
    }

    /** Chờ tới khi điều kiện đúng (tối đa 10 s), chạy hàng đợi của main looper trong lúc chờ. */
    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("het thoi gian cho", c.getAsBoolean());
    }

    /** Gói giao diện phiên bản v: index.html, app.js, style.css, ui-version.json (+ pad byte ngẫu nhiên). */
    static File uiZip(File dir, int v, int pad) throws Exception {
        File z = new File(dir, "ui-" + v + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(z))) {
            out.setLevel(0);
            if (pad > 0) {
                byte[] b = new byte[pad];
                new java.util.Random(v).nextBytes(b);
                out.putNextEntry(entry("pad.bin"));
                out.write(b);
            }
            String[][] files = {{"index.html", "<html><body>v" + v + "<script src=app.js></script></body></html>"},
                    {"app.js", "MHAndroid.bootOk();"}, {"style.css", "body{}"}, {"ui-version.json", "{\"ui\": " + v + "}"}};
            for (String[] f : files) {
                out.putNextEntry(entry(f[0]));
                out.write(f[1].getBytes("UTF-8"));
            }
        }
        return z;
    }

    /** Mục zip với giờ cố định: cùng phiên bản và pad -> cùng byte, cùng SHA-256. */
    private static ZipEntry entry(String name) { ZipEntry e = new ZipEntry(name); e.setTime(1_600_000_000_000L); return e; }
}
