package cn.almedex.romrisk;

import static cn.almedex.romrisk.Screen.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void asksForPhoneStateThenDetectsEvenWhenDenied() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(100, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, req.requestedPermissions);
        assertEquals("准备检测…", text(a, "statusView"));

        a.onRequestPermissionsResult(100, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Screen.waitForReport(a);
        String[] lines = text(a, "detailView").split("\n");
        Detector det = new Detector(a.getApplicationContext());
        det.runAll();
        assertEquals(det.items.size(), lines.length);
        for (int i = 0; i < lines.length; i++) {
            Detector.Item it = det.items.get(i);
            assertTrue(lines[i], lines[i].startsWith((it.bad ? "✗ " : "✓ ") + it.name));
        }
    }

    @Test public void detectsAtOnceWhenPermissionIsHeld() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals("检测中…", text(a, "statusView"));
        Screen.waitForReport(a);
    }

    @Test public void prefillsTheFormOnlyWithAUsername() {
        Intent full = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("prefill_user", "alice").putExtra("prefill_mail", "a@x.cn")
                .putExtra("prefill_pass", "secret123");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, full).setup().get();
        assertEquals("alice", text(a, "etUser"));
        assertEquals("a@x.cn", text(a, "etMail"));
        assertEquals("secret123", text(a, "etPass"));

        Intent noUser = new Intent(full);
        noUser.removeExtra("prefill_user");
        MainActivity b = Robolectric.buildActivity(MainActivity.class, noUser).setup().get();
        assertEquals("", text(b, "etUser") + text(b, "etMail") + text(b, "etPass"));
    }
}
