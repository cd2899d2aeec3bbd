/*
 * Sends objects to other nodes and manages the codes this node hands out for receiving. send and
 * sendToPerson check the recipient's relation and encryption key, build the plaintext, and pass it
 * to seal, which saves a signed OUTBOUND row and makes one delivery attempt. retry and the
 * scheduled redeliverDue run attemptDelivery again on stored rows. Each attempt rebuilds the wire
 * body from the row and updates its status, attempt count and next time. The row and its sealed
 * blob in the blob store are the state these paths share. Receive codes are minted, listed and
 * revoked separately; only their hash and fingerprint are stored.
 */
package com.eldanix.network.transfer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.ContactException;
import com.eldanix.network.contact.ContactStatus;
import com.eldanix.network.contact.NetworkContact;
import com.eldanix.network.contact.NetworkContactRepository;
import com.eldanix.network.contact.NetworkContactService;
import com.eldanix.network.route.RouteEngine;
import com.eldanix.network.route.RouteHop;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The sending side of moving an object to another installation, and this node's receive codes.
 *
 * <p>An object is sealed for the recipient's encryption key ({@link TransferCrypto}), described
 * by a signed envelope ({@link TransferEnvelopeSigner}, the eight-field form) and saved as an
 * OUTBOUND {@link TransferItem} before the first attempt. Delivery follows the {@link RouteEngine}
 * plan: direct to {@code /v1/network/transfer/inbound}, a relay, or the recipient's mailbox; a
 * file's sealed bytes go only directly, to {@code /v1/network/transfer/blob/{envelopeId}}. The
 * recipient's signed verdict comes back through {@link TransferInboundService#receiveReceipt}.
 */
@Service
public class TransferService {

    private static final Logger log = LoggerFactory.getLogger(TransferService.class);

    /**
     * Direction string that marks rows owned by this sending side; get and the listings filter on
     * it.
     */
    static final String OUTBOUND = TransferItem.Direction.OUTBOUND.name();
    /**
     * Once the attempt counter reaches this after a failure, the item becomes FAILED and is no
     * longer scheduled.
     */
    private static final int MAX_DELIVERY_ATTEMPTS = 8;
    /**
     * Delivery statuses that redeliverDue picks up when their next attempt is due.
     */
    private static final List<String> REDELIVERABLE = List.of(
            TransferItem.DeliveryStatus.NEW.name(), TransferItem.DeliveryStatus.FAILED.name());
    /** Statuses after which nothing more is sent. */
    private static final List<String> FINAL = List.of(
            TransferItem.Status.ACCEPTED.name(), TransferItem.Status.REJECTED.name(),
            TransferItem.Status.EXPIRED.name(), TransferItem.Status.CANCELLED.name(),
            TransferItem.Status.FAILED.name());

    private final TransferItemRepository items;
    private final ReceiveCapabilityRepository codes;
    private final ReceiveCodeTokens tokens;
    private final TransferPayloadFactory payloads;
    private final TransferCrypto crypto;
    private final TransferEnvelopeSigner signer;
    private final TransferEnvelopeSender sender;
    private final TransferBlobStore blobs;
    private final RecipientCardResolver cards;
    private final RouteEngine routes;
    private final NetworkContactRepository contacts;
    private final NetworkContactService contactService;
    private final NodeIdentityService identity;
    private final TransferJournal journal;
    private final ObjectMapper json;

    /** Lifetime of a sent object, from issue. */
    @Value("${network.transfer.ttlHours:168}")
    private long ttlHours;

    /** Longest life a receive code may be given. */
    @Value("${network.transfer.receiveCode.maxTtlMinutes:10080}")
    private long maxCodeTtlMinutes;

