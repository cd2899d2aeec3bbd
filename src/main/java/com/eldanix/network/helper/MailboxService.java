/*
 * Parks opaque sealed envelopes for a recipient node and releases them when that node proves it
 * holds its card's key. Operators create, re-status and delete per-node bindings. deposit returns
 * the stored status for a known envelopeId; otherwise it needs an ACTIVE binding whose
 * content-type list, together with the recipient's parked count, admits a new PARKED item, which
 * expires after the binding's ttlPolicy or the default. pull checks the card, a clock window and a
 * signature, then moves the node's PARKED items to PULLED and returns them. expireSweep moves
 * overdue PARKED items to EXPIRED, and both pull and the sweep read only PARKED rows.
 */
package com.eldanix.network.helper;

import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeIdentityService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Mailbox helper: parks opaque sealed envelopes for a node that has an active
 * {@link MailboxBinding} here, and releases them when that node pulls with a signed request.
 */
@Service
public class MailboxService {

    private static final Logger log = LoggerFactory.getLogger(MailboxService.class);

    /** Tolerated pull-clock skew. */
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(5);

    /**
     * Binding and item rows are read and written through these repositories; signer builds and
     * checks the pull signature, and identity verifies the foreign node card presented on pull.
     */
    private final MailboxBindingRepository bindings;
    private final MailboxItemRepository items;
    private final MailboxSigner signer;
    private final NodeIdentityService identity;

    /**
     * When false, deposit and pull throw a conflict, while binding management and expireSweep keep
     * working.
     */
    @Value("${network.mailbox.enabled:true}")
    private boolean enabled;

    /**
     * Cap on the UTF-8 byte length of one sealed envelope string; the default 5242880 is 5 × 1024
     * × 1024 bytes.
     */
    @Value("${network.mailbox.item.maxBytes:5242880}")
    private long maxBytes;

    /**
     * Deposit is refused once the recipient already has this many PARKED items: with 500, the box
     * accepts up to 500 and the next deposit is refused until some are pulled or expired.
     */
    @Value("${network.mailbox.item.maxParkedPerRecipient:500}")
    private long maxParkedPerRecipient;

    /**
     * Fallback item lifetime in hours when a binding has no usable ttlPolicy; the default 168 is
     * seven days.
     */
    @Value("${network.mailbox.item.ttlHours:168}")
    private long ttlHours;

