/*
 * Tests Attestation.generate and Net.attest under Robolectric, using the software keystore and the
 * shared local risk API. The first test checks three things: a call signs
 * "rom-risk|nonce|fingerprint" with the leaf key of a two-certificate chain, the leaf carries the
 * nonce as its attestation challenge, and each call makes a new key. The second test checks that a
 * report sent once the keystore provider is removed scores exactly 30 points more and lists
 * "attest". The provider is reinstalled before every test because that second test removes it from
 * the JVM-wide Security list.
 */
package cn.almedex.romrisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.RiskApiServer;

@RunWith(RobolectricTestRunner.class)
public class AttestationTest {

    /**
     * The Robolectric application; Attestation and Net only need it as a Context.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Security providers are JVM-wide, so without this step a test run after
     * aValidAttestationSparesThirtyPoints would find no "AndroidKeyStore" provider and fail.
     */
    @Before public void installKeystore() {
        AndroidKeyStoreProvider.install();
    }

    /**
     * The chain is a JSON array of Base64 DER certificates with the leaf first, so index 0 holds
     * the key that signed r.sig.
     */
    private static X509Certificate leaf(Attestation.Result r) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(r.chain.getString(0))));
    }

    @Test public void generateSignsWithAFreshKeyBoundToTheNonce() throws Exception {
        Attestation.Result r = Attestation.generate(ctx, "n0nce", "fp");
        assertTrue(r.error, r.ok);
        assertEquals(2, r.chain.length());
        X509Certificate leaf = leaf(r);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(leaf);
        s.update("rom-risk|n0nce|fp".getBytes(StandardCharsets.UTF_8));
        assertTrue(s.verify(Base64.getDecoder().decode(r.sig)));
        // getExtensionValue returns the DER OCTET STRING wrapping the KeyDescription sequence, so
        // it is unwrapped once before parsing; element 4 is the challenge.
        ASN1Sequence description = ASN1Sequence.getInstance(ASN1OctetString.getInstance(
                leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).getOctets());
        assertEquals("n0nce", new String(ASN1OctetString.getInstance(description.getObjectAt(4)).getOctets(),
                StandardCharsets.UTF_8));

        // Same nonce and fingerprint, yet a different public key: generate must not reuse an
        // earlier key under its alias.
        assertNotEquals(leaf.getPublicKey(), leaf(Attestation.generate(ctx, "n0nce", "fp")).getPublicKey());
    }

    @Test public void aValidAttestationSparesThirtyPoints() throws Exception {
        RiskApiServer.shared();
        Map<String, Object> risk = new LinkedHashMap<>();
        risk.put("vpn", 1);
        Net.Result with = Net.attest(ctx, "fp", risk, new LinkedHashMap<>(), null);
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Net.Result without = Net.attest(ctx, "fp", risk, new LinkedHashMap<>(), null);
        // Worked case: the single risk key "vpn" scores 10, and the missing attestation adds 30,
        // so 40 - 30 == 10; the error texts serve as the failure message.
        assertEquals(with.error + without.error, without.score - 30, with.score);
        assertFalse(Arrays.asList(with.reasons.split(",")).contains("attest"));
        assertEquals("vpn,attest", without.reasons);
    }
}