    public TransferService(TransferItemRepository items, ReceiveCapabilityRepository codes,
                           ReceiveCodeTokens tokens, TransferPayloadFactory payloads, TransferCrypto crypto,
                           TransferEnvelopeSigner signer, TransferEnvelopeSender sender, TransferBlobStore blobs,
                           RecipientCardResolver cards, RouteEngine routes, NetworkContactRepository contacts,
                           NetworkContactService contactService, NodeIdentityService identity,
                           TransferJournal journal, ObjectMapper json) {
        this.items = items;
        this.codes = codes;
        this.tokens = tokens;
        this.payloads = payloads;
        this.crypto = crypto;
        this.signer = signer;
        this.sender = sender;
        this.blobs = blobs;
        this.cards = cards;
        this.routes = routes;
        this.contacts = contacts;
        this.contactService = contactService;
        this.identity = identity;
        this.journal = journal;
        this.json = json;
    }

    /** Where to send: a contact, or a node id; a receive code minted by the recipient admits a sender it has not confirmed. */
    public record Target(UUID contactId, String nodeId, String receiveCode) {
    }

    /** A freshly minted receive code; {@code code} is shown this once and never stored. */
    public record MintedCode(String code, String fingerprint, Date expiresAt, UUID id) {
    }

    // --- Sending ---

    @Transactional
    public TransferItem send(Target target, TransferItem.ContentType type, TransferPayloadFactory.Source source,
                             String classificationRaw, String actor) {
        // A contact id, or a non-blank node id, is required; a receive code alone does not name a
        // recipient.
        if (target == null || (target.contactId() == null && isBlank(target.nodeId()))) {
            throw ContactException.invalid("нужно указать contactId или nodeId получателя");
        }
        NetworkContact contact;
        String remoteNodeId;
        if (target.contactId() != null) {
            contact = contactService.live(target.contactId());
            remoteNodeId = contact.getRemoteNodeId();
        } else {
            // A node id with no live contact is allowed; contact stays null, and the relation
            // counts as DISCOVERED below.
            remoteNodeId = target.nodeId().trim();
            contact = contacts.findByRemoteNodeId(remoteNodeId).filter(c -> c.getDeletedAt() == null).orElse(null);
        }
        if (isBlank(remoteNodeId)) {
            throw ContactException.invalid("у получателя нет идентификатора узла");
        }
        // Compared after trimming, so a padded copy of this node's own id is still refused.
        if (remoteNodeId.equals(identity.nodeId())) {
            throw ContactException.invalid("нельзя отправить объект самому себе");
        }
        ContactStatus status = contact == null ? ContactStatus.DISCOVERED : contactService.statusOf(contact);
        if (status == ContactStatus.BLOCKED) {
            throw ContactException.conflict("контакт заблокирован — сначала снимите блокировку");
        }
        String receiveCode = isBlank(target.receiveCode()) ? null : target.receiveCode().trim();
        // Without a code the recipient takes objects only from nodes that confirmed it.
        if (receiveCode == null && status != ContactStatus.MUTUAL_CONFIRMED
                && status != ContactStatus.REMOTE_ONLY_CONFIRMED) {
            throw ContactException.conflict("получатель не подтвердил контакт — нужен его код приёма");
        }
        // The card is resolved before the payload is built, so an unreachable recipient never
        // causes file bytes to be loaded.
        NodeCard card = cards.resolve(remoteNodeId);
        if (card == null || isBlank(card.encryptionKey())) {
            throw ContactException.invalid("неизвестен ключ шифрования получателя — обновите его карточку");
        }

        TransferPayloadFactory.Built built = payloads.build(type, source);
        // A missing or unknown classification falls back to INTERNAL.
        TransferItem.Classification classification =
                TransferItem.Classification.parse(classificationRaw, TransferItem.Classification.INTERNAL);
        // The display name comes from the contact's stored snapshot, or from the card when there
        // is no contact.
        return seal(remoteNodeId, card, contact == null ? card.name() : contact.getDisplayNameSnapshot(), status,
                type, classification, built, receiveCode, null, null, null, actor);
    }

    /**
     * A person-addressed item (a DM message or file, a channel post or control) sent on behalf of a
     * local user to a user or channel on a confirmed node. {@code content} becomes the sealed
     * payload; for FILE the attachment's bytes travel beside it as a sealed blob. The principals and
     * the sender's user card are bound into the envelope signature (the PERSON block).
     */
    public record PersonItem(String remoteNodeId, TransferItem.ContentType type, Map<String, Object> content,
                             UUID attachmentId, String senderPrincipal, String recipientPrincipal,
                             String senderUserJson) {
    }

