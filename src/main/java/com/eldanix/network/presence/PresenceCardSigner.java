package com.eldanix.network.presence;

import com.eldanix.network.NodeCardSigner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Canonical bytes for the organization card, and verification of their Ed25519 signature by the
 * node's key. The card carries no key of its own beyond the node's public key, and the nodeId it
 * names must be derived from the key that verifies it.
 */
@Component
public class PresenceCardSigner {

    /**
     * Part of the signed bytes. Changing it, or the order or format of any line below, invalidates
     * every signature already issued.
     */
    static final String CANONICAL_HEADER = "layers.presence-card.v1";
    private static final String ALG = "Ed25519";

    private final NodeCardSigner keys;

    public PresenceCardSigner(NodeCardSigner keys) {
        this.keys = keys;
    }

    /** The exact bytes the signature covers. Free-text fields are base64-encoded, so a separator or a newline typed into them cannot move another field. */
    public byte[] canonicalBytes(PresenceCard card) {
        StringBuilder sb = new StringBuilder();
        sb.append(CANONICAL_HEADER).append('\n');
        sb.append("nodeId:").append(nz(card.nodeId())).append('\n');
        sb.append("displayName:").append(b64(card.displayName())).append('\n');
        sb.append("handle:").append(nz(card.handle())).append('\n');
        sb.append("actorKind:").append(nz(card.actorKind())).append('\n');
        sb.append("description:").append(b64(card.description())).append('\n');
        sb.append("website:").append(nz(card.website())).append('\n');
        sb.append("logoRef:").append(nz(card.logoRef())).append('\n');
        sb.append("visibility:").append(nz(card.visibility())).append('\n');
        sb.append("lifecycleStatus:").append(nz(card.lifecycleStatus())).append('\n');
        sb.append("category:").append(b64(card.category())).append('\n');
        sb.append("tags:").append(join(card.tags())).append('\n');
        sb.append("region:").append(nz(card.region())).append('\n');
        sb.append("language:").append(nz(card.language())).append('\n');
        // Every contact is signed whole, including opening hours.
        for (PrimaryContactCard contact : card.primaryContacts()) {
            // Contacts are signed in list order, so reordering them changes the bytes. Fields are
            // joined with '|', and the free-text ones are base64-encoded.
            sb.append("contact:")
                    .append(nz(contact.label())).append('|')
                    .append(nz(contact.kind())).append('|')
                    .append(b64(contact.displayName())).append('|')
                    .append(b64(contact.address())).append('|')
                    .append(join(contact.actions())).append('|')
                    .append(b64(contact.workingHours())).append('|')
                    .append(b64(contact.description()))
                    .append('\n');
        }
        sb.append("endpoints:").append(join(card.endpoints())).append('\n');
        sb.append("keyId:").append(nz(card.keyId())).append('\n');
        sb.append("publicKey:").append(nz(card.publicKey())).append('\n');
        sb.append("version:").append(nz(card.version())).append('\n');
        // The last line has no trailing newline.
        sb.append("updatedAt:").append(card.updatedAt() == null ? "" : card.updatedAt().toString());
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Verifies that {@code signatureBase64} was made over this card's canonical bytes by the key the
     * card itself carries, and that the carried key is the one {@code nodeId} is derived from.
     */
    public boolean verify(PresenceCard card, String signatureBase64) {
        // A missing key, signature or nodeId returns false rather than throwing.
        if (card == null || card.publicKey() == null || card.publicKey().isBlank()) return false;
        if (signatureBase64 == null || signatureBase64.isBlank()) return false;
        if (card.nodeId() == null) return false;
        try {
            // Without this check the signature proves only that *someone* signed the card.
            if (!card.nodeId().equals(keys.deriveNodeId(card.publicKey()))) return false;
            // Any failure decoding the key or the base64 signature, or inside the provider, ends
            // in false through the catch below.
            Signature signature = Signature.getInstance(ALG);
            signature.initVerify(keys.decodePublic(card.publicKey()));
            signature.update(canonicalBytes(card));
            return signature.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            return false;
        }
    }

    private static String b64(String value) {
        // Null and empty both encode to an empty field, as in nz, so a card read back with "" in
        // place of null still verifies.
        return value == null || value.isEmpty() ? "" : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String join(List<String> values) {
        return values == null ? "" : String.join(",", values);
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
