/*
 * Drives MainActivity end to end in Robolectric against the shared local risk API and the software
 * keystore. It covers the phone-state permission request, the detection report and the server's
 * verdict, form prefill, touch data in the report, re-detection, and in-app and web registration.
 * Each test builds the activity, then lets the activity's worker threads finish by idling the main
 * looper through Screen, and reads views by field name. The server lives for the whole run, so its
 * reports and accounts pile up across tests. Tests therefore use fresh usernames and compare
 * against counts taken just before acting.
 */
package cn.almedex.romrisk;

import static cn.almedex.romrisk.Screen.text;
import static cn.almedex.romrisk.Screen.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import keystore.AndroidKeyStoreProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import site.RiskApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One server for every test of the run; reports taken from it may come from earlier tests.
     */
    private RiskApiServer site;

    /**
     * shared() sets the romrisk.base property before any activity is built. The keystore is
     * reinstalled each time because AttestationTest removes it.
     */
    @Before public void startSiteAndKeystore() throws Exception {
        site = RiskApiServer.shared();
        AndroidKeyStoreProvider.install();
    }

    /** Starts the app with the permission held and waits for its first report. */
    private static MainActivity launch() {
        // Granting the permission first means the activity asks for nothing, which
        // detectsAtOnceWhenPermissionIsHeld checks, and detection starts at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.waitForReport(a);
        return a;
    }

    /**
     * The re-detect button has no field read here. It is found as the first child of btnWebReg's
     * parent, so moving it in the layout breaks these tests.
     */
    private static Button reDetect(MainActivity a) {
        return (Button) ((ViewGroup) Screen.<Button>view(a, "btnWebReg").getParent()).getChildAt(0);
    }

    private static boolean enabled(MainActivity a, String button) {
        return Screen.<Button>view(a, button).isEnabled();
    }

    @Test public void asksForPhoneStateThenDetectsEvenWhenDenied() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // The request code must stay 100, because tests hand it back to onRequestPermissionsResult
        // to finish the request.
        assertEquals(100, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, req.requestedPermissions);
        // Nothing is detected before the permission answer; the status still shows its waiting
        // text.
        assertEquals("准备检测…", text(a, "statusView"));

        // A denial must still lead to a full report, not to a stalled screen.
        a.onRequestPermissionsResult(100, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Screen.waitForReport(a);
        assertListsEveryCheck(a);
    }

    /** The detail list holds one line per check, in Detector's order, marked as flagged or not. */
    private static void assertListsEveryCheck(MainActivity a) {
        // Runs a second Detector in the same environment and expects the same items in the same
        // order. This relies on each check giving the same result twice.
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
        MainActivity a = launch();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertListsEveryCheck(a);
    }

    /**
     * When prefill_user is absent, none of the three fields is filled, even though mail and
     * password extras are present.
     */
    @Test public void prefillsTheFormOnlyWithAUsername() {
        Intent full = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("prefill_user", "alice").putExtra("prefill_mail", "a@x.cn")
                .putExtra("prefill_pass", "secret123");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, full).setup().get();
        assertEquals("alice", text(a, "etUser"));
        assertEquals("a@x.cn", text(a, "etMail"));
        assertEquals("secret123", text(a, "etPass"));

        // Copies the intent so the second launch differs from the first only in the missing
        // username.
        Intent noUser = new Intent(full);
        noUser.removeExtra("prefill_user");
        MainActivity b = Robolectric.buildActivity(MainActivity.class, noUser).setup().get();
        assertEquals("", text(b, "etUser") + text(b, "etMail") + text(b, "etPass"));
    }

    @Test public void reportShowsTheServersVerdictAndEnablesRegistering() {
        MainActivity a = launch();
        // A limit of -1 keeps trailing empty parts, so n markers give n + 1 parts; for example,
        // two flagged lines split into 3 parts, giving 2.
        int flagged = text(a, "detailView").split("✗ ", -1).length - 1;
        assertEquals("环境风险过高（命中 " + flagged + " 项），仍可注册，后台已记录", text(a, "statusView"));
        assertTrue(enabled(a, "btnRegister") && enabled(a, "btnWebReg"));
        assertFalse(Screen.<String>view(a, "ticket").isEmpty());
    }

    @Test public void refusedReportLeavesRegisteringDisabled() {
        // With a key other than the app's, the server's HMAC check on X-Risk-Sig fails and answers
        // 401. The property is cleared in finally so that later tests sign with the default key
        // again.
        System.setProperty("romrisk.secret", "not-the-app-key");
        try {
            MainActivity a = launch();
            assertTrue(text(a, "statusView"), text(a, "statusView").startsWith("上报失败：HTTP 401"));
            assertFalse(enabled(a, "btnRegister") || enabled(a, "btnWebReg"));
        } finally {
            System.clearProperty("romrisk.secret");
        }
    }

    /**
     * The permission is not granted here, so detection waits for onRequestPermissionsResult, and
     * the touches dispatched before that become part of the report.
     */
    @Test public void touchesReachTheReport() throws Exception {
        long start = SystemClock.elapsedRealtime();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        SystemClock.sleep(1500); // the host's clock: the first touch comes 1.5 s after the screen
        // Measured from before the activity was built, this bounds first_touch_delay from above.
        long shown = SystemClock.elapsedRealtime() - start;
        long t = SystemClock.uptimeMillis();
        // One gesture: down, move and up at 0, 40 and 80 ms, which yields exactly one down and
        // three points.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 140, 20, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 180, 30, 0));
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Screen.waitForReport(a);

        // The newest scored report is the one this test's run sent.
        JSONObject sent = site.reports.get(site.reports.size() - 1).getJSONObject("behavior");
        assertEquals(1, sent.getInt("down_count"));
        long delay = sent.getLong("first_touch_delay");
        assertTrue(delay + " ms", delay >= 1500 && delay <= shown);
        JSONArray points = sent.getJSONArray("points");
        assertEquals(3, points.length());
        assertEquals(140, points.getJSONObject(1).getInt("x"));
        assertEquals(MotionEvent.ACTION_UP, points.getJSONObject(2).getInt("a"));
        // The hash the app sent must equal one recomputed from the activity's own Behavior object
        // after the run.
        assertEquals(Screen.<Behavior>view(a, "behavior").toJson().getString("trajectory_hash"),
                sent.getString("trajectory_hash"));
    }

    /**
     * Two taps in a row: the second comes while the first run is still going and must start
     * nothing.
     */
    @Test public void reDetectGetsANewTicketAndIgnoresTapsDuringARun() throws Exception {
        MainActivity a = launch();
        String first = view(a, "ticket");
        int reports = site.reports.size();
        reDetect(a).performClick();
        reDetect(a).performClick();
        Screen.waitForReport(a);
        Thread.sleep(500); // time for a second, wrongly started run to report too
        // Exactly one new report shows that the second tap started no run.
        assertEquals(reports + 1, site.reports.size());
        assertNotEquals(first, view(a, "ticket"));
        assertTrue(enabled(a, "btnRegister"));
    }

    /**
     * Fills the three fields and taps register, then waits until the "提交中…" text is replaced by
     * the server's answer.
     */
    private static void submit(MainActivity a, String user, String mail, String pass) {
        Screen.<EditText>view(a, "etUser").setText(user);
        Screen.<EditText>view(a, "etMail").setText(mail);
        Screen.<EditText>view(a, "etPass").setText(pass);
        Screen.<Button>view(a, "btnRegister").performClick();
        // Waiting on the message rather than on running, because registering does not go through
        // the detection flag.
        Screen.waitUntil(() -> !"提交中…".equals(text(a, "regMsg")));
    }

    /**
     * A nanoTime username cannot clash with accounts left on the shared server by earlier tests or
     * runs.
     */
    @Test public void registersInTheApp() {
        MainActivity a = launch();
        String name = "user" + System.nanoTime();
        // Each bad form fails on one rule in order, username, then mail, then password. The ticket
        // survives each failure because only a successful registration uses it up.
        submit(a, "ab", "bad", "1");
        assertEquals("用户名至少 3 个字符", text(a, "regMsg"));
        submit(a, name, "bad", "1");
        assertEquals("邮箱格式不正确", text(a, "regMsg"));
        submit(a, name, name + "@x.cn", "1234567");
        assertEquals("密码至少 8 位", text(a, "regMsg"));

        submit(a, name, name + "@x.cn", "12345678");
        assertEquals("注册成功", text(a, "regMsg"));
        assertEquals("注册成功，可用该账号在网站登录下载", text(a, "statusView"));
        // After success both register buttons stay disabled, since the ticket is used up.
        assertFalse(enabled(a, "btnRegister") || enabled(a, "btnWebReg"));

        // A new detection brings a fresh ticket, so the next refusal is the 409 for the taken
        // username, not a ticket error.
        reDetect(a).performClick();
        Screen.waitForReport(a);
        submit(a, name, "other" + name + "@x.cn", "12345678");
        assertEquals("用户名或邮箱已被注册", text(a, "regMsg"));
        // The register button comes back enabled after a refusal so the user can try other
        // details.
        assertTrue(enabled(a, "btnRegister"));
    }

    @Test public void webRegistrationLoadsTheTicketPage() {
        MainActivity a = launch();
        Screen.<Button>view(a, "btnWebReg").performClick();
        // The web button starts WebActivity with an intent whose "url" extra is then replayed into
        // a real WebActivity.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());

        WebActivity w = Robolectric.buildActivity(WebActivity.class, i).setup().get();
        WebView web = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        // The loaded address joins the server base, the register path and the ticket from the
        // report.
        assertEquals(site.base + "/wp-login.php?action=register&risk_ticket=" + view(a, "ticket"),
                shadowOf(web).getLastLoadedUrl());
    }
}