    /**
     * Unlike send there is no receive-code path: the recipient's node must be confirmed, and the
     * failure is forbidden, not conflict.
     */
    public TransferItem sendToPerson(PersonItem item, String actor) {
        String remoteNodeId = item.remoteNodeId() == null ? null : item.remoteNodeId().trim();
        if (isBlank(remoteNodeId) || remoteNodeId.equals(identity.nodeId())) {
            throw ContactException.invalid("у получателя нет другого узла");
        }
        if (isBlank(item.recipientPrincipal())) {
            throw ContactException.invalid("не указан получатель на узле");
        }
        NetworkContact contact = contacts.findByRemoteNodeId(remoteNodeId)
                .filter(c -> c.getDeletedAt() == null).orElse(null);
        ContactStatus status = contact == null ? ContactStatus.DISCOVERED : contactService.statusOf(contact);
        if (status != ContactStatus.MUTUAL_CONFIRMED && status != ContactStatus.REMOTE_ONLY_CONFIRMED) {
            throw ContactException.forbidden("организация получателя не подтверждена");
        }
        NodeCard card = cards.resolve(remoteNodeId);
        if (card == null || isBlank(card.encryptionKey())) {
            throw ContactException.invalid("неизвестен ключ шифрования получателя — обновите его карточку");
        }
        Map<String, Object> p = new LinkedHashMap<>();
        TransferPayloadFactory.FileBlob file = null;
        if (item.type() == TransferItem.ContentType.FILE) {
            // For a file, the factory is reused to load and describe the attachment; its JSON
            // (contentType, title, file) becomes the base map.
            TransferPayloadFactory.Built described = payloads.build(TransferItem.ContentType.FILE,
                    new TransferPayloadFactory.Source(null, null, null, null, item.attachmentId()));
            p.putAll(readJson(new String(described.plaintext(), StandardCharsets.UTF_8)));
            file = described.file();
        }
        p.put("contentType", item.type().name());
        // Caller content is merged last, so it overrides the factory's keys, including "title" and
        // "file".
        if (item.content() != null) p.putAll(item.content());
        Object title = p.get("title") != null ? p.get("title") : p.get("text");
        // The title is "title", else "text", else the type name; e.g. content {"text":"hi\nthere"}
        // with no title gives "hi". It is then capped at 200 chars.
        String titleText = title == null ? item.type().name() : String.valueOf(title).lines().findFirst().orElse("");
        TransferPayloadFactory.Built built = new TransferPayloadFactory.Built(cut(titleText, 200),
                writeBytes(p), file);
        // Person items are always INTERNAL and carry no receive code; the principals and user card
        // go into the signature.
        return seal(remoteNodeId, card, contact == null ? card.name() : contact.getDisplayNameSnapshot(), status,
                item.type(), TransferItem.Classification.INTERNAL, built, null,
                item.senderPrincipal(), item.recipientPrincipal(), item.senderUserJson(), actor);
    }

