/*
 * Checks the UiUpdater rules that app start-up relies on: which downloaded UI archives are refused
 * or staged, when downloads are skipped, and how pending, active and previous packages move on
 * launch, boot success and rollback. One stub server, started once for the class, answers the
 * version request that checkAndStage makes. Each test works in fresh temporary folders. The
 * staging calls return 0 on refusal and otherwise return the staged version.
 */
package com.selnevex.mhchat;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.StubServer;

/** Các quy tắc của UiUpdater mà khởi động app dựa vào. */
public class UiUpdaterRulesTest {
    /**
     * Shared by every test; the checkAndStage test changes uiZip and minAppCode, and puts
     * minAppCode back to 0 only if its assertions pass.
     */
    private static StubServer stub;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass public static void up() throws Exception { stub = TestSupport.startStub(); }
    @AfterClass public static void down() { stub.stop(); }

    private static String sha(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, so a SHA-256 gives 64 characters; the
        // uppercase hashes passed later check that the comparison ignores case.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * A new folder per call lets zip(4) be built several times in one test without the archives
     * clashing.
     */
    private byte[] zip(int v) throws Exception { return Files.readAllBytes(TestSupport.uiZip(tmp.newFolder(), v, 0).toPath()); }

    /**
     * Arguments alternate entry name then body, so an odd count throws at nameBody[i + 1].
     */
    private static byte[] zipOf(String... nameBody) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bo)) {
            for (int i = 0; i < nameBody.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameBody[i]));
                out.write(nameBody[i + 1].getBytes("UTF-8"));
            }
        }
        return bo.toByteArray();
    }

    @Test public void badArchivesAreRefusedAndThreeFailuresOfOneShaStopDownloads() throws Exception {
        File base = tmp.newFolder();
        byte[] good = zip(7);
        // SHA không khớp: 3 lần cùng băm -> tạm dừng; băm mới đếm lại từ đầu
        for (int i = 0; i < 3; i++) assertEquals(0, UiUpdater.stageDownloaded(base, 7, "00ff", good, 1));
        // "00FF" is counted as the same hash as "00ff", while the correct hash at the next line
        // still has a zero failure count.
        assertTrue(UiUpdater.shouldSkipDownload(base, 7, "00FF", 1));
        assertFalse(UiUpdater.shouldSkipDownload(base, 7, sha(good), 1));

        // An entry named "../evil.txt" points outside the staging folder; the whole archive is
        // refused and the file is written neither in staging nor in base.
        byte[] slip = zipOf("../evil.txt", "x", "index.html", "", "app.js", "", "style.css", "", "ui-version.json", "{\"ui\":7}");
        assertEquals(0, UiUpdater.stageDownloaded(base, 7, sha(slip), slip, 1));
        assertFalse(new File(base, "staging/evil.txt").exists() || new File(base, "evil.txt").exists());
        // Lacks app.js, so it is refused even though its hash matches.
        byte[] noJs = zipOf("index.html", "", "style.css", "", "ui-version.json", "{\"ui\":7}");
        assertEquals(0, UiUpdater.stageDownloaded(base, 7, sha(noJs), noJs, 1));
        byte[] wrongVer = zip(6);
        assertEquals(0, UiUpdater.stageDownloaded(base, 7, sha(wrongVer), wrongVer, 1));

        // A successful stage resets the failure count kept by load.
        assertEquals(7, UiUpdater.stageDownloaded(base, 7, sha(good).toUpperCase(), good, 1));
        assertEquals(7, UiUpdater.pendingVersion(base));
        assertEquals(0, UiUpdater.load(base).failCount);
        // không mới hơn gói đang chờ / bản đóng gói
        assertEquals(0, UiUpdater.stageDownloaded(base, 7, sha(good), good, 1));
        assertEquals(0, UiUpdater.stageDownloaded(base, 8, sha(zip(8)), zip(8), 9));
    }

    @Test public void checkAndStageHonoursMinAppCodeAndTheServerSha() throws Exception {
        File base = tmp.newFolder();
        stub.uiZip = TestSupport.uiZip(tmp.newFolder(), 3, 0);
        stub.minAppCode = 5;
        // App code 4 is below the served minimum of 5, so nothing is staged; at 5 version 3 is
        // staged, and a repeat returns 0 because 3 is already pending.
        assertEquals(0, UiUpdater.checkAndStage(base, UiUpdater.VERSION_URL, 1, 4));
        assertEquals(3, UiUpdater.checkAndStage(base, UiUpdater.VERSION_URL, 1, 5));
        assertEquals(0, UiUpdater.checkAndStage(base, UiUpdater.VERSION_URL, 1, 5));
        stub.minAppCode = 0;
    }

    @Test public void launchBootAndWatchdogMoveActivePrevPendingAndBad() throws Exception {
        File base = tmp.newFolder();
        UiUpdater.stageDownloaded(base, 3, sha(zip(3)), zip(3), 1);
        UiUpdater.prepareOnLaunch(base, 1);
        assertEquals(3, UiUpdater.activeVersion(base));
        assertNotNull(UiUpdater.justUpdated(base));
        UiUpdater.onBootOk(base);
        assertTrue(UiUpdater.isConfirmed(base, 3));

        // gói chờ được nâng ngay khi khởi động tốt, rồi watchdog quay lui về gói trước
        UiUpdater.stageDownloaded(base, 4, sha(zip(4)), zip(4), 1);
        assertTrue(UiUpdater.onBootOk(base));
        assertEquals(4, UiUpdater.activeVersion(base));
        // The rollback returns to version 3; a second rollback has no previous package left and
        // returns false.
        assertTrue(UiUpdater.rollbackActive(base));
        assertEquals(3, UiUpdater.activeVersion(base));
        assertFalse(UiUpdater.rollbackActive(base));
        // After a rollback, that package's hash is skipped and staging it again is refused.
        assertTrue(UiUpdater.shouldSkipDownload(base, 4, sha(zip(4)), 1));
        assertEquals(0, UiUpdater.stageDownloaded(base, 4, sha(zip(4)), zip(4), 1));

        // bản đóng gói mới hơn thì gói tải về cũ bị nghỉ hưu
        UiUpdater.prepareOnLaunch(base, 5);
        // Bundled version 5 is newer than the downloaded 3, so no active folder remains and v3 is
        // deleted.
        assertNull(UiUpdater.activeDir(base));
        assertFalse(new File(base, "v3").exists());
    }
}
