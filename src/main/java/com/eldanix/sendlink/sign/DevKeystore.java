package com.eldanix.sendlink.sign;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** The DEV fallback seal. On first use it generates a self-signed RSA-2048
 *  key pair + {@code CN=Layers DEV seal, O=Layers} X.509, persists it to a
 *  PKCS#12 under the given directory, and reuses it while it stays valid. */
public final class DevKeystore {

    static final String FILE = "send-sign-dev.p12";
    static final String ALIAS = "layers-dev-seal";
    /**
     * The keystore password is the characters of ALIAS, so a file written under a different ALIAS
     * will not load and loadOrCreate regenerates it.
     */
    private static final char[] PASSWORD = ALIAS.toCharArray();
    static final String SUBJECT = "CN=Layers DEV seal (test only - not for users), O=Layers";

    private DevKeystore() { }

    /** Load a signing key + chain from an existing PKCS#12. A blank alias
     *  picks the first key entry. */
    public static SealKey loadPkcs12(Path p12, char[] password, String alias) {
        try (InputStream in = Files.newInputStream(p12)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            String a = alias;
            // A null or blank alias takes the first key entry in enumeration order.
            // Certificate-only entries are skipped, and a store with none leaves a null.
            if (a == null || a.isBlank()) {
                a = null;
                for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                    String name = e.nextElement();
                    if (ks.isKeyEntry(name)) { a = name; break; }
                }
            }
            // This also rejects a named alias that is absent or holds only a certificate.
            if (a == null || !ks.isKeyEntry(a)) {
                throw new IllegalStateException("send-sign keystore has no key entry " + alias);
            }
            PrivateKey key = (PrivateKey) ks.getKey(a, password);
            Certificate[] chain = ks.getCertificateChain(a);
            List<X509Certificate> certs = new ArrayList<>();
            // Every chain element must be X.509. Any other type throws ClassCastException, which
            // is not wrapped here.
            for (Certificate c : chain) certs.add((X509Certificate) c);
            return new SealKey(key, certs, false);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("send-sign keystore " + p12, e);
        }
    }

    /** The DEV fallback — reuse the persisted self-signed seal under {@code dir}
     *  if present, else generate (RSA-2048, self-signed) and persist it. */
    public static SealKey loadOrCreate(Path dir) {
        Path file = dir.resolve(FILE);
        if (Files.isRegularFile(file)) {
            try {
                SealKey existing = loadPkcs12(file, PASSWORD, ALIAS);
                existing.certificate().checkValidity(); // still valid -> reuse
                // loadPkcs12 always passes false as the third argument, so the dev path restores
                // true, matching generate.
                return new SealKey(existing.privateKey(), existing.chain(), true);
            } catch (RuntimeException | java.security.GeneralSecurityException ignored) {
                // expired / corrupt -> fall through and regenerate
            }
        }
        try {
            Files.createDirectories(dir);
            SealKey seal = generate();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // Loading with null initialises an empty store. setKeyEntry throws KeyStoreException
            // on a store that was never loaded.
            ks.load(null, null);
            ks.setKeyEntry(ALIAS, seal.privateKey(), PASSWORD, seal.chain().toArray(new Certificate[0]));
            // The temp file is made inside dir so the move stays on one file system. ATOMIC_MOVE
            // throws across file systems.
            Path tmp = Files.createTempFile(dir, "send-sign-dev", ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) { ks.store(out, PASSWORD); }
            // Write to a temp file first so the keystore is replaced atomically.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return seal;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("send-sign dev keystore " + dir, e);
        }
    }

    /** A fresh self-signed RSA signing key + leaf X.509 (valid now). */
    public static SealKey generate() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048, new SecureRandom());
            KeyPair kp = kpg.generateKeyPair();
            Instant now = Instant.now();
            X500Name name = new X500Name(SUBJECT);
            // The serial is 64 random non-negative bits plus one, so it is always at least 1. The
            // validity starts one day back to allow for a lagging clock, so it spans 731 days in
            // total.
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name,
                    new BigInteger(64, new SecureRandom()).abs().add(BigInteger.ONE),
                    Date.from(now.minus(Duration.ofDays(1))),
                    Date.from(now.plus(Duration.ofDays(730))),  // 2 years
                    name, kp.getPublic());
            // Both extensions are critical. The certificate is an end-entity (CA=false) and may
            // only sign and carry non-repudiation.
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
            // The chain holds just the self-signed leaf.
            return new SealKey(kp.getPrivate(), List.of(cert), true);
        } catch (Exception e) {
            throw new IllegalStateException("send-sign dev key", e);
        }
    }
}