    /** Seals, signs, stores and makes the first delivery attempt of an outbound object. */
    private TransferItem seal(String remoteNodeId, NodeCard card, String recipientName, ContactStatus status,
                              TransferItem.ContentType type, TransferItem.Classification classification,
                              TransferPayloadFactory.Built built, String receiveCode, String senderPrincipal,
                              String recipientPrincipal, String senderUserJson, String actor) {
        // A fresh envelope id per send, so a retry of the same row keeps its id while a second
        // send gets a new one.
        UUID envelopeId = UUID.randomUUID();
        // Millisecond precision: what is signed must survive storage as Date and come back equal.
        Instant issuedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        // issuedAt and expiresAt are both signed, so they are fixed here once and reused for every
        // attempt.
        Instant expiresAt = issuedAt.plus(Duration.ofHours(Math.max(1, ttlHours)));
        String sealed = crypto.seal(card.encryptionKey(), built.plaintext());
        // The hash is of the plaintext, not the sealed text, so the recipient can check it after
        // opening.
        String payloadHash = TransferPayloadFactory.sha256Hex(built.plaintext());
        String me = identity.nodeId();
        String envelopeSignature = identity.signCanonical(signer.canonicalBytes(envelopeId, me, remoteNodeId,
                type.name(), classification.name(), payloadHash, issuedAt, expiresAt,
                senderPrincipal, recipientPrincipal, senderUserJson));
        UUID blobId = null;
        // The file bytes are sealed to the same key, independently of the payload, and stored as
        // the US-ASCII bytes of the sealed string; the row keeps only the blob id.
        if (built.file() != null) {
            blobId = UUID.randomUUID();
            blobs.write(blobId, crypto.seal(card.encryptionKey(), built.file().bytes())
                    .getBytes(StandardCharsets.US_ASCII));
        }
        // Our signed card is stored on the row, so every attempt sends the same card and
        // signature.
        NodeIdentityService.SignedNodeCard ourCard = identity.signedCard();
        Date now = new Date();
        TransferItem row = TransferItem.builder()
                .id(UUID.randomUUID())
                .envelopeId(envelopeId)
                .direction(OUTBOUND)
                .contentType(type.name())
                .classification(classification.name())
                .senderNodeId(me)
                .recipientNodeId(remoteNodeId)
                .senderPrincipal(senderPrincipal)
                .recipientPrincipal(recipientPrincipal)
                .senderUserJson(senderUserJson)
                .sealedPayload(sealed)
                .payloadHash(payloadHash)
                .blobId(blobId)
                .title(cut(built.title(), 512))
                .senderCardJson(write(ourCard.card().toMap()))
                .senderCardSignature(ourCard.signature())
                .envelopeSignature(envelopeSignature)
                // On an outbound row this holds the recipient's code as given, repeated on every
                // delivery attempt; the recipient keeps only its hash.
                .receiveCodeHash(receiveCode)
                .status(TransferItem.Status.NEW.name())
                .deliveryStatus(TransferItem.DeliveryStatus.NEW.name())
                .deliveryAttempts(0)
                .issuedAt(Date.from(issuedAt))
                .expiresAt(Date.from(expiresAt))
                .createdAt(now)
                .updatedAt(now)
                .build();
        // Saved before the first attempt; attemptDelivery updates and saves the same row again.
        row = items.save(row);
        journal.record(TransferEvent.Event.ENVELOPE_SENT, actor, envelopeId, type.name(), remoteNodeId,
                recipientName, null);
        // The delivery result is not checked here; the caller reads the outcome from the row's
        // status and delivery status.
        attemptDelivery(row, status);
        return row;
    }

    public List<TransferItem> listOutbox(String status) {
        // A status filter is trimmed and upper-cased, so "accepted" matches ACCEPTED.
        return isBlank(status)
                ? items.findByDirectionOrderByCreatedAtDesc(OUTBOUND)
                : items.findByDirectionAndStatusOrderByCreatedAtDesc(OUTBOUND, status.trim().toUpperCase(Locale.ROOT));
    }

    public TransferItem get(UUID envelopeId) {
        // A row with this envelope id that is not OUTBOUND counts as not found.
        return items.findByEnvelopeId(envelopeId)
                .filter(i -> OUTBOUND.equals(i.getDirection()))
                .orElseThrow(() -> ContactException.notFound("объект не найден"));
    }

    /** Another delivery attempt now, for an object not yet delivered. */
    @Transactional
    public TransferItem retry(UUID envelopeId, String actor) {
        TransferItem row = get(envelopeId);
        // Only a FAILED terminal status can be retried; ACCEPTED, REJECTED, EXPIRED and CANCELLED
        // are refused.
        if (FINAL.contains(row.getStatus()) && !TransferItem.Status.FAILED.name().equals(row.getStatus())) {
            throw ContactException.conflict("объект уже в конечном состоянии " + row.getStatus());
        }
        if (TransferItem.DeliveryStatus.DELIVERED.name().equals(row.getDeliveryStatus())) {
            throw ContactException.conflict("объект уже доставлен");
        }
        if (row.getExpiresAt() != null && row.getExpiresAt().before(new Date())) {
            throw ContactException.conflict("срок действия объекта истёк");
        }
        // Resetting the counter gives the row a fresh run of MAX_DELIVERY_ATTEMPTS before it can
        // become FAILED again.
        row.setDeliveryAttempts(0);
        row.setStatus(TransferItem.Status.NEW.name());
        // The relation is looked up again, so a confirmation or block since the first send changes
        // the route plan.
        attemptDelivery(row, relationOf(row.getRecipientNodeId()));
        // Recorded whatever the outcome; the row itself carries success or failure.
        journal.record(TransferEvent.Event.ENVELOPE_SENT, actor, envelopeId, row.getContentType(),
                row.getRecipientNodeId(), null, Map.of("retry", true));
        return row;
    }

