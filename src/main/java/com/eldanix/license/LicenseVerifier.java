/*
 * Verifies a license token and turns its claims into a LicenseInfo. The token must be
 * EdDSA-signed, carry a key id found in PinnedPublicKeys.BY_KID, verify against that key, match
 * the expected issuer, audience and product, and be past its not-before time. Policy rejections
 * throw SecurityException; parse errors propagate from the Nimbus library. A missing features
 * claim becomes an empty set. Expiry is only extracted here; LicenseService applies it with the
 * grace period.
 */
package com.eldanix.license;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class LicenseVerifier {

    private static final String EXPECTED_ISS = "Layers Issuer";
    private static final String EXPECTED_PRODUCT = "Layers";
    private static final String EXPECTED_AUD = "layers";

    @SuppressWarnings("unchecked")
    public LicenseInfo verifyText(String jwsText) throws Exception {
        // Trimmed so a newline at the end of a file does not break parsing.
        SignedJWT jws = SignedJWT.parse(jwsText.trim());

        // 1) alg & kid
        if (!JWSAlgorithm.EdDSA.equals(jws.getHeader().getAlgorithm())) {
            throw new SecurityException("Unsupported alg: " + jws.getHeader().getAlgorithm());
        }
        String kid = jws.getHeader().getKeyID();
        // A null kid is rejected the same way as an unknown one.
        OctetKeyPair jwk = (kid != null) ? PinnedPublicKeys.BY_KID.get(kid) : null;
        if (jwk == null) {
            throw new SecurityException("Unknown kid: " + kid);
        }

        // 2) verify signature against the pinned key only
        JWSVerifier verifier = new Ed25519Verifier(jwk);
        if (!jws.verify(verifier)) {
            throw new SecurityException("Invalid license signature");
        }

        // 3) claims
        JWTClaimsSet c = jws.getJWTClaimsSet();

        // issuer / audience / product
        if (!EXPECTED_ISS.equals(c.getIssuer())) {
            throw new SecurityException("Bad issuer");
        }
        // The list must contain the expected audience; others may also be present.
        if (c.getAudience() == null || !c.getAudience().contains(EXPECTED_AUD)) {
            throw new SecurityException("Bad audience");
        }
        if (!EXPECTED_PRODUCT.equals(c.getStringClaim("product"))) {
            throw new SecurityException("Bad product");
        }

        // nbf / exp
        Instant now = Instant.now();
        // A missing nbf means active at once.
        if (c.getNotBeforeTime() != null && now.isBefore(c.getNotBeforeTime().toInstant())) {
            throw new SecurityException("License not active yet");
        }
        // An expired token still passes here; exp is returned for the caller to judge.
        Instant exp = (c.getExpirationTime() != null) ? c.getExpirationTime().toInstant() : null;

        // features
        Set<String> features = new HashSet<>(
                Optional.ofNullable((List<String>) c.getClaim("features")).orElseGet(List::of)
        );

        // optional hw
        Map<String, Object> hw = (Map<String, Object>) c.getClaim("hw");

        // maxSessions claim
        Integer maxSessions = null;
        // Any JSON number is accepted and truncated by intValue, so 5.9 becomes 5; a non-numeric
        // value throws ClassCastException.
        Number ms = (Number) c.getClaim("maxSessions");
        if (ms != null) maxSessions = ms.intValue();

        return new LicenseInfo(
                c.getSubject(),
                features,
                exp,
                c.getJWTID(),
                hw,
                maxSessions
        );
    }

    /**
     * Reads the whole file as UTF-8 and delegates to verifyText; a null path or absent file fails
     * before any parsing.
     */
    public LicenseInfo verifyFile(Path path) throws Exception {
        if (path == null) {
            throw new IllegalArgumentException("license.path is not set");
        }
        if (!Files.exists(path)) {
            throw new NoSuchFileException("License file not found: " + path);
        }
        String txt = Files.readString(path);
        return verifyText(txt);
    }
}
