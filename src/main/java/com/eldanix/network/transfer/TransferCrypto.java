/*
 * Encrypts a byte payload for one recipient and decrypts it again, producing and reading a Base64
 * blob. seal() pairs a new ephemeral X25519 key with the recipient's public key, derives an
 * AES-256 key through kdf(), encrypts with AES-GCM and packs everything into the blob. open()
 * unpacks the same layout and repeats the agreement from the recipient's private key and the
 * ephemeral key. It must derive the identical key, or the GCM tag check rejects the blob. Keys
 * move as Base64 of their X.509 or PKCS#8 encodings through the encode and decode helpers.
 */
package com.eldanix.network.transfer;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

/**
 * The encryption side of moving an object: a fresh X25519 key agreement per message and a
 * single sealed blob.
 *
 * <p>The blob is self-contained — everything the recipient needs to open it travels inside it:
 * {@code version(1) | ephPubLen(2) | ephPub | iv(12) | ciphertext+tag}. The symmetric key is
 * derived from the ECDH shared secret through HKDF-shaped HMAC-SHA256 with a domain
 * separated label.
 */
@Component
public class TransferCrypto {

    /**
     * These constants fix the blob format: a 12-byte IV is the usual GCM nonce size, the 128-bit
     * tag adds 16 bytes to the ciphertext, and a 32-byte key selects AES-256.
     */
    private static final String XDH = "X25519";
    private static final byte VERSION = 1;
    private static final int IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final int KEY_BYTES = 32;
    /**
     * The label is fed into the expand step so the derived key is tied to this use and version;
     * changing it makes blobs already sealed impossible to open.
     */
    private static final byte[] KDF_INFO =
            "layers.transfer.seal.v1".getBytes(StandardCharsets.UTF_8);

    /**
     * One SecureRandom instance supplies every IV.
     */
    private final SecureRandom random = new SecureRandom();

    /** Fresh X25519 keypair. The agreement produces a 32-byte secret. */
    public KeyPair generateKeyPair() {
        try {
            // Any provider error is rethrown unchecked, so callers need not handle checked
            // exceptions.
            return KeyPairGenerator.getInstance(XDH).generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("X25519 is unavailable on this JVM", e);
        }
    }