    /** Cancels an object that has not been handed over yet. */
    @Transactional
    public TransferItem cancel(UUID envelopeId, String actor) {
        TransferItem row = get(envelopeId);
        // Once any hop has taken the object, cancelling is refused, even if it only reached a
        // relay or mailbox.
        if (TransferItem.DeliveryStatus.DELIVERED.name().equals(row.getDeliveryStatus())
                || FINAL.contains(row.getStatus())) {
            throw ContactException.conflict("объект уже передан или завершён — отменить нельзя");
        }
        Date now = new Date();
        row.setStatus(TransferItem.Status.CANCELLED.name());
        // Clearing the next time keeps redeliverDue from picking the row up again.
        row.setNextDeliveryAt(null);
        row.setDecidedAt(now);
        row.setDecidedBy(actor);
        row.setUpdatedAt(now);
        // The sealed file bytes are removed along with the cancel.
        blobs.delete(row.getBlobId());
        return items.save(row);
    }

    /** One pass over outbound objects whose next attempt is due. */
    @Transactional
    public void redeliverDue() {
        Date now = new Date();
        // Only rows whose delivery status is NEW or FAILED and whose next attempt time is already
        // past are returned.
        for (TransferItem row : items.findByDirectionAndDeliveryStatusInAndNextDeliveryAtBefore(
                OUTBOUND, REDELIVERABLE, now)) {
            // A final or expired row gets its schedule cleared instead of a send, so it drops out
            // of later passes.
            if (FINAL.contains(row.getStatus())
                    || (row.getExpiresAt() != null && row.getExpiresAt().before(now))) {
                // Nothing more to send; expiry itself is marked by the expiry sweep.
                row.setNextDeliveryAt(null);
                items.save(row);
                continue;
            }
            // Each failed attempt is journaled, including ones that only reschedule.
            if (!attemptDelivery(row, relationOf(row.getRecipientNodeId()))) {
                journal.record(TransferEvent.Event.DELIVERY_FAILED, "system", row.getEnvelopeId(),
                        row.getContentType(), row.getRecipientNodeId(), null,
                        details("attempts", row.getDeliveryAttempts(), "error", row.getLastDeliveryError()));
            }
        }
    }

    /** The wire and owner view of a transfer row (no sealed content). */
    public Map<String, Object> payload(TransferItem row) {
        // Sealed payload, signatures, blob id and receive code are left out; "hasFile" only says
        // whether a blob exists.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("envelopeId", row.getEnvelopeId() == null ? null : row.getEnvelopeId().toString());
        m.put("direction", row.getDirection());
        m.put("contentType", row.getContentType());
        m.put("classification", row.getClassification());
        m.put("title", row.getTitle());
        m.put("status", row.getStatus());
        m.put("deliveryStatus", row.getDeliveryStatus());
        m.put("deliveryAttempts", row.getDeliveryAttempts());
        m.put("lastDeliveryError", row.getLastDeliveryError());
        m.put("senderNodeId", row.getSenderNodeId());
        m.put("recipientNodeId", row.getRecipientNodeId());
        m.put("hasFile", row.getBlobId() != null);
        m.put("issuedAt", iso(row.getIssuedAt()));
        m.put("expiresAt", iso(row.getExpiresAt()));
        m.put("decidedAt", iso(row.getDecidedAt()));
        m.put("decidedBy", row.getDecidedBy());
        m.put("createdAt", iso(row.getCreatedAt()));
        m.put("updatedAt", iso(row.getUpdatedAt()));
        return m;
    }

