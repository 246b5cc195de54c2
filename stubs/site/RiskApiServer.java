/*
 * STAND-IN for the site's risk API, a WordPress site with its rom-risk plugin, which can't be had
 * here. It serves only what the app calls, on 127.0.0.1 at a free port, and keeps everything in
 * memory: nonces for one report each, tickets for one registration each, and the accounts.
 *   POST /api/risk/nonce                 -> {"nonce"}
 *   POST /api/risk/attest                -> {"ticket","score","verdict","reasons"}; 401 when
 *                                           X-Risk-Sig is not the body's HMAC, 403 for a bad nonce
 *   POST /wp-json/rom-risk/v1/register   -> {"ok","message"}; 403 bad ticket, 400 form, 409 taken
 *   GET|POST /wp-login.php?action=register&risk_ticket=T  the web registration page and its form
 * Score: 10 for each risk key, plus 30 without a valid attestation, at most 100; block at 70 or
 * more, challenge at 40 or more, else pass. An attestation is valid when each certificate of its
 * chain is signed by the next, "sig" verifies "rom-risk|nonce|fingerprint" with the leaf's key, and
 * the leaf's attestation challenge is the report's nonce. The HMAC key is the system property
 * romrisk.secret, by default the app's placeholder key.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RiskApiServer {

    private static RiskApiServer shared;

    /** Starts the one server of this class loader and points the app's Net.BASE at it. */
    public static synchronized RiskApiServer shared() throws IOException {
        if (shared == null) {
            shared = new RiskApiServer();
            System.setProperty("romrisk.base", shared.base);
        }
        return shared;
    }

    public final String base;
    /** Every report that was scored, in order. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private final Set<String> nonces = new HashSet<>();
    private final Set<String> tickets = new HashSet<>();
    /**
     * Accounts live only in this map, so they vanish when the process ends and are shared by every
     * test of one run, unlike WordPress, which keeps users in its database.
     */
    private final Map<String, String> accounts = new HashMap<>(); // username -> email

    private RiskApiServer() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/risk/nonce", ex -> handle(ex, this::nonce));
        http.createContext("/api/risk/attest", ex -> handle(ex, this::attest));
        http.createContext("/wp-json/rom-risk/v1/register", ex -> handle(ex, this::registerJson));
        http.createContext("/wp-login.php", ex -> handle(ex, this::registerPage));
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private interface Handler { void run(HttpExchange ex, byte[] body) throws Exception; }

    private static void handle(HttpExchange ex, Handler h) throws IOException {
        try {
            h.run(ex, ex.getRequestBody().readAllBytes());
        } catch (JSONException e) {
            send(ex, 400, "application/json", "{\"error\":\"请求格式错误\"}");
        } catch (Exception e) {
            send(ex, 500, "application/json", "{\"error\":" + JSONObject.quote("服务器错误：" + e) + "}");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json", o.toString());
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ── 风控上报 ──
    private void nonce(HttpExchange ex, byte[] body) throws Exception {
        new JSONObject(new String(body, StandardCharsets.UTF_8)); // app_id, app_version
        String n = randomHex(16);
        synchronized (this) { nonces.add(n); }
        json(ex, 200, new JSONObject().put("nonce", n));
    }

    private void attest(HttpExchange ex, byte[] body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        String key = System.getProperty("romrisk.secret", "REPLACE_WITH_RISK_SECRET");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        if (!hex(mac.doFinal(body)).equals(ex.getRequestHeaders().getFirst("X-Risk-Sig"))) {
            json(ex, 401, new JSONObject().put("error", "签名校验失败"));
            return;
        }
        JSONObject p = new JSONObject(new String(body, StandardCharsets.UTF_8));
        synchronized (this) {
            if (!nonces.remove(p.optString("nonce"))) {
                json(ex, 403, new JSONObject().put("error", "nonce 无效或已使用"));
                return;
            }
        }
        List<String> reasons = new ArrayList<>();
        JSONObject risk = p.optJSONObject("risk");
        if (risk != null) for (Iterator<String> it = risk.keys(); it.hasNext(); ) reasons.add(it.next());
        int score = 10 * reasons.size();
        if (!attestValid(p)) { score += 30; reasons.add("attest"); }
        score = Math.min(score, 100);
        String verdict = score >= 70 ? "block" : score >= 40 ? "challenge" : "pass";
        String ticket = randomHex(16);
        synchronized (this) { tickets.add(ticket); }
        reports.add(p);
        System.out.println("[risk-api] report score=" + score + " verdict=" + verdict
                + " reasons=" + String.join(",", reasons));
        json(ex, 200, new JSONObject().put("ticket", ticket).put("score", score)
                .put("verdict", verdict).put("reasons", String.join(",", reasons)));
    }

    private static boolean attestValid(JSONObject p) {
        JSONObject a = p.optJSONObject("attest");
        if (a == null) return false;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            JSONArray encoded = a.getJSONArray("chain");
            X509Certificate[] chain = new X509Certificate[encoded.length()];
            for (int i = 0; i < chain.length; i++) {
                chain[i] = (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(Base64.getDecoder().decode(encoded.getString(i))));
            }
            for (int i = 0; i + 1 < chain.length; i++) chain[i].verify(chain[i + 1].getPublicKey());
            String nonce = p.getString("nonce");
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(chain[0]);
            s.update(("rom-risk|" + nonce + "|" + p.getString("fingerprint")).getBytes(StandardCharsets.UTF_8));
            // KeyDescription: its fifth element is the attestation challenge.
            ASN1Sequence d = ASN1Sequence.getInstance(ASN1OctetString.getInstance(
                    chain[0].getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).getOctets());
            return s.verify(Base64.getDecoder().decode(a.getString("sig")))
                    && Arrays.equals(nonce.getBytes(StandardCharsets.UTF_8),
                            ASN1OctetString.getInstance(d.getObjectAt(4)).getOctets());
        } catch (Exception e) {
            return false;
        }
    }

    // ── 注册 ──
    /** Returns the HTTP status and sets msg[0] to the message for the user. */
    private synchronized int register(String ticket, String u, String m, String p, String[] msg) {
        if (!tickets.contains(ticket)) { msg[0] = "ticket 无效或已使用，请重新检测"; return 403; }
        if (u.length() < 3) { msg[0] = "用户名至少 3 个字符"; return 400; }
        if (!m.contains("@")) { msg[0] = "邮箱格式不正确"; return 400; }
        if (p.length() < 8) { msg[0] = "密码至少 8 位"; return 400; }
        if (accounts.containsKey(u) || accounts.containsValue(m)) { msg[0] = "用户名或邮箱已被注册"; return 409; }
        accounts.put(u, m);
        tickets.remove(ticket);
        msg[0] = "注册成功";
        return 200;
    }

    private void registerJson(HttpExchange ex, byte[] body) throws Exception {
        JSONObject b = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String[] msg = {""};
        int code = register(b.optString("ticket"), b.optString("username").trim(),
                b.optString("email").trim(), b.optString("password"), msg);
        json(ex, code, new JSONObject().put("ok", code == 200).put("message", msg[0]));
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String page(String title, String inner) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + inner + "</body></html>";
    }

    /** The register page that 网页注册 opens; its form posts back to the same address. */
    private void registerPage(HttpExchange ex, byte[] body) throws Exception {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String ticket = q.getOrDefault("risk_ticket", "");
        boolean usable;
        synchronized (this) { usable = "register".equals(q.get("action")) && tickets.contains(ticket); }
        if (!usable) {
            send(ex, 403, "text/html", page("注册", "<p>注册链接无效：ticket 无效或已使用，请在 App 中重新检测。</p>"));
        } else if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
            String[] msg = {""};
            int code = register(ticket, f.getOrDefault("username", "").trim(),
                    f.getOrDefault("email", "").trim(), f.getOrDefault("password", ""), msg);
            send(ex, code, "text/html", page("注册", "<p>" + msg[0] + "</p>"));
        } else {
            send(ex, 200, "text/html", page("注册账号",
                    "<form method=\"post\" action=\"/wp-login.php?action=register&amp;risk_ticket=" + ticket + "\">"
                    + "<p>用户名 <input name=\"username\"></p><p>邮箱 <input name=\"email\"></p>"
                    + "<p>密码 <input type=\"password\" name=\"password\"></p>"
                    + "<p><button type=\"submit\">注册</button></p></form>"));
        }
    }
}
