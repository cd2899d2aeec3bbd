package com.eldanix.network.route;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.ContactException;
import com.eldanix.network.contact.NodeEndpointResolver;
import com.eldanix.network.transfer.TransferEnvelopeSender;
import com.eldanix.network.transfer.TransferEnvelopeSigner;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Forwards opaque sealed envelopes to other nodes.
 *
 * <p>The relay only parks the envelope, its signature and the sealed payload
 * and forwards them; it never opens the payload.
 *
 * <p>Relay does not trust the transport blindly either. A forward is accepted
 * only when the envelope's {@code senderNodeId} matches the sender's signed
 * node card <em>and</em> that card passes verification — and the signature +
 * card are parked as received, so the recipient can re-verify the chain
 * itself.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RelayForwardService {

    /**
     * issuedAt may lie up to 5 minutes ahead of this node's clock. Example: at 12:00, 12:04 passes
     * and 12:06 is rejected.
     */
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(5);
    /**
     * After the 8th failed forward, a row is no longer scheduled.
     */
    private static final int MAX_FORWARD_ATTEMPTS = 8;

    /** A cap on a parked blob — the sender is untrusted, and this stops a
     *  verified-but-hostile peer from parking an unbounded one. */
    private static final int MAX_BLOB_CHARS = 256 * 1024;

    private final RelayItemRepository items;
    private final TransferEnvelopeSigner signer;
    private final NodeIdentityService identity;
    private final NodeEndpointResolver endpoints;
    private final TransferEnvelopeSender sender;
    private final ObjectMapper json;

    /**
     * Clamped to at least 1 hour when the expiry is computed.
     */
    @Value("${network.relay.item.ttlHours:72}")
    private long ttlHours;

    /**
     * Accept a sealed envelope for forwarding. Returns the envelope id and its
     * forward status; idempotent by {@code envelopeId} so a retried forward is
     * a no-op, not a duplicate.
     */
    @Transactional
    public Parked accept(Map<String, Object> envelope, String envelopeSignature,
                         String sealedPayload, Map<String, Object> senderNodeCard,
                         String senderCardSignature) {
        if (envelope == null) {
            throw ContactException.invalid("в теле нет блока envelope");
        }
        // envelopeId is the only field that must be present here. The other fields may be null and
        // go into the canonical bytes as they are.
        UUID envelopeId = parseUuid(envelope.get("envelopeId"), "envelopeId");
        String senderNodeId = str(envelope.get("senderNodeId"));
        String recipientNodeId = str(envelope.get("recipientNodeId"));
        String contentTypeRaw = str(envelope.get("contentType"));
        String classification = str(envelope.get("classification"));
        String payloadHash = str(envelope.get("payloadHash"));
        Instant issuedAt = parseInstant(envelope.get("issuedAt"), "issuedAt");
        Instant expiresAt = parseInstant(envelope.get("expiresAt"), "expiresAt");

        // Order matters: verify the card, then tie senderNodeId to the card, then verify the
        // envelope signature under the card's key. Only after that are the recipient and times
        // checked.
        NodeCard card = NodeCard.fromMap(senderNodeCard);
        NodeIdentityService.CardVerification verification =
                identity.verifyForeign(card, senderCardSignature);
        if (!verification.valid()) {
            throw ContactException.invalid("карточка отправителя не прошла проверку: " + verification.reason());
        }

        // The transport sender must be the identity that signed the envelope.
        if (senderNodeId == null || !senderNodeId.equals(card.nodeId())) {
            throw ContactException.invalid("senderNodeId не совпадает с карточкой");
        }
        byte[] canonical = signer.canonicalBytes(envelopeId, senderNodeId, recipientNodeId, contentTypeRaw,
                classification, payloadHash, issuedAt, expiresAt);
        if (!signer.verify(canonical, envelopeSignature, card.publicKey())) {
            throw ContactException.invalid("подпись конверта не подтвердилась");
        }

        if (recipientNodeId == null || recipientNodeId.isBlank()) {
            throw ContactException.invalid("в конверте нет получателя, которому ретранслировать");
        }
        // Relaying to ourselves is meaningless — the envelope is already here.
        if (recipientNodeId.equals(identity.nodeId())) {
            throw ContactException.invalid("объект адресован этому узлу — ретранслировать некуда");
        }

        Instant now = Instant.now();
        if (issuedAt == null || issuedAt.isAfter(now.plus(CLOCK_SKEW))) {
            throw ContactException.invalid("объект датирован будущим");
        }
        // A missing expiresAt is rejected, and expiry gets no clock-skew allowance.
        if (expiresAt == null || expiresAt.isBefore(now)) {
            throw ContactException.invalid("срок действия объекта истёк");
        }

        // The duplicate check runs after full verification, so a replay with a bad signature is
        // still rejected. Two concurrent accepts can both pass this point; the controller resolves
        // the losing insert.
        Optional<RelayItem> known = items.findByEnvelopeId(envelopeId);
        if (known.isPresent()) {
            return new Parked(envelopeId, known.get().getForwardStatus());
        }

        // The received blocks are stored verbatim, so the recipient can re-verify the card and
        // signature itself.
        Map<String, Object> forwardBody = new LinkedHashMap<>();
        forwardBody.put("envelope", envelope);
        forwardBody.put("envelopeSignature", envelopeSignature);
        forwardBody.put("sealedPayload", sealedPayload);
        forwardBody.put("senderNodeCard", senderNodeCard);
        forwardBody.put("senderCardSignature", senderCardSignature);
        String blob = write(forwardBody);
        // The cap applies to the whole serialised body, counted in chars, which is 262,144.
        if (blob.length() > MAX_BLOB_CHARS) {
            throw ContactException.invalid("запечатанный конверт слишком велик для ретрансляции");
        }

        // Date holds milliseconds, so Instants are truncated to match.
        Date nowDate = Date.from(now.truncatedTo(ChronoUnit.MILLIS));
        // Example: with ttlHours 72 the row expires 72 h from now. A ttlHours of 0 or less gives 1
        // h.
        Date expiry = Date.from(now.plus(Duration.ofHours(Math.max(1, ttlHours))).truncatedTo(ChronoUnit.MILLIS));
        // Never outlive the envelope itself.
        if (expiresAt.isBefore(expiry.toInstant())) {
            // Example: an envelope expiring in 2 h caps the row's expiry at that instant.
            expiry = Date.from(expiresAt.truncatedTo(ChronoUnit.MILLIS));
        }

        RelayItem row = RelayItem.builder()
                .id(UUID.randomUUID())
                .envelopeId(envelopeId)
                .recipientNodeId(recipientNodeId)
                .senderNodeId(senderNodeId)
                .sealedEnvelopeBlob(blob)
                .forwardStatus(RelayItem.ForwardStatus.NEW.name())
                .attempts(0)
                .nextForwardAt(nowDate)   // eligible for the next sweep right away
                .createdAt(nowDate)
                .expiresAt(expiry)
                .build();
        items.save(row);
        log.info("network: relay parked envelope {} for {}", envelopeId, recipientNodeId);
        return new Parked(envelopeId, row.getForwardStatus());
    }

    /** Current state of a parked envelope, for the accepting node's idempotency answer. */
    @Transactional(readOnly = true)
    public Parked current(UUID envelopeId) {
        // Returns NEW when no row is visible, not an error.
        return items.findByEnvelopeId(envelopeId)
                .map(r -> new Parked(envelopeId, r.getForwardStatus()))
                .orElse(new Parked(envelopeId, RelayItem.ForwardStatus.NEW.name()));
    }

    /**
     * Forward everything due and purge whatever has expired. Due = new, or
     * failed but with a retry time that has arrived. Forwarded rows are
     * dropped once they expire.
     */
    @Transactional
    public void forwardDue() {
        // One timestamp is used for the whole sweep, so the purge and the forward use the same
        // cut-off.
        Date now = new Date();

        // 1. Purge. Forwarded rows are deleted; anything else that outlived
        //    its expiry is marked expired.
        for (RelayItem row : items.findByExpiresAtBefore(now)) {
            // Forwarded rows are deleted. Any other row becomes EXPIRED with no next time, so step
            // 2 never picks it up.
            if (RelayItem.ForwardStatus.FORWARDED.name().equals(row.getForwardStatus())) {
                items.delete(row);
            } else {
                row.setForwardStatus(RelayItem.ForwardStatus.EXPIRED.name());
                row.setNextForwardAt(null);
                items.save(row);
            }
        }

        // 2. Forward.
        List<String> retriable = List.of(RelayItem.ForwardStatus.NEW.name(),
                RelayItem.ForwardStatus.FAILED.name());
        for (RelayItem row : items.findByForwardStatusInAndNextForwardAtBefore(retriable, now)) {
            // A row can expire between the two reads; don't forward the dead.
            if (row.getExpiresAt() != null && row.getExpiresAt().before(now)) {
                continue;
            }
            // A row that is out of attempts stays FAILED but is no longer scheduled.
            if (row.getAttempts() != null && row.getAttempts() >= MAX_FORWARD_ATTEMPTS) {
                // Out of attempts: stop scheduling it.
                row.setNextForwardAt(null);
                items.save(row);
                continue;
            }
            // All forwards run inside this one sweep transaction.
            forwardOne(row, now);
        }
    }

    private void forwardOne(RelayItem row, Date now) {
        // The attempt is counted before delivery, so every failure path below uses up an attempt.
        row.setAttempts(row.getAttempts() == null ? 1 : row.getAttempts() + 1);
        row.setLastForwardAt(now);

        // An unknown endpoint counts as a failed attempt and backs off like any other failure.
        String endpoint = endpoints.resolve(row.getRecipientNodeId());
        TransferEnvelopeSender.Delivery result;
        if (endpoint == null) {
            result = TransferEnvelopeSender.Delivery.failed(
                    "адрес получателя неизвестен");
        } else {
            Map<String, Object> body = readJson(row.getSealedEnvelopeBlob());
            if (body == null) {
                // The parked blob no longer parses.
                result = TransferEnvelopeSender.Delivery.failed(
                        "запечатанный конверт нечитаем");
            } else {
                result = sender.deliverEnvelope(endpoint, body);
            }
        }

        if (result.ok()) {
            row.setForwardStatus(RelayItem.ForwardStatus.FORWARDED.name());
            row.setNextForwardAt(null);
            row.setLastForwardError(null);
        } else {
            row.setForwardStatus(RelayItem.ForwardStatus.FAILED.name());
            // The error is cut to 500 chars. A blank error is stored as null.
            row.setLastForwardError(trim(result.error(), 500));
            // The 8th failure stops scheduling. Earlier failures back off with attempts 1 to 7.
            if (row.getAttempts() >= MAX_FORWARD_ATTEMPTS) {
                row.setNextForwardAt(null);
            } else {
                row.setNextForwardAt(TransferEnvelopeSender
                        .backoff(now, row.getAttempts()));
            }
        }
        items.save(row);
    }

    /**
     * A serialisation failure throws IllegalStateException, which the controller's
     * ContactException handler does not map.
     */
    private String write(Map<String, Object> map) {
        try {
            return json.writeValueAsString(map);
        } catch (Exception e) {
            throw new IllegalStateException("could not serialise a wire object", e);
        }
    }

    /**
     * A blank or unparsable blob returns null, which forwardOne records as a failed attempt.
     */
    private Map<String, Object> readJson(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return json.readValue(raw, Map.class);
        } catch (Exception e) {
            log.warn("network: unreadable parked relay envelope: {}", e.toString());
            return null;
        }
    }

    private static UUID parseUuid(Object raw, String field) {
        if (raw == null) {
            throw ContactException.invalid("в конверте нет " + field);
        }
        try {
            return UUID.fromString(String.valueOf(raw).trim());
        } catch (RuntimeException e) {
            throw ContactException.invalid(field + " не является UUID");
        }
    }

    /**
     * A missing value returns null so callers can decide. A malformed value is rejected as
     * INVALID.
     */
    private static Instant parseInstant(Object raw, String field) {
        if (raw == null) {
            return null;
        }
        try {
            return Instant.parse(String.valueOf(raw).trim());
        } catch (RuntimeException e) {
            throw ContactException.invalid(field + " не является ISO-8601 датой");
        }
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /**
     * Trims, turns blank into null, and cuts to max chars.
     */
    private static String trim(String s, int max) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.isEmpty()) {
            return null;
        }
        return t.length() <= max ? t : t.substring(0, max);
    }

    /** What a caller needs after committing an envelope to the relay queue. */
    public record Parked(UUID envelopeId, String forwardStatus) {}
}
