/*
 * Checks Sign in with Apple identity tokens and returns their claims. The signature must be RS256
 * and must verify against keys fetched from the configured base address plus /auth/keys. The
 * claims must name the expected audience and Apple's issuer and must carry sub, exp and iat.
 * verify throws on any failed check, so a returned claims set has passed them all.
 */
package com.eldanix.auth.desktop;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.net.URL;
import java.util.Set;

public final class AppleIdTokenVerifier {
    private static final String ISSUER = "https://appleid.apple.com";
    private static final String JWKS_PATH = "/auth/keys";

    private final DefaultJWTProcessor<SecurityContext> processor;

    /** baseUri: Apple's sign-in address (apple.base-uri), whose /auth/keys holds the published keys. */
    public AppleIdTokenVerifier(String expectedAudience, String baseUri) throws Exception {
        this(expectedAudience, JWKSourceBuilder.create(new URL(baseUri + JWKS_PATH)).build());
    }

    /**
     * Takes the key source directly; the public constructor builds one from the keys URL and then
     * delegates here.
     */
    AppleIdTokenVerifier(String expectedAudience, JWKSource<SecurityContext> keys) {
        DefaultJWTProcessor<SecurityContext> p = new DefaultJWTProcessor<>();
        p.setJWSKeySelector(new JWSVerificationKeySelector<SecurityContext>(JWSAlgorithm.RS256, keys));
        p.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(
                expectedAudience,
                new JWTClaimsSet.Builder().issuer(ISSUER).build(),
                Set.of("sub", "exp", "iat")
        ));
        this.processor = p;
    }

    public JWTClaimsSet verify(String idToken) throws Exception {
        return processor.process(idToken, null);
    }
}