    public MailboxService(MailboxBindingRepository bindings, MailboxItemRepository items,
                          MailboxSigner signer, NodeIdentityService identity) {
        this.bindings = bindings;
        this.items = items;
        this.signer = signer;
        this.identity = identity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // ---------------- Bindings ----------------

    public List<MailboxBinding> listBindings() {
        // Newest binding first, ordered by createdAt.
        return bindings.findAllByOrderByCreatedAtDesc();
    }

    @Transactional
    public MailboxBinding createBinding(BindingForm form) {
        // nodeId and mailboxAddress are the only required fields; nodeId is stored trimmed and the
        // address is trimmed and cut to 255 characters.
        if (form == null || form.nodeId() == null || form.nodeId().isBlank()) {
            throw HelperException.invalid("нужен nodeId владельца ящика");
        }
        if (form.mailboxAddress() == null || form.mailboxAddress().isBlank()) {
            throw HelperException.invalid("нужен mailboxAddress");
        }
        // One Date is shared so a fresh row has createdAt equal to updatedAt.
        Date now = new Date();
        // A blank sender policy becomes ANY, any other is upper-cased; blank content types or
        // ttlPolicy become null through trim, and the status string goes through Status.parse with
        // ACTIVE as its fallback.
        MailboxBinding row = MailboxBinding.builder()
                .bindingId(UUID.randomUUID())
                .nodeId(form.nodeId().trim())
                .helperHostId(form.helperHostId())
                .mailboxAddress(trim(form.mailboxAddress(), 255))
                .allowedSendersPolicy(form.allowedSendersPolicy() == null || form.allowedSendersPolicy().isBlank() ? "ANY"
                        : form.allowedSendersPolicy().trim().toUpperCase(Locale.ROOT))
                .allowedContentTypes(trim(form.allowedContentTypes(), 512))
                .ttlPolicy(trim(form.ttlPolicy(), 64))
                .status(MailboxBinding.Status.parse(form.status(), MailboxBinding.Status.ACTIVE).name())
                .createdAt(now)
                .updatedAt(now)
                .build();
        return bindings.save(row);
    }

    @Transactional
    public MailboxBinding updateBindingStatus(UUID bindingId, String status) {
        // An unknown id raises not-found; the new status is parsed the same way as on create, with
        // ACTIVE as fallback.
        MailboxBinding row = bindings.findById(bindingId)
                .orElseThrow(() -> HelperException.notFound("привязка не найдена"));
        row.setStatus(MailboxBinding.Status.parse(status, MailboxBinding.Status.ACTIVE).name());
        row.setUpdatedAt(new Date());
        return bindings.save(row);
    }

    @Transactional
    public void deleteBinding(UUID bindingId) {
        // Looking the row up first makes a missing id surface as not-found instead of passing
        // silently.
        MailboxBinding row = bindings.findById(bindingId)
                .orElseThrow(() -> HelperException.notFound("привязка не найдена"));
        bindings.delete(row);
    }

    // ---------------- Deposit (incoming side) ----------------

    public record Deposit(String envelopeId, String status, boolean idempotent) {
    }

    /**
     * Parks one sealed envelope for recipient node {@code recipientNodeId}. Idempotent on
     * {@code envelopeId} (a resend returns the already-parked item without a second copy). Rejects
     * when there is no active binding for that node, the item is over the size cap, the content type
     * is not in the binding's allow-list, or the recipient's box is full.
     */
    @Transactional
    public Deposit deposit(String recipientNodeId, String envelopeId, String sealedEnvelopeBlob,
                           String contentType, String senderNodeId) {
        // Cheap checks on the switch, the arguments and the size run before any repository query.
        if (!enabled) {
            throw HelperException.conflict("mailbox на этом узле выключен");
        }
        if (recipientNodeId == null || recipientNodeId.isBlank()) {
            throw HelperException.invalid("не указан получатель");
        }
        if (envelopeId == null || envelopeId.isBlank()) {
            throw HelperException.invalid("нет envelopeId");
        }
        if (envelopeId.length() > 128) {
            throw HelperException.invalid("envelopeId слишком длинный");
        }
        if (sealedEnvelopeBlob == null || sealedEnvelopeBlob.isBlank()) {
            throw HelperException.invalid("нет запечатанного конверта");
        }
        // Size counts UTF-8 bytes, not characters, so three Cyrillic letters weigh 6 bytes; the
        // same number is stored as sizeBytes.
        long size = sealedEnvelopeBlob.getBytes(StandardCharsets.UTF_8).length;
        if (size > maxBytes) {
            throw HelperException.invalid("конверт больше допустимого размера");
        }

        // The idempotency lookup comes before the binding, content-type and capacity checks and
        // matches on envelopeId alone, so a resend returns idempotent=true with the stored status,
        // such as PULLED or EXPIRED, even if the binding is now inactive or the box is full.
        Optional<MailboxItem> known = items.findByEnvelopeId(envelopeId.trim());
        if (known.isPresent()) {
            return new Deposit(envelopeId, known.get().getStatus(), true);
        }

        // Only ACTIVE bindings count; if a node has several, the first one the repository returns
        // supplies the content-type list and TTL.
        MailboxBinding binding = bindings.findByNodeIdAndStatus(recipientNodeId, MailboxBinding.Status.ACTIVE.name())
                .stream()
                .findFirst()
                .orElseThrow(() -> HelperException.forbidden("у получателя нет активного ящика на этом узле"));

        if (!contentTypeAllowed(binding.getAllowedContentTypes(), contentType)) {
            throw HelperException.invalid("тип содержимого не принимается этим ящиком");
        }

        long parked = items.countByRecipientNodeIdAndStatus(recipientNodeId, MailboxItem.Status.PARKED.name());
        if (parked >= maxParkedPerRecipient) {
            throw HelperException.rateLimited("ящик получателя переполнен — попробуйте позже");
        }

        // Truncating to milliseconds keeps depositedAt and expiresAt exactly representable as
        // Date.
        Instant depositedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        // Example: ttlPolicy "P2D" gives 48 hours, so expiresAt is depositedAt plus 48 h;
        // Math.max(1, …) below also keeps a zero or negative default ttlHours from creating an
        // item that is already expired.
        long ttlH = ttlFor(binding);
        // Ids are stored trimmed, a blank sender becomes null and contentType is cut to 128
        // characters; the blob is kept exactly as received.
        MailboxItem item = MailboxItem.builder()
                .id(UUID.randomUUID())
                .envelopeId(envelopeId.trim())
                .recipientNodeId(recipientNodeId.trim())
                .senderNodeId(senderNodeId == null || senderNodeId.isBlank() ? null : senderNodeId.trim())
                .mailboxBindingId(binding.getBindingId())
                .contentType(trim(contentType, 128))
                .sealedEnvelopeBlob(sealedEnvelopeBlob)
                .sizeBytes(size)
                .status(MailboxItem.Status.PARKED.name())
                .depositedAt(Date.from(depositedAt))
                .expiresAt(Date.from(depositedAt.plus(Duration.ofHours(Math.max(1, ttlH)))))
                .build();
        items.save(item);
        return new Deposit(envelopeId, MailboxItem.Status.PARKED.name(), false);
    }

    // ---------------- Pull (incoming side reconnect) ----------------

    public record Pulled(String nodeId, List<Map<String, Object>> envelopes) {
    }

    /**
     * Releases the recipient's parked envelopes to {@code nodeId}, after verifying the card
     * signature and the pull signature over {@code (nodeId, pulledAt)} with the node's own key.
     * {@code pulledAt} must lie within the tolerated clock skew of now. Pulled items move to PULLED.
     */
    @Transactional
    public Pulled pull(NodeCard card, String cardSignature, String nodeId, Instant pulledAt, String pullSignature) {
        if (!enabled) {
            throw HelperException.conflict("mailbox на этом узле выключен");
        }
        // The card is verified first because its nodeId and publicKey feed the later checks.
        NodeIdentityService.CardVerification v = identity.verifyForeign(card, cardSignature);
        if (!v.valid()) {
            throw HelperException.forbidden("карточка узла не прошла проверку: " + v.reason());
        }
        // Requiring nodeId to equal the verified card's ties the pull to that card's key.
        if (nodeId == null || !nodeId.equals(card.nodeId())) {
            throw HelperException.forbidden("nodeId не совпадает с карточкой");
        }
        if (pulledAt == null) {
            throw HelperException.invalid("нет pulledAt");
        }
        // pulledAt passes within five minutes either side of the server clock, inclusive: with now
        // at 12:00:00, both 11:55:00 and 12:05:00 pass and 11:54:59 fails. The same signed request
        // therefore passes again only while its pulledAt is still inside this window.
        Instant now = Instant.now();
        if (pulledAt.isAfter(now.plus(CLOCK_SKEW)) || pulledAt.isBefore(now.minus(CLOCK_SKEW))) {
            throw HelperException.invalid("pulledAt слишком далёк от текущего времени");
        }
        // The signature must cover the exact canonical bytes built from nodeId and pulledAt and is
        // checked against the card's public key.
        if (!signer.verify(signer.canonicalBytes(nodeId, pulledAt), pullSignature, card.publicKey())) {
            throw HelperException.forbidden("подпись запроса не подтвердилась");
        }

        // Selection is by status only, so an item past expiresAt is still released until
        // expireSweep has marked it EXPIRED; all released items share one pulledAt, and a second
        // pull returns only items parked since.
        List<MailboxItem> parked = items.findByRecipientNodeIdAndStatus(nodeId, MailboxItem.Status.PARKED.name());
        Date at = new Date();
        List<Map<String, Object>> out = new ArrayList<>();
        for (MailboxItem it : parked) {
            it.setStatus(MailboxItem.Status.PULLED.name());
            it.setPulledAt(at);
            items.save(it);
            out.add(wire(it));
        }
        return new Pulled(nodeId, out);
    }

    // ---------------- Retention sweep ----------------

    /** Marks parked items past their expiry as EXPIRED. Returns how many were swept. */
    @Transactional
    public int expireSweep() {
        // Spring Data's Before is a strict comparison, so an item whose expiresAt equals now
        // exactly waits for the next sweep.
        Date now = new Date();
        int swept = 0;
        List<MailboxItem> due = items.findByStatusAndExpiresAtBefore(MailboxItem.Status.PARKED.name(), now);
        for (MailboxItem it : due) {
            it.setStatus(MailboxItem.Status.EXPIRED.name());
            items.save(it);
            swept++;
        }
        return swept;
    }

    // ---------------- Helpers ----------------

    /** ttlPolicy is either an ISO-8601 duration ("P7D") or a bare number of hours; else default. */
    private long ttlFor(MailboxBinding binding) {
        // Examples: "P7D" gives 168, "PT30M" gives 0 raised to 1, "36" gives 36, "-5" gives 1, and
        // "abc" gives ttlHours. The upper-cased copy only picks the branch; the original trimmed
        // text is what gets parsed.
        String raw = binding == null ? null : binding.getTtlPolicy();
        if (raw == null || raw.isBlank()) {
            return ttlHours;
        }
        try {
            String p = raw.trim().toUpperCase(Locale.ROOT);
            if (p.startsWith("P")) {
                return Math.max(1, Duration.parse(raw.trim()).toHours());
            }
            return Math.max(1, Long.parseLong(raw.trim()));
        } catch (RuntimeException e) {
            return ttlHours;
        }
    }

    /**
     * Exact, case-insensitive match against trimmed comma-separated entries: the list
     * "application/json, Text/Plain" accepts "text/plain" but not "text/plain; charset=utf-8". An
     * empty list accepts anything, while a configured list rejects a missing content type.
     */
    private static boolean contentTypeAllowed(String allowedCsv, String contentType) {
        if (allowedCsv == null || allowedCsv.isBlank()) {
            return true; // no restriction configured
        }
        if (contentType == null || contentType.isBlank()) {
            return false;
        }
        String wanted = contentType.trim().toLowerCase(Locale.ROOT);
        for (String part : allowedCsv.split(",")) {
            if (wanted.equals(part.trim().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * LinkedHashMap keeps the key order and, unlike Map.of, accepts the null senderNodeId; status,
     * expiry and row ids stay out of the wire form, and depositedAt becomes an ISO-8601 UTC
     * string.
     */
    private static Map<String, Object> wire(MailboxItem it) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("envelopeId", it.getEnvelopeId());
        m.put("recipientNodeId", it.getRecipientNodeId());
        m.put("senderNodeId", it.getSenderNodeId());
        m.put("contentType", it.getContentType());
        m.put("sealedEnvelope", it.getSealedEnvelopeBlob());
        m.put("sizeBytes", it.getSizeBytes());
        m.put("depositedAt", iso(it.getDepositedAt()));
        return m;
    }

    private static String iso(Date d) {
        return d == null ? null : d.toInstant().toString();
    }

    /**
     * Trims, turns blank into null and cuts to max characters, so trim("  abcd ", 2) returns "ab".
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

    /** Operator form for a {@link MailboxBinding}. */
    public record BindingForm(String nodeId, UUID helperHostId, String mailboxAddress,
                              String allowedSendersPolicy, String allowedContentTypes, String ttlPolicy,
                              String status) {
    }
}
