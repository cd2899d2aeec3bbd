package com.eldanix.network.users;

import com.eldanix.network.NodeCardSigner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;

import org.springframework.stereotype.Component;

/**
 * Builds the canonical bytes of a federated DM control frame and verifies its Ed25519 signature,
 * decoding the sender's public key via {@link NodeCardSigner}. The bytes are domain-separated by a
 * distinct header so a DM signature can never be replayed as anything else.
 *
 * <p>The canonical form binds both node ids, {@code senderRef}/{@code recipientRef}, the op and
 * {@code issuedAt}, so a mutated field fails verification.
 */
@Component
public class NetworkDmControlSigner {

  /**
   * Sent as the first line of the signed bytes; changing it breaks verification of every frame
   * signed under the current value.
   */
  static final String CONTROL_HEADER = "layers.network-user-dm-control.v1";
  private static final String ALG = "Ed25519";

  private final NodeCardSigner keys;

  public NetworkDmControlSigner(NodeCardSigner keys) { this.keys = keys; }

  /**
   * Fields go in a fixed order, one per line, with no trailing newline. A null field is encoded as
   * empty, so null and "" sign identically.
   */
  public byte[] canonicalBytes(String senderNodeId, String recipientNodeId,
                               String senderRef, String recipientRef,
                               String op, Instant issuedAt) {
    StringBuilder sb = new StringBuilder();
    sb.append(CONTROL_HEADER).append('\n');
    sb.append("senderNodeId:").append(nz(senderNodeId)).append('\n');
    sb.append("recipientNodeId:").append(nz(recipientNodeId)).append('\n');
    sb.append("senderRef:").append(nz(senderRef)).append('\n');
    sb.append("recipientRef:").append(nz(recipientRef)).append('\n');
    sb.append("op:").append(nz(op)).append('\n');
    // ISO-8601 UTC text; the receiver must rebuild it from an Instant of the same precision, or
    // the bytes differ.
    sb.append("issuedAt:").append(issuedAt == null ? "" : issuedAt.toString());
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  public boolean verify(byte[] canonical, String signatureBase64, String publicKeyBase64) {
    if (canonical == null || canonical.length == 0) return false;
    if (signatureBase64 == null || signatureBase64.isBlank()) return false;
    if (publicKeyBase64 == null || publicKeyBase64.isBlank()) return false;
    try {
      // A fresh Signature per call because instances are stateful and not thread-safe.
      Signature sig = Signature.getInstance(ALG);
      sig.initVerify(keys.decodePublic(publicKeyBase64));
      sig.update(canonical);
      return sig.verify(Base64.getDecoder().decode(signatureBase64));
    } catch (Exception e) {
      return false;
    }
  }

  private static String nz(String s) { return s == null ? "" : s; }
}