    // --- Receive codes ---

    @Transactional
    public MintedCode createReceiveCode(List<String> allowedContentTypes, long ttlMinutes, Integer maxUses,
                                        String actor) {
        List<String> allowed = new ArrayList<>();
        // A null list stores no restriction; an unknown name fails the whole request and repeats
        // are kept once.
        if (allowedContentTypes != null) {
            for (String raw : allowedContentTypes) {
                TransferItem.ContentType t = TransferItem.ContentType.parse(raw);
                if (t == null) throw ContactException.invalid("неизвестный тип содержимого: " + raw);
                if (!allowed.contains(t.name())) allowed.add(t.name());
            }
        }
        // The clamp lies between 1 and maxCodeTtlMinutes: 0 or -5 gives 1, 20000 with the default
        // max gives 10080.
        long ttl = Math.max(1, Math.min(ttlMinutes, Math.max(1, maxCodeTtlMinutes)));
        String code = tokens.mint();
        // Only the hash and its fingerprint are saved; the plain code cannot be recovered later.
        String hash = tokens.hash(code);
        Date now = new Date();
        Date expiresAt = Date.from(now.toInstant().plus(Duration.ofMinutes(ttl)));
        ReceiveCapability row = codes.save(ReceiveCapability.builder()
                .id(UUID.randomUUID())
                .codeHash(hash)
                .codeFingerprint(tokens.fingerprintOfHash(hash))
                .recipientNodeId(identity.nodeId())
                .allowedContentTypes(allowed.isEmpty() ? null : String.join(",", allowed))
                .maxUses(maxUses == null ? 1 : Math.max(1, maxUses))
                .usedCount(0)
                .status(ReceiveCapability.Status.ACTIVE.name())
                .createdBy(actor)
                .createdAt(now)
                .expiresAt(expiresAt)
                .build());
        // This response is the only place the plain code appears.
        return new MintedCode(code, row.getCodeFingerprint(), row.getExpiresAt(), row.getId());
    }

    public List<Map<String, Object>> listReceiveCodes() {
        return codes.findAllByOrderByCreatedAtDesc().stream().map(this::codeView).toList();
    }

    @Transactional
    public Map<String, Object> revokeReceiveCode(UUID id, String actor) {
        ReceiveCapability row = codes.findById(id)
                .orElseThrow(() -> ContactException.notFound("код приёма не найден"));
        // Revoking a code that is not ACTIVE changes nothing and returns its current view.
        if (ReceiveCapability.Status.ACTIVE.name().equals(row.getStatus())) {
            row.setStatus(ReceiveCapability.Status.REVOKED.name());
            row = codes.save(row);
            log.info("network: receive code {} revoked by {}", row.getCodeFingerprint(), actor);
        }
        return codeView(row);
    }

