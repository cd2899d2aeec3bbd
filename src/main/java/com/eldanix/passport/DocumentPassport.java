package com.eldanix.passport;

/**
 * The signed passport: the payload plus a detached signature over it, the signature algorithm and
 * the id of the signing key.
 */
public record DocumentPassport(
        DocumentPassportPayload payload,
        String signatureAlgorithm,
        String keyId,
        String signatureBase64) {
}
