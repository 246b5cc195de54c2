/*
 * Creates a fresh EC P-256 signing key in AndroidKeyStore with the server nonce as its attestation
 * challenge, signs a string built from the nonce and fingerprint, and returns the base64 signature
 * and the key's certificate chain. Each call replaces the key under the one fixed alias, so the
 * signature and chain always belong to the same key. Net.attest calls this between fetching the
 * nonce and building the upload.
 */
package cn.almedex.romrisk;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.json.JSONArray;

/**
 * Android 硬件密钥证明。
 *
 * 在 AndroidKeyStore 里生成 ECDSA 密钥对，
 * 用它签名一串数据，并导出整条证书链，交给服务端校验。
 * 任何异常都记录在 Result.error 中，不会抛出。
 */
public class Attestation {

    /**
     * Defaults stand when a step fails: ok stays false, and error holds the exception's class name
     * and message.
     */
    public static class Result {
        public JSONArray chain = new JSONArray(); // base64 证书
        public String sig = "";                   // base64 签名
        public boolean ok = false;
        public String error = "";
    }

    public static final String ALIAS = "rom-risk-attest";

    public static Result generate(Context ctx, String nonce, String fingerprint) {
        Result r = new Result();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Removing the old entry first means the chain read below belongs to the key made with
            // this call's challenge; a failed delete is ignored.
            try { if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS); } catch (Throwable ignore) {}

            KeyPairGenerator g = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
                    ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    // 把服务端 nonce 作为 attestation challenge 写进证书
                    .setAttestationChallenge((nonce == null ? "" : nonce).getBytes("UTF-8"))
                    .setUserAuthenticationRequired(false);
            g.initialize(b.build());
            g.generateKeyPair();

            // 用私钥签一段数据，证明设备持有这把受保护的钥匙
            String payload = "rom-risk|" + nonce + "|" + fingerprint;
            Signature sig = Signature.getInstance("SHA256withECDSA");
            // A null password is passed because this key was created without one.
            PrivateKey pk = (PrivateKey) ks.getKey(ALIAS, null);
            sig.initSign(pk);
            sig.update(payload.getBytes("UTF-8"));
            byte[] s = sig.sign();
            r.sig = Base64.getEncoder().encodeToString(s);

            Certificate[] chain = ks.getCertificateChain(ALIAS);
            for (Certificate c : chain) {
                r.chain.put(Base64.getEncoder().encodeToString(c.getEncoded()));
            }
            // Requires the leaf plus at least one issuer certificate, so a lone certificate is not
            // counted as a usable chain.
            r.ok = (chain != null && chain.length >= 2);
        } catch (Throwable t) {
            r.error = t.getClass().getSimpleName() + ": " + t.getMessage();
        }
        return r;
    }
}