    public String encodePublic(PublicKey key) {
        // Base64 of the X.509 SubjectPublicKeyInfo encoding, the form decodePublic reads back; for
        // X25519 this is 44 bytes.
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public String encodePrivate(PrivateKey key) {
        // Base64 of the PKCS#8 encoding, the form decodePrivate reads back.
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public PublicKey decodePublic(String base64) {
        try {
            byte[] raw = Base64.getDecoder().decode(base64);
            return KeyFactory.getInstance(XDH).generatePublic(new X509EncodedKeySpec(raw));
        } catch (Exception e) {
            throw new IllegalArgumentException("not a usable X25519 public key", e);
        }
    }

    public PrivateKey decodePrivate(String base64) {
        try {
            byte[] raw = Base64.getDecoder().decode(base64);
            return KeyFactory.getInstance(XDH).generatePrivate(new PKCS8EncodedKeySpec(raw));
        } catch (Exception e) {
            throw new IllegalArgumentException("not a usable X25519 private key", e);
        }
    }

    /** Seals the plaintext for the holder of the given public key and returns the Base64 blob. */
    public String seal(String recipientEncryptionPublicKeyBase64, byte[] plaintext) {
        if (recipientEncryptionPublicKeyBase64 == null || recipientEncryptionPublicKeyBase64.isBlank()) {
            throw new IllegalArgumentException("recipient has no encryption key to seal to");
        }
        try {
            PublicKey recipient = decodePublic(recipientEncryptionPublicKeyBase64);
            KeyPair ephemeral = generateKeyPair();
            // A new ephemeral pair on each call means two seals of the same plaintext to the same
            // recipient use different keys and produce different blobs.
            byte[] shared = agree(ephemeral.getPrivate(), recipient);

            byte[] ephemeralPub = ephemeral.getPublic().getEncoded();
            // The re-encoded recipient key goes into the salt; open() must supply the identical
            // bytes, or the key differs and the GCM tag check fails.
            byte[] symmetric = kdf(shared, ephemeralPub, recipient.getEncoded());
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(symmetric, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, iv));
            byte[] ct = cipher.doFinal(plaintext);

            // Example: a 100-byte plaintext with a 44-byte ephemeral key gives 1 + 2 + 44 + 12 +
            // 116 = 175 bytes before Base64.
            byte[] out = new byte[1 + 2 + ephemeralPub.length + IV_BYTES + ct.length];
            int p = 0;
            out[p++] = VERSION;
            // The length is written big-endian in two bytes, so 44 becomes 0x00, 0x2C.
            out[p++] = (byte) (ephemeralPub.length >> 8);
            out[p++] = (byte) ephemeralPub.length;
            System.arraycopy(ephemeralPub, 0, out, p, ephemeralPub.length);
            p += ephemeralPub.length;
            System.arraycopy(iv, 0, out, p, IV_BYTES);
            p += IV_BYTES;
            System.arraycopy(ct, 0, out, p, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("could not seal payload", e);
        }
    }

    /** Open a sealed blob using our own encryption private key. Fails closed on any tampering. */
    public byte[] open(String ourEncryptionPrivateKeyBase64, String ourEncryptionPublicKeyBase64,
                       String sealedBase64) {
        try {
            byte[] in = Base64.getDecoder().decode(sealedBase64);
            int p = 0;
            // Short-circuit evaluation means p moves past the version byte only when at least
            // three bytes are present.
            if (in.length < 3 || in[p++] != VERSION) {
                throw new IllegalArgumentException("unknown seal version");
            }
            int ephLen = ((in[p++] & 0xff) << 8) | (in[p++] & 0xff);
            // The ephemeral key and IV must fit inside the input before anything is copied; a
            // ciphertext shorter than the 16-byte tag still passes this check and fails later in
            // doFinal.
            if (ephLen <= 0 || p + ephLen + IV_BYTES > in.length) {
                throw new IllegalArgumentException("sealed blob is malformed");
            }
            byte[] ephemeralPub = Arrays.copyOfRange(in, p, p + ephLen);
            p += ephLen;
            byte[] iv = Arrays.copyOfRange(in, p, p + IV_BYTES);
            p += IV_BYTES;
            byte[] ct = Arrays.copyOfRange(in, p, in.length);

            PrivateKey ourPriv = decodePrivate(ourEncryptionPrivateKeyBase64);
            PublicKey ephemeral = KeyFactory.getInstance(XDH)
                    .generatePublic(new X509EncodedKeySpec(ephemeralPub));
            byte[] shared = agree(ourPriv, ephemeral);

            byte[] ourPub = Base64.getDecoder().decode(ourEncryptionPublicKeyBase64);
            // ourPub is used as the raw decoded bytes without re-encoding, so it must equal what
            // seal() got from recipient.getEncoded().
            byte[] symmetric = kdf(shared, ephemeralPub, ourPub);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(symmetric, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, iv));
            // A wrong key or any changed byte makes GCM throw AEADBadTagException, which the catch
            // below rewraps as IllegalArgumentException, so no plaintext is returned.
            return cipher.doFinal(ct);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("could not open sealed payload", e);
        }
    }

    private byte[] agree(PrivateKey priv, PublicKey pub) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance(XDH);
        ka.init(priv);
        // A single phase with lastPhase true completes the two-party agreement, and generateSecret
        // then returns 32 bytes.
        ka.doPhase(pub, true);
        return ka.generateSecret();
    }

    /** HKDF-style extract and expand: HMAC-SHA256 with a salt of SHA-256(ephPub||recipientPub), info label. */
    private byte[] kdf(byte[] shared, byte[] ephemeralPub, byte[] recipientPub) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(ephemeralPub);
        sha.update(recipientPub);
        // Hashing both public keys into the salt ties the derived key to this exact
        // sender-recipient pair.
        byte[] salt = sha.digest();

        // Extract step: HMAC keyed by the salt over the shared secret.
        byte[] prk = hmac(salt, shared);          // extract
        byte[] info = Arrays.copyOf(KDF_INFO, KDF_INFO.length + 1);
        info[KDF_INFO.length] = 0x01;
        // Expand step: HMAC keyed by prk over the label followed by counter byte 0x01, which is
        // HKDF's first block and the only one needed here.
        byte[] okm = hmac(prk, info);             // expand, one block
        // HMAC-SHA256 output is exactly 32 bytes, so copyOf keeps all of it as the AES key.
        return Arrays.copyOf(okm, KEY_BYTES);
    }

    private byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The first argument is the HMAC key and the second is the data, matching how kdf() passes
        // the salt and then prk.
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }
}
