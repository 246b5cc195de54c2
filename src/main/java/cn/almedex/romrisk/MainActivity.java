/*
 * Builds the screen in code, runs device detection on a worker thread once the permission prompt
 * resolves, and turns the server's ticket into enabled register buttons. DetectTask runs the
 * Detector and Net.attest off the UI thread, then posts a UiUpdater back to it; the ticket field
 * is shared by the in-app register request and the web fallback link. The running flag stops
 * overlapping detection runs. doAppRegister checks the form, posts it with the ticket on another
 * thread, and shows the server's message.
 */
package cn.almedex.romrisk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 主界面：加载时自动检测 → 取得 ticket 后直接在本页完成注册 → 网页登录下载。
 *
 * 注册走 REST 接口 /wp-json/rom-risk/v1/register，
 * 网页入口保留为备选方案（在 WebActivity 中打开带 ticket 的链接）。
 */
public class MainActivity extends Activity {

    private TextView statusView, detailView;
    private EditText etUser, etMail, etPass;
    private TextView regMsg;
    private Button btnRegister;

    /**
     * Stays empty until a report succeeds; both register buttons are enabled only while it is
     * non-empty.
     */
    private String ticket = "";
    /**
     * Set in startDetect and cleared in UiUpdater, both on the UI thread, so taps on re-detect
     * during a run do nothing.
     */
    private boolean running = false;
    /**
     * A single instance for the activity's life, never reset, so samples from every earlier
     * detection run are kept.
     */
    private Behavior behavior = new Behavior();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(36, 48, 36, 28);
        root.setBackgroundColor(Color.parseColor("#0F1115"));

