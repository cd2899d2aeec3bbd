/*
 * Holds two pinned Ed25519 public keys, each built from a fixed base64url x value and tagged with
 * its key id, and exposes them through an immutable map so a verifier can pick the key named by a
 * token's kid.
 */
package com.eldanix.license;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.util.Base64URL;

import java.util.Map;

/**
 * Pinned Ed25519 public keys for offline license verification, looked up by key id.
 */
public final class PinnedPublicKeys {

 /**
  * Only static members are used, so instances are blocked.
  */
 private PinnedPublicKeys() {}

 private static final String KID_2025_08 = "key-2025-08";
 private static final String KID_SL_2026_09 = "key-sl-2026-09";

 /**
  * Raw base64url public coordinates; changing any character changes the key.
  */
 private static final String X_SL_2026_09 = "XSL1koLtHYkSmUAs5JsVoL735WyzAbIE1Ms9xI4quOo";
 private static final String X_2025_08 = "J9GUyCwe_VFHch1qCxdBdUZhpaT1ekJxchjfRTDYG5E";

 public static final OctetKeyPair KEY_2025_08 =
         new OctetKeyPair.Builder(Curve.Ed25519, new Base64URL(X_2025_08))
                 .keyID(KID_2025_08)
                 .build();

 public static final OctetKeyPair KEY_SL_2026_09 =
         new OctetKeyPair.Builder(Curve.Ed25519, new Base64URL(X_SL_2026_09))
                 .keyID(KID_SL_2026_09)
                 .build();

 /**
  * Map.of rejects duplicate keys, so the two ids must stay distinct; an unknown kid gets null,
  * while a null kid throws.
  */
 public static final Map<String, OctetKeyPair> BY_KID = Map.of(
         KID_2025_08, KEY_2025_08,
         KID_SL_2026_09, KEY_SL_2026_09
 );
}