    private Map<String, Object> codeView(ReceiveCapability c) {
        // Expiry is only worked out for display; the stored status stays ACTIVE until something
        // else changes it.
        boolean lapsed = ReceiveCapability.Status.ACTIVE.name().equals(c.getStatus())
                && c.getExpiresAt() != null && c.getExpiresAt().before(new Date());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.getId().toString());
        m.put("fingerprint", c.getCodeFingerprint());
        m.put("allowedContentTypes", c.getAllowedContentTypes() == null ? List.of()
                : Arrays.asList(c.getAllowedContentTypes().split(",")));
        m.put("maxUses", c.getMaxUses());
        m.put("usedCount", c.getUsedCount());
        m.put("status", lapsed ? ReceiveCapability.Status.EXPIRED.name() : c.getStatus());
        m.put("createdBy", c.getCreatedBy());
        m.put("createdAt", iso(c.getCreatedAt()));
        m.put("expiresAt", iso(c.getExpiresAt()));
        return m;
    }

    // --- Delivery ---

    /**
     * One attempt along the route plan, the outcome recorded on the row. A file goes only on a
     * direct hop, envelope first and then its sealed bytes.
     */
    private boolean attemptDelivery(TransferItem row, ContactStatus relation) {
        Date now = new Date();
        // The counter goes up before any hop is tried, so a row with no route still uses up an
        // attempt.
        row.setDeliveryAttempts(row.getDeliveryAttempts() == null ? 1 : row.getDeliveryAttempts() + 1);
        row.setLastDeliveryAt(now);
        TransferItem.ContentType type = TransferItem.ContentType.parse(row.getContentType());
        TransferItem.Classification classification =
                TransferItem.Classification.parse(row.getClassification(), TransferItem.Classification.INTERNAL);
        boolean file = row.getBlobId() != null;
        // Built once per attempt from the stored row and shared by all hops, so every hop carries
        // the same signed envelope.
        Map<String, Object> wire = wireBody(row);
        List<String> errors = new ArrayList<>();
        RouteHop.Mode deliveredBy = null;
        // Hops are tried in the plan's order and the first success ends the loop.
        for (RouteHop hop : routes.route(row.getRecipientNodeId(), type, classification, relation)) {
            // A DEFERRED hop ends this attempt; later hops in the plan are not tried.
            if (hop.mode() == RouteHop.Mode.DEFERRED) break;
            // A file needs its blob uploaded to the recipient itself, so relay and mailbox hops
            // are skipped for it.
            if (file && hop.mode() != RouteHop.Mode.DIRECT) continue;
            // A relay forwards only the signed envelope, not the receive code that admits us.
            if (wire.containsKey("receiveCode") && hop.mode() == RouteHop.Mode.RELAY) continue;
            TransferEnvelopeSender.Delivery d = switch (hop.mode()) {
                case DIRECT -> sender.deliverEnvelope(hop.endpoint(), wire);
                case RELAY -> sender.deliverToRelay(hop.endpoint(), wire);
                case MAILBOX -> sender.deliverToMailbox(hop.endpoint(), row.getRecipientNodeId(),
                        row.getEnvelopeId().toString(), write(wire), row.getContentType(), row.getSenderNodeId());
                case DEFERRED -> TransferEnvelopeSender.Delivery.failed("deferred");
            };
            // The blob goes to the same endpoint only after the envelope was accepted; a blob
            // failure marks the whole hop failed and the next hop is tried.
            if (d.ok() && file) {
                d = deliverBlob(hop.endpoint(), row);
            }
            if (d.ok()) {
                deliveredBy = hop.mode();
                break;
            }
            // Each failed hop adds "MODE endpoint: error", and the messages are joined for
            // lastDeliveryError.
            errors.add(hop.mode() + " " + hop.endpoint() + ": " + d.error());
        }
        if (deliveredBy != null) {
            row.setDeliveryStatus(TransferItem.DeliveryStatus.DELIVERED.name());
            // Handed to the recipient itself, or to a relay/mailbox that passes it on.
            row.setStatus(deliveredBy == RouteHop.Mode.DIRECT
                    ? TransferItem.Status.DELIVERED.name() : TransferItem.Status.SENT.name());
            row.setLastDeliveryError(null);
            row.setNextDeliveryAt(null);
        } else {
            row.setDeliveryStatus(TransferItem.DeliveryStatus.FAILED.name());
            // With no hop tried at all, the stored error says there is no route; otherwise joined
            // errors are capped at 500 chars.
            row.setLastDeliveryError(cut(errors.isEmpty() ? "нет маршрута до получателя" : String.join("; ", errors), 500));
            // E.g. the 8th failure sets FAILED with no next time; the 3rd sets DEFERRED with a
            // backoff computed from 3.
            if (row.getDeliveryAttempts() >= MAX_DELIVERY_ATTEMPTS) {
                row.setStatus(TransferItem.Status.FAILED.name());
                row.setNextDeliveryAt(null);
            } else {
                row.setStatus(TransferItem.Status.DEFERRED.name());
                row.setNextDeliveryAt(TransferEnvelopeSender.backoff(now, row.getDeliveryAttempts()));
            }
        }
        row.setUpdatedAt(now);
        items.save(row);
        return deliveredBy != null;
    }

    private TransferEnvelopeSender.Delivery deliverBlob(String endpoint, TransferItem row) {
        // If the stored blob is gone, the hop fails with a message instead of sending an empty
        // body.
        byte[] sealed = blobs.read(row.getBlobId());
        if (sealed == null) {
            return TransferEnvelopeSender.Delivery.failed("содержимое файла больше не хранится");
        }
        // The real name and type travel inside the sealed payload, not on the wire.
        return sender.deliverBlob(endpoint, row.getEnvelopeId().toString(), new ByteArrayInputStream(sealed),
                sealed.length, "file.bin", "application/octet-stream");
    }

    /** The body posted to the recipient's inbound endpoint, rebuilt from the stored, signed row. */
    private Map<String, Object> wireBody(TransferItem row) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("envelopeId", row.getEnvelopeId().toString());
        envelope.put("senderNodeId", row.getSenderNodeId());
        envelope.put("recipientNodeId", row.getRecipientNodeId());
        envelope.put("contentType", row.getContentType());
        envelope.put("classification", row.getClassification());
        envelope.put("payloadHash", row.getPayloadHash());
        envelope.put("issuedAt", iso(row.getIssuedAt()));
        envelope.put("expiresAt", iso(row.getExpiresAt()));
        // The person fields are added only when a recipient principal is stored, so plain object
        // envelopes carry just the fields above.
        if (!isBlank(row.getRecipientPrincipal())) {
            envelope.put("senderPrincipal", row.getSenderPrincipal());
            envelope.put("recipientPrincipal", row.getRecipientPrincipal());
            envelope.put("senderUserJson", row.getSenderUserJson());
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("envelope", envelope);
        body.put("envelopeSignature", row.getEnvelopeSignature());
        body.put("sealedPayload", row.getSealedPayload());
        // Parsed back into a map so the card goes out as a JSON object; an unreadable stored card
        // is sent as null.
        body.put("senderNodeCard", readJson(row.getSenderCardJson()));
        body.put("senderCardSignature", row.getSenderCardSignature());
        if (row.getBlobId() != null) {
            // The blob is read only to report its sealed size, which is 0 when it is no longer
            // stored.
            byte[] sealed = blobs.read(row.getBlobId());
            body.put("file", Map.of("sealedSize", sealed == null ? 0 : sealed.length));
        }
        // Sent under "receiveCode"; attemptDelivery checks for this key to keep the code off relay
        // hops.
        if (!isBlank(row.getReceiveCodeHash())) {
            body.put("receiveCode", row.getReceiveCodeHash());
        }
        return body;
    }

    private ContactStatus relationOf(String remoteNodeId) {
        // A missing or soft-deleted contact counts as DISCOVERED, the same rule send uses.
        return contacts.findByRemoteNodeId(remoteNodeId)
                .filter(c -> c.getDeletedAt() == null)
                .map(contactService::statusOf)
                .orElse(ContactStatus.DISCOVERED);
    }

    // --- helpers ---

    private String write(Object value) {
        try {
            return json.writeValueAsString(value);
        } catch (Exception e) {
            throw ContactException.invalid("блок не сериализуется в JSON");
        }
    }

    private byte[] writeBytes(Object value) {
        try {
            return json.writeValueAsBytes(value);
        } catch (Exception e) {
            throw ContactException.invalid("содержимое не сериализуется");
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readJson(String raw) {
        // Returns null instead of throwing, both for blank input and for JSON that cannot be
        // parsed; the parse error is only logged.
        if (raw == null || raw.isBlank()) return null;
        try {
            return json.readValue(raw, Map.class);
        } catch (Exception e) {
            log.warn("network: unreadable stored transfer json: {}", e.toString());
            return null;
        }
    }

    private static Map<String, Object> details(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            // Null values are dropped, e.g. ("attempts", 3, "error", null) gives {attempts=3}.
            if (kv[i + 1] != null) m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static String cut(String s, int max) {
        // Null-tolerant, unlike the factory's cut, because titles and error texts here may be
        // null.
        if (s == null) return null;
        return s.length() <= max ? s : s.substring(0, max);
    }

    static String iso(Date date) {
        // ISO-8601 in UTC ending in "Z", or null for a missing date.
        return date == null ? null : date.toInstant().toString();
    }
}
