/*
 * Sends the report in two requests: it posts the app id and version to get a nonce, creates a
 * keystore attestation bound to that nonce, and builds a payload with fingerprint, risk, env,
 * behavior and either the attestation or its error. The exact payload bytes are signed with
 * HMAC-SHA256 and posted. Result carries the server's ticket, score and verdict, or an error
 * string. attest catches every exception, so callers always get a Result.
 */
package cn.almedex.romrisk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 与风控 REST API 通信。
 *
 * 协议（双层）：
 *   第 1 层 HMAC：上报 body 用本地密钥签 HMAC-SHA256 放 X-Risk-Sig 头。
 *   第 2 层 硬件密钥证明：附带 Keystore 导出的证书链。
 */
public class Net {

    private static final String APP_ID = "rom-risk-android";
    public static final String APP_VERSION = "1.6.0";
    // 站点地址，可用系统属性 romrisk.base 覆盖
    public static final String BASE = System.getProperty("romrisk.base", "https://www.site.example");

    // 分段存放的 HMAC 密钥，使用时拼接
    private static final String[] SECRET_PARTS = {"REPLACE_WITH_RISK_SECRET"};

    /**
     * Joins the parts in array order; their UTF-8 bytes form the HMAC key.
     */
    private static String secret() {
        StringBuilder sb = new StringBuilder();
        for (String p : SECRET_PARTS) sb.append(p);
        return sb.toString();
    }

    // ── 基础 IO ──
    private static String read(InputStream in) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, so a multi-line reply is joined into one string.
            String s; while ((s = r.readLine()) != null) sb.append(s);
            return sb.toString();
        }
    }

    /**
     * Writes the body before returning, so the request is already sent when the caller reads the
     * response. The signature header is added only when sig is non-null; the nonce request sends
     * none.
     */
    private static HttpURLConnection open(String path, byte[] body, String sig) throws Exception {
        URL u = new URL(BASE + path);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("User-Agent", "RomRiskApp/" + APP_VERSION);
        if (sig != null) c.setRequestProperty("X-Risk-Sig", sig);
        if (body != null) {
            c.setDoOutput(true);
            // Fixed-length streaming must match the number of bytes written next.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
        }
        return c;
    }

    private static String hmacHex(byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec k = new SecretKeySpec(secret().getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac.init(k);
        byte[] d = mac.doFinal(data);
        StringBuilder sb = new StringBuilder();
        // A 32-byte HMAC becomes 64 hex characters.
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ── 主流程：取 nonce → 生成证明 → 上报 → 返回 ticket ──
    public static class Result {
        /**
         * Defaults of score 100 and verdict "block" mean any field missing from a reply reads as
         * highest risk.
         */
        public String ticket = "";
        public int score = 100;
        public String verdict = "block";
        public String reasons = "";
        public String error = "";
    }

    public static Result attest(Context ctx, String fingerprint, Map<String, Object> risk,
                                Map<String, Object> env, JSONObject behavior) {
        Result r = new Result();
        try {
            // 1. 取 nonce
            JSONObject nb = new JSONObject();
            nb.put("app_id", APP_ID); nb.put("app_version", APP_VERSION);
            byte[] nbBytes = nb.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection nc = open("/api/risk/nonce", nbBytes, null);
            // A non-2xx nonce reply makes getInputStream throw, which ends up in r.error.
            String nj = read(nc.getInputStream());
            nc.disconnect();
            String nonce = new JSONObject(nj).getString("nonce");

            // 2. 硬件证明
            Attestation.Result att = Attestation.generate(ctx, nonce, fingerprint);

            // 3. 组包
            JSONObject payload = new JSONObject();
            payload.put("app_id", APP_ID); payload.put("app_version", APP_VERSION);
            payload.put("nonce", nonce);
            // Timestamp in seconds.
            payload.put("ts", System.currentTimeMillis() / 1000);
            payload.put("fingerprint", fingerprint);
            payload.put("risk", new JSONObject(risk));
            payload.put("env", new JSONObject(env));
            // Attestation data is sent only when it succeeded; otherwise its error text is sent if
            // there is one.
            if (att.ok && att.chain.length() > 0) {
                JSONObject a = new JSONObject();
                a.put("chain", att.chain); a.put("sig", att.sig); a.put("alg", "SHA256withECDSA");
                payload.put("attest", a);
            } else if (att.error != null && !att.error.isEmpty()) {
                payload.put("attest_error", att.error);
            }
            if (behavior != null) payload.put("behavior", behavior);

            // 4. HMAC 签名后上报
            byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
            // The same byte array is hashed and sent, so the signature header always matches the
            // body exactly.
            String sig = hmacHex(data);
            HttpURLConnection ac = open("/api/risk/attest", data, sig);
            int code = ac.getResponseCode();
            StringBuilder sb = new StringBuilder();
            InputStream is = code >= 400 ? ac.getErrorStream() : ac.getInputStream();
            if (is != null) sb.append(read(is));
            ac.disconnect();
            // Any non-200 reply returns with an empty ticket and the status code plus body in
            // error.
            if (code != 200) { r.error = "HTTP " + code + " " + sb; return r; }

            JSONObject j = new JSONObject(sb.toString());
            r.ticket = j.optString("ticket", "");
            r.score = j.optInt("score", 100);
            r.verdict = j.optString("verdict", "block");
            r.reasons = j.optString("reasons", "");
        } catch (Exception e) {
            r.error = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        return r;
    }
}
