/*
 * STAND-IN for the phone's hardware keystore (the platform's "AndroidKeyStore" JCA provider), which
 * Robolectric doesn't have. A software provider of that name that serves only what Attestation
 * calls: KeyPairGenerator "EC" initialised with a KeyGenParameterSpec makes a key pair of the
 * spec's curve under the spec's alias, with a chain of two certificates: the leaf, for the new key,
 * carrying the attestation challenge in the key attestation extension (1.3.6.1.4.1.11129.2.1.17,
 * a KeyDescription whose fifth element is the challenge), and a stand-in root that signs it.
 * KeyStore serves load(null), containsAlias, deleteEntry, getKey and getCertificateChain.
 * Nothing here is hardware-backed: the KeyDescription says so (security level Software).
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";
    private static final ASN1ObjectIdentifier KEY_DESCRIPTION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");

    private static final Provider BC = new BouncyCastleProvider();
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static KeyPair root;

    private record Entry(PrivateKey key, Certificate[] chain) {}

    /** Installs this provider in place of any earlier one of the name, as a phone provides it. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Software stand-in for the Android keystore");
        // Only the KeyStore and EC KeyPairGenerator services are registered, whereas the
        // platform's AndroidKeyStore provider also makes RSA pairs and AES keys.
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("需要 KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) params;
        }

        @Override public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("需要 KeyGenParameterSpec");
        }

        @Override public KeyPair generateKeyPair() {
            try {
                // The spec's purposes, digests and other constraints are never enforced here,
                // whereas the platform keystore refuses uses the spec did not allow.
                KeyPair kp = ecPair(spec.getAlgorithmParameterSpec());
                KeyPair ca = root();
                byte[] challenge = spec.getAttestationChallenge();
                ASN1Encodable[] description = {
                        new ASN1Integer(3), new ASN1Enumerated(0), // attestation version, Software
                        new ASN1Integer(4), new ASN1Enumerated(0), // keymaster version, Software
                        new DEROctetString(challenge == null ? new byte[0] : challenge),
                        new DEROctetString(new byte[0]),           // uniqueId
                        new DERSequence(), new DERSequence()};      // software / TEE enforced
                X509Certificate leaf = certificate("CN=Android Keystore Key", kp.getPublic(), ca.getPrivate(),
                        new DERSequence(description));
                X509Certificate issuer = certificate("CN=Stand-in Keystore Root", ca.getPublic(), ca.getPrivate(), null);
                // Keys live only in this static map for the life of the process, whereas the
                // platform keystore keeps them across restarts. The private key here is an
                // ordinary software key, whereas platform keystore private keys return null from
                // getEncoded.
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(kp.getPrivate(), new Certificate[]{leaf, issuer}));
                return kp;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static KeyPair ecPair(AlgorithmParameterSpec curve) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(curve);
        return g.generateKeyPair();
    }

    private static synchronized KeyPair root() throws Exception {
        if (root == null) root = ecPair(new ECGenParameterSpec("secp256r1"));
        return root;
    }

    /** The leaf when description is given, else the self-signed root. */
    private static X509Certificate certificate(String subject, PublicKey key, PrivateKey signer,
                                               ASN1Encodable description) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Stand-in Keystore Root"),
                new BigInteger(64, new SecureRandom()),
                new Date(now - 60_000), new Date(now + 365L * 86_400_000), new X500Name(subject), key);
        if (description != null) b.addExtension(KEY_DESCRIPTION, false, description);
        return new JcaX509CertificateConverter().setProvider(BC)
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(signer)));
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Both arguments are ignored here, whereas the platform keystore rejects a non-null
         * stream.
         */
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }

        @Override public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.chain().clone();
        }

        // Attestation calls none of these.
        @Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        /**
         * On the platform keystore, listing aliases, counting entries and the other queries here
         * all work; in this stub they throw.
         */
        @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
    }
}
