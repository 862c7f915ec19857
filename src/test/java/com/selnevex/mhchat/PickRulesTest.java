/*
 * Plain JUnit checks of the pure helpers for file picking: how PickResult merges chosen URIs and
 * how PickCustody chooses an action, applies expiry and maps a mime type to a page input.
 */
package com.selnevex.mhchat;

import static org.junit.Assert.*;

import org.junit.Test;

/** Quy tắc chọn tệp: gom Uri, giữ tạm, hết hạn, input đích. */
public class PickRulesTest {

    @Test public void collectPrefersDistinctClipUrisAndFallsBackToData() {
        // Null, empty and repeated clip URIs are dropped, keeping first-seen order; the data URI
        // is used only when no clip URI is left, and "" with null clips gives an empty array.
        assertArrayEquals(new String[]{"a", "b"}, PickResult.collect("d", new String[]{"a", null, "", "b", "a"}));
        assertArrayEquals(new String[]{"d"}, PickResult.collect("d", new String[]{null, ""}));
        assertArrayEquals(new String[0], PickResult.collect("", null));
    }

    @Test public void custodyNeedsAHeldPickAndATurnWhileALiveCallbackAlwaysWins() {
        // When the first argument is true the result is DELIVER_LIVE; otherwise custody needs the
        // second true and a third above 0, else CLEAR.
        assertEquals(PickCustody.DELIVER_LIVE, PickCustody.action(true, false, 0));
        assertEquals(PickCustody.CUSTODY, PickCustody.action(false, true, 1));
        assertEquals(PickCustody.CLEAR, PickCustody.action(false, true, 0));
        assertEquals(PickCustody.CLEAR, PickCustody.action(false, false, 3));
    }

    @Test public void expiryAndTargetInput() {
        long t = 1_000_000L;
        // Expiry is inclusive: exactly EXPIRY_MS later still counts, one ms more does not; a start
        // of 0 is expired, a later start is not.
        assertFalse(PickCustody.expired(t, t + PickCustody.EXPIRY_MS));
        assertTrue(PickCustody.expired(t, t + PickCustody.EXPIRY_MS + 1));
        assertTrue(PickCustody.expired(0, t));
        assertFalse(PickCustody.expired(t, t - 5));
        // image types map to #file-image, video types to #file-video, anything else including null
        // to #file-doc.
        assertEquals("#file-image", PickCustody.targetInput("image/png"));
        assertEquals("#file-video", PickCustody.targetInput("video/*"));
        assertEquals("#file-doc", PickCustody.targetInput("application/pdf"));
        assertEquals("#file-doc", PickCustody.targetInput(null));
    }
}
