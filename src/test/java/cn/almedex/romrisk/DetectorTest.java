/*
 * Runs every Detector check once and checks that its outputs agree: risk holds exactly badKeys(),
 * the fingerprint is 64 lowercase hex digits, and env repeats it under "fp".
 */
package cn.almedex.romrisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetectorTest {

    @Test public void runAllFillsRiskEnvAndFingerprint() {
        Detector det = new Detector(RuntimeEnvironment.getApplication());
        det.runAll();
        assertFalse(det.risk.isEmpty());
        assertEquals(det.badKeys(), det.risk.keySet());
        assertTrue(det.fingerprint, det.fingerprint.matches("[0-9a-f]{64}"));
        assertEquals(det.fingerprint, det.env.get("fp"));
    }
}
