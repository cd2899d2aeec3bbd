package com.eldanix.network;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Ed25519 keys, the node-card signature ({@link #sign}), and its verification ({@link #verify}).
 *
 * <p>The {@code nd_}/{@code k_} ids are a truncated SHA-256 of the public key, so the network node id
 * is derived from the public key.
 *
 * <p>Keys and signatures are standard X.509/PKCS#8 Ed25519 + SHA-256; the <em>canonical card bytes</em>
 * below are this node's own byte scheme, which a peer must reproduce to verify a card.
 */
@Component
public class NodeCardSigner {

    /** Header literal at the front of every canonical blob. */
    static final String CANONICAL_HEADER = "layers.node-card.v1";

    private static final String ALG = "Ed25519";

    public KeyPair generateKeyPair() {
        try {
            return KeyPairGenerator.getInstance(ALG).generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Ed25519 unavailable in this JVM", e);
        }
    }

    public String encodePublic(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public String encodePrivate(PrivateKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public PublicKey decodePublic(String base64) {
        try {
            byte[] raw = Base64.getDecoder().decode(base64);
            return KeyFactory.getInstance(ALG).generatePublic(new X509EncodedKeySpec(raw));
        } catch (Exception e) {
            throw new IllegalArgumentException("not a usable Ed25519 public key", e);
        }
    }

    public PrivateKey decodePrivate(String base64) {
        try {
            byte[] raw = Base64.getDecoder().decode(base64);
            return KeyFactory.getInstance(ALG).generatePrivate(new PKCS8EncodedKeySpec(raw));
        } catch (Exception e) {
            throw new IllegalArgumentException("not a usable Ed25519 private key", e);
        }
    }

    /** Stable network node id (public-key-derived). */
    public String deriveNodeId(String publicKeyBase64) {
        // SHA-256 gives 64 hex characters and the first 32 are kept, so a node id is "nd_" plus 32
        // characters, 35 in all, which fits the 64-character node_id column.
        return "nd_" + fingerprintHex(publicKeyBase64).substring(0, 32);
    }

    /** Stable key id (public-key-derived). */
    public String deriveKeyId(String publicKeyBase64) {
        // The first 16 hex characters (64 bits of the digest) are kept, so a key id is 18
        // characters long.
        return "k_" + fingerprintHex(publicKeyBase64).substring(0, 16);
    }

    /** SHA-256 fingerprint (hex) of a base64 public key. */
    public String fingerprintHex(String publicKeyBase64) {
        try {
            byte[] raw = Base64.getDecoder().decode(publicKeyBase64);
            // The hash covers the decoded key bytes, not the base64 text.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(raw);
            return toHex(digest);
        } catch (Exception e) {
            // Every failure here becomes IllegalArgumentException, which idMatchesKey catches as a
            // RuntimeException and turns into false.
            throw new IllegalArgumentException("public key is not base64", e);
        }
    }

    /**
     * Canonical, deterministic byte form signed by the node's key. Line-based over the signed fields; a
     * {@code null} and an empty {@code endpoints} both canonicalize to an empty endpoints line.
     * {@code encryptionKey} is appended only when present, so a card without one yields no such line.
     */
    public byte[] canonicalBytes(NodeCard card) {
        StringBuilder sb = new StringBuilder();
        // Line order, labels and separators make up the signed format; changing any of them breaks
        // every signature made before.
        sb.append(CANONICAL_HEADER).append('\n');
        sb.append("nodeId:").append(nz(card.nodeId())).append('\n');
        sb.append("name:").append(nz(card.name())).append('\n');
        sb.append("keyId:").append(nz(card.keyId())).append('\n');
        sb.append("publicKey:").append(nz(card.publicKey())).append('\n');
        // Elements are joined with commas and nothing is escaped, so ["a,b"] and ["a","b"] produce
        // the same bytes.
        sb.append("capabilities:").append(joinList(card.capabilities())).append('\n');
        sb.append("endpoints:").append(joinList(card.endpoints())).append('\n');
        sb.append("version:").append(nz(card.version())).append('\n');
        // There is no newline after issuedAt, and its toString() text is what gets signed.
        sb.append("issuedAt:").append(card.issuedAt() == null ? "" : card.issuedAt().toString());
        // A blank encryptionKey counts as absent, so " " and null produce identical bytes.
        if (card.encryptionKey() != null && !card.encryptionKey().isBlank()) {
            sb.append('\n').append("encryptionKey:").append(card.encryptionKey());
        }
        // The charset is fixed so the bytes do not depend on the platform default.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Sign a card with the node's private key; returns base64 signature over the canonical bytes. */
    public String sign(NodeCard card, PrivateKey privateKey) {
        return signBytes(canonicalBytes(card), privateKey);
    }

    /** Sign already-canonicalized bytes; returns the base64 signature. */
    public String signBytes(byte[] canonical, PrivateKey privateKey) {
        try {
            Signature sig = Signature.getInstance(ALG);
            sig.initSign(privateKey);
            sig.update(canonical);
            return Base64.getEncoder().encodeToString(sig.sign());
        } catch (Exception e) {
            throw new IllegalStateException("could not sign card", e);
        }
    }

    /** Verify {@code signatureBase64} against the card's own embedded {@code publicKey}. */
    public boolean verify(NodeCard card, String signatureBase64) {
        // Returns false before any decoding, so null or blank input never reaches the catch.
        if (card == null || card.publicKey() == null || signatureBase64 == null || signatureBase64.isBlank()) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance(ALG);
            // The key comes from the card itself, so this does not check nodeId against it;
            // idMatchesKey does that.
            sig.initVerify(decodePublic(card.publicKey()));
            sig.update(canonicalBytes(card));
            return sig.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            // Malformed signature / key / anything unexpected == a failed verification, never a throw.
            return false;
        }
    }

    /** True iff the card's {@code nodeId} is self-certifying for its own {@code publicKey}. */
    public boolean idMatchesKey(NodeCard card) {
        if (card == null || card.nodeId() == null || card.publicKey() == null) {
            return false;
        }
        try {
            // The comparison is exact and toHex emits lowercase, so a nodeId written with
            // uppercase hex fails.
            return card.nodeId().equals(deriveNodeId(card.publicKey()));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String joinList(List<String> values) {
        return values == null ? "" : String.join(",", values);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops sign extension: for byte 0xAB, b >> 4 is -6, and -6 & 0xF is 10,
            // which gives 'a'.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
