/*
 * Registers a security provider named like the device's keystore, whose KeyStore reads from a
 * static alias map that the RSA KeyPairGenerator fills.
 */
package stubs;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the device's Android keystore, which Robolectric lacks: a security provider under
 * the same name, with a KeyStore and an RSA KeyPairGenerator that make real RSA key pairs and keep
 * them in memory. The start and the tests install it, as a device has its keystore.
 */
public final class AndroidKeyStoreProvider extends java.security.Provider {
    private static final String NAME = "AndroidKeyStore";
    private static final Map<String, KeyStore.PrivateKeyEntry> sEntries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static void install() {
        if (Security.getProvider(NAME) == null)
            Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Carries the public key of a generated pair, as the keystore's self-signed certificate does. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey mKey;

        PublicKeyCertificate(PublicKey key) {
            super("X.509");
            mKey = key;
        }

        @Override public byte[] getEncoded() { return mKey.getEncoded(); }
        /**
         * Both verify methods accept any key, unlike a real X.509 certificate, which checks its
         * signature.
         */
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String sigProvider) { }
        @Override public String toString() { return "Certificate of " + mKey; }
        @Override public PublicKey getPublicKey() { return mKey; }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String mAlias;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyPairGeneratorSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            mAlias = ((KeyPairGeneratorSpec)params).getKeystoreAlias();
        }

        /**
         * This stub always makes a 2048-bit key whose private part can be exported, unlike the
         * device's keystore, which uses the spec's key size and keeps private key material inside.
         */
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                sEntries.put(mAlias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[] { new PublicKeyCertificate(pair.getPublic()) }));
                return pair;
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = sEntries.get(alias);
            return entry != null ? entry.getPrivateKey() : null;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = sEntries.get(alias);
            return entry != null ? entry.getCertificateChain() : null;
        }

        @Override public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = sEntries.get(alias);
            return entry != null ? entry.getCertificate() : null;
        }

        /**
         * This stub gives no creation date, unlike the device's keystore, which gives the date a
         * key was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { sEntries.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(sEntries.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return sEntries.containsKey(alias); }
        @Override public int engineSize() { return sEntries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return sEntries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * This stub ignores the stream, unlike the device's keystore, which accepts only a null
         * one.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