        TextView title = new TextView(this);
        title.setText("ROM 注册环境检测");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText("检测通过后可在本页直接注册，无需跳转网页");
        sub.setTextColor(Color.parseColor("#9AA4B2"));
        sub.setTextSize(13);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, 10, 0, 14);
        root.addView(sub);

        statusView = new TextView(this);
        statusView.setText("准备检测…");
        statusView.setTextColor(Color.parseColor("#FFD166"));
        statusView.setTextSize(15);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, 6, 0, 10);
        root.addView(statusView);

        detailView = new TextView(this);
        detailView.setTextColor(Color.parseColor("#D7DEE8"));
        detailView.setTextSize(11);
        detailView.setMovementMethod(new ScrollingMovementMethod());
        // Zero height with weight 1 makes the detail list fill the space left between header and
        // form.
        root.addView(detailView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // ── 注册表单 ──
        etUser = input("用户名（3 位以上）", false);
        root.addView(etUser);
        etMail = input("邮箱", false);
        root.addView(etMail);
        etPass = input("密码（8 位以上）", true);
        root.addView(etPass);

        regMsg = new TextView(this);
        regMsg.setTextColor(Color.parseColor("#9AA4B2"));
        regMsg.setTextSize(12);
        regMsg.setPadding(0, 6, 0, 6);
        root.addView(regMsg);

        btnRegister = new Button(this);
        btnRegister.setText("直接注册");
        btnRegister.setEnabled(false); // 取得 ticket 前禁用
        // Clicks are ignored until a ticket exists, because the button starts disabled.
        btnRegister.setOnClickListener(v -> doAppRegister());
        root.addView(btnRegister);

        // 备选：重新检测 / 网页注册
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button btnRe = new Button(this);
        btnRe.setText("重新检测");
        btnRe.setOnClickListener(v -> startDetect());
        row.addView(btnRe, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Assigned here although the field is declared after onCreate; startDetect and UiUpdater
        // rely on it being set.
        btnWebReg = new Button(this);
        btnWebReg.setText("网页注册");
        btnWebReg.setEnabled(false);
        btnWebReg.setOnClickListener(v -> {
            // The ticket is appended to the query string exactly as the server returned it.
            if (ticket == null || ticket.isEmpty()) return;
            Intent i = new Intent(this, WebActivity.class);
            i.putExtra("url", Net.BASE + "/wp-login.php?action=register&risk_ticket=" + ticket);
            startActivity(i);
        });
        row.addView(btnWebReg, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(row);

        // Attached before detection starts, so touches made while checks run are included when
        // DetectTask calls toJson.
        behavior.attach(root);
        // 从 Intent extras 预填表单
        String u = getIntent().getStringExtra("prefill_user");
        // Mail and password extras are read only when a username extra is present.
        if (u != null) {
            etUser.setText(u);
            String m = getIntent().getStringExtra("prefill_mail");
            if (m != null) etMail.setText(m);
            String p = getIntent().getStringExtra("prefill_pass");
            if (p != null) etPass.setText(p);
        }

        setContentView(root);
        // Views already exist here, so startDetect can update them immediately if the permission
        // is held.
        ensurePermissionThenDetect();
    }

    private Button btnWebReg;

    private EditText input(String hint, boolean pwd) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextColor(Color.WHITE);
        e.setHintTextColor(Color.parseColor("#6E7A87"));
        e.setTextSize(14);
        e.setSingleLine(true);
        // The password variation masks the typed characters.
        if (pwd) e.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return e;
    }

    private void ensurePermissionThenDetect() {
        // Request code 100 is the one matched in onRequestPermissionsResult.
        if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ android.Manifest.permission.READ_PHONE_STATE }, 100);
        } else startDetect();
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        // Detection starts whether the permission was granted or denied.
        if (code == 100) startDetect();
    }

    private void startDetect() {
        // Ignores calls while a run is in flight.
        if (running) return;
        running = true;
        // Both buttons stay disabled until a new ticket arrives; a failed report leaves them
        // disabled.
        btnRegister.setEnabled(false);
        btnWebReg.setEnabled(false);
        regMsg.setText("");
        statusView.setTextColor(Color.parseColor("#FFD166"));
        statusView.setText("检测中…");
        detailView.setText("");
        // Detection and the network report block, so they run off the UI thread.
        new Thread(new DetectTask()).start();
    }

    // ── 检测 ──
    private class DetectTask implements Runnable {
        @Override public void run() {
            Detector det = new Detector(getApplicationContext());
            // runAll must finish before items, env, fingerprint and risk are read below.
            det.runAll();

            StringBuilder sb = new StringBuilder();
            int fails = 0;
            // Builds one line per check, e.g. "✗ name  (detail)", and counts the bad ones for the
            // status text.
            for (Detector.Item it : det.items) {
                if (it.bad) fails++;
                sb.append(it.bad ? "✗ " : "✓ ").append(it.name);
                if (it.detail != null && !it.detail.isEmpty()) sb.append("  (").append(it.detail).append(")");
                sb.append('\n');
            }
            final String list = sb.toString();
            final Map<String, Object> env = new LinkedHashMap<>(det.env);
            // Runs on this worker thread; Net.attest catches its own exceptions and reports them
            // in result.error.
            final Net.Result result = Net.attest(getApplicationContext(), det.fingerprint,
                    det.risk, env, behavior.toJson());
            // View updates must happen on the UI thread, so results are handed over there.
            runOnUiThread(new UiUpdater(result, list, fails));
        }
    }

    private class UiUpdater implements Runnable {
        private final Net.Result result; private final String list; private final int badCount;
        UiUpdater(Net.Result r, String l, int b) { result = r; list = l; badCount = b; }
        @Override public void run() {
            // Cleared first so that even a failed report allows another detection run.
            running = false;
            detailView.setText(list);
            // On error the ticket and buttons are left untouched, so the buttons stay disabled
            // from startDetect.
            if (result.error != null && !result.error.isEmpty()) {
                statusView.setTextColor(Color.parseColor("#FF6B6B"));
                statusView.setText("上报失败：" + result.error);
                return;
            }
            ticket = result.ticket;
            // True when a ticket was returned; the verdict does not affect whether registering is
            // allowed.
            boolean hasTicket = ticket != null && !ticket.isEmpty();
            btnRegister.setEnabled(hasTicket);
            btnWebReg.setEnabled(hasTicket);

            // Any verdict other than block or challenge is shown as passed; Net.Result falls back
            // to "block" when the reply lacks one.
            if ("block".equals(result.verdict)) {
                statusView.setTextColor(Color.parseColor("#FF6B6B"));
                statusView.setText("环境风险过高（命中 " + badCount + " 项），仍可注册，后台已记录");
            } else if ("challenge".equals(result.verdict)) {
                statusView.setTextColor(Color.parseColor("#FFD166"));
                statusView.setText("环境需人工复核（风险分 " + result.score + "），仍可注册");
            } else {
                statusView.setTextColor(Color.parseColor("#6BE39A"));
                statusView.setText("检测通过（风险分 " + result.score + "），可直接注册");
            }
        }
    }

    // ── 直接注册 ──
    private void doAppRegister() {
        // Username and email are trimmed; the password is kept exactly as typed.
        String u = etUser.getText().toString().trim();
        String m = etMail.getText().toString().trim();
        String p = etPass.getText().toString();
        // Checks run in order and stop at the first failure, showing its message.
        if (u.length() < 3) { regMsg.setTextColor(Color.parseColor("#FF6B6B")); regMsg.setText("用户名至少 3 个字符"); return; }
        if (!m.contains("@")) { regMsg.setTextColor(Color.parseColor("#FF6B6B")); regMsg.setText("邮箱格式不正确"); return; }
        if (p.length() < 8) { regMsg.setTextColor(Color.parseColor("#FF6B6B")); regMsg.setText("密码至少 8 位"); return; }

        // Disabled so the form cannot be submitted twice before the reply comes back.
        btnRegister.setEnabled(false);
        regMsg.setTextColor(Color.parseColor("#9AA4B2")); regMsg.setText("提交中…");
        // Takes the current ticket now, so a re-detection during the request does not change what
        // is sent.
        final String tk = ticket;
        new Thread(new Runnable() {
            @Override public void run() {
                // One-element arrays let the try block set results that are read after it.
                final boolean[] okF = {false};
                final String[] msgF = {""};
                try {
                    JSONObject body = new JSONObject();
                    body.put("ticket", tk); body.put("username", u); body.put("email", m); body.put("password", p);
                    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                    HttpURLConnection c = (HttpURLConnection) new java.net.URL(Net.BASE + "/wp-json/rom-risk/v1/register").openConnection();
                    c.setConnectTimeout(10000); c.setReadTimeout(15000);
                    c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setRequestProperty("User-Agent", "RomRiskApp/" + Net.APP_VERSION);
                    c.setDoOutput(true); c.setFixedLengthStreamingMode(data.length);
                    try (OutputStream os = c.getOutputStream()) { os.write(data); }
                    int code = c.getResponseCode();
                    StringBuilder sb = new StringBuilder();
                    // Reads the error stream for 4xx and 5xx responses so the server's JSON
                    // message can still be shown.
                    InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    try (BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                        String ln; while ((ln = rd.readLine()) != null) sb.append(ln);
                    }
                    c.disconnect();
                    // A body that is not JSON throws here and is reported below as a network error
                    // with the exception class name.
                    JSONObject j = new JSONObject(sb.toString());
                    okF[0] = j.optBoolean("ok", false);
                    // When the server sends no message, a non-200 reply shows "HTTP <code>" and a
                    // 200 shows an empty text.
                    msgF[0] = j.optString("message", code == 200 ? "" : ("HTTP " + code));
                } catch (Exception e) {
                    msgF[0] = "网络错误：" + e.getClass().getSimpleName();
                }
                final boolean ok = okF[0]; final String msg = msgF[0];
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Re-enabled so the user can retry after a failure.
                        btnRegister.setEnabled(true);
                        regMsg.setTextColor(ok ? Color.parseColor("#6BE39A") : Color.parseColor("#FF6B6B"));
                        regMsg.setText(msg);
                        if (ok) {
                            statusView.setTextColor(Color.parseColor("#6BE39A"));
                            statusView.setText("注册成功，可用该账号在网站登录下载");
                            // On success both register buttons are disabled so the same form
                            // cannot be sent again.
                            btnRegister.setEnabled(false); btnWebReg.setEnabled(false);
                        }
                    }
                });
            }
        }).start();
    }
}
