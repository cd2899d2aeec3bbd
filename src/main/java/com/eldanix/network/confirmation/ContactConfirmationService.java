package com.eldanix.network.confirmation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeCardSigner;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.AddressBookEvent;
import com.eldanix.network.contact.AddressBookJournal;
import com.eldanix.network.contact.ContactBlock;
import com.eldanix.network.contact.ContactBlockRepository;
import com.eldanix.network.contact.ContactCapabilities;
import com.eldanix.network.contact.ContactException;
import com.eldanix.network.contact.ContactRelationship;
import com.eldanix.network.contact.ContactRelationshipRepository;
import com.eldanix.network.contact.ContactStatus;
import com.eldanix.network.contact.NetworkContact;
import com.eldanix.network.contact.NetworkContactRepository;
import com.eldanix.network.contact.NetworkContactService;
import com.eldanix.network.contact.NodeEndpointResolver;
import com.eldanix.network.contact.RelationshipResolver;
import com.eldanix.network.directory.DirectoryEntryRepository;
import com.eldanix.network.presence.NodePresenceService;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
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
 * Confirmed-contacts - the mutual‑consent engine. A contact is only a real
 * peer once BOTH sides have explicitly agreed.
 *
 * Every request and decision is signed with a node identity over canonical
 * bytes and verified against the signer's self-signed node card.
 *
 * Lifecycle:
 *   1. {@link #requestConfirmation} - A wants to confirm B. A creates an
 *      OUTBOUND {@link ContactRequest} row, signs it with A's node key, and
 *      pushes it to B's resolved endpoint.
 *   2. {@link #receiveInbound} - B verifies the signature + card and stores an
 *      INBOUND row - at this point B sees "X wants to confirm you".
 *   3. {@link #acceptInbound} / {@link #declineInbound} / {@link #blockInbound}
 *      - B's user decides and the signed decision is reported back to A,
 *      whose {@link #receiveDecision} applies it to A's relationship.
 *
 * Resilience: the request table is the durable queue and
 * {@link #redeliverDue} retries un-acked rows with bounded backoff.
 *
 * Anti‑spam: a per‑node daily quota ({@code contact_request_attempts}), a
 * global cap on open inbound requests, and a silent drop for blocked nodes.
 */
@Service
public class ContactConfirmationService {

    private static final Logger log = LoggerFactory.getLogger(ContactConfirmationService.class);

    /** Statuses that still owe the network a signed answer. */
    private static final List<String> OPEN_STATUSES = List.of(
            ContactRequest.Status.NEW.name(), ContactRequest.Status.DELIVERED.name());

    /** Durable statuses that owe the SENDER a signed decision report. */
    private static final List<String> DECIDED_INBOUND = List.of(
            ContactRequest.Status.ACCEPTED.name(), ContactRequest.Status.DECLINED.name(),
            ContactRequest.Status.BLOCKED.name());

    /** Allowed forward skew on {@code issuedAt}. */
    private static final java.time.Duration CLOCK_SKEW = java.time.Duration.ofMinutes(5);
    /** Upper bound for a stored sender card / presence card as JSON. */
    private static final int MAX_CARD_JSON = 8 * 1024;
    /** Bounded delivery retries before {@code next_delivery_at} stops being armed. */
    private static final int MAX_DELIVERY_ATTEMPTS = 8;

    private final ContactRequestRepository requests;
    private final ContactRequestAttemptRepository attempts;
    private final NetworkContactRepository contacts;
    private final ContactRelationshipRepository relationships;
    private final ContactBlockRepository blocks;
    private final DirectoryEntryRepository directory;
    private final NetworkContactService contactService;
    private final ContactRequestSigner signer;
    private final NodeIdentityService identity;
    private final NodePresenceService presence;
    private final NodeCardSigner keys;
    private final ContactRequestSender sender;
    private final AddressBookJournal journal;
    private final NodeEndpointResolver endpoints;
    private final ObjectMapper json;

    @Value("${network.contacts.request.ttlDays:30}")
    private long ttlDays;

    @Value("${network.contacts.request.maxTtlDays:90}")
    private long maxTtlDays;

    @Value("${network.contacts.inbound.perNodePerDay:20}")
    private long perNodePerDay;

    @Value("${network.contacts.inbound.maxOpen:1000}")
    private long maxOpenInbound;

    public ContactConfirmationService(ContactRequestRepository requests,
            ContactRequestAttemptRepository attempts, NetworkContactRepository contacts,
            ContactRelationshipRepository relationships, ContactBlockRepository blocks,
            DirectoryEntryRepository directory, NetworkContactService contactService,
            ContactRequestSigner signer, NodeIdentityService identity, NodePresenceService presence,
            NodeCardSigner keys, ContactRequestSender sender, AddressBookJournal journal,
            NodeEndpointResolver endpoints, ObjectMapper json) {
        this.requests = requests;
        this.attempts = attempts;
        this.contacts = contacts;
        this.relationships = relationships;
        this.blocks = blocks;
        this.directory = directory;
        this.contactService = contactService;
        this.signer = signer;
        this.identity = identity;
        this.presence = presence;
        this.keys = keys;
        this.sender = sender;
        this.journal = journal;
        this.endpoints = endpoints;
        this.json = json;
    }

    // ==================================================================
    // Outbound request
    // ==================================================================

    /**
     * Reach out to {@code contactId}: create and sign an outbound confirmation
     * request and push it to the remote node. While a request is still open,
     * a second call re-pushes that request instead of creating a new one.
     */
    @Transactional
    public ContactRequest requestConfirmation(UUID contactId, String message, String actor) {
        NetworkContact contact = contactService.live(contactId);
        com.eldanix.network.contact.ContactStatus status = contactService.statusOf(contact);
        // Either capability is enough: a first request or a re-send of an open one.
        if (!com.eldanix.network.contact.ContactCapabilities.allows(status,
                com.eldanix.network.contact.ContactCapabilities.Action.REQUEST_CONFIRMATION)
                && !com.eldanix.network.contact.ContactCapabilities.allows(status,
                        com.eldanix.network.contact.ContactCapabilities.Action.RESEND_REQUEST)) {
            throw ContactException.conflict(status == com.eldanix.network.contact.ContactStatus.BLOCKED
                    ? "контакт заблокирован — сначала снимите блокировку"
                    : "в текущем состоянии запрос подтверждения недоступен");
        }
        Date now = new Date();

        // I am explicitly reaching for this node - that IS my local consent.
        markLocalTrusted(contact, actor, now);

        // Is there already an open outbound request to this remote node?
        ContactRequest open = requests.findByRecipientNodeIdAndStatusIn(
                        contact.getRemoteNodeId(), OPEN_STATUSES).stream()
                .filter(r -> "OUTBOUND".equals(r.getDirection()))
                .findFirst()
                .orElse(null);
        if (open != null) {
            journal.record(AddressBookEvent.Event.REQUEST_SENT, actor, contact, open.getRequestId(),
                    Map.of("redelivery", true));
            attemptRequestDelivery(open);
            return open;
        }

        UUID requestId = UUID.randomUUID();
        // Truncated to milliseconds because the row keeps issuedAt as a Date, and requestWireBody
        // later rebuilds the signed block from that Date. Finer precision would make the re-sent
        // issuedAt differ from the signed one, and the signature would fail at the receiver.
        Instant issuedAt = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS);
        // ttlDays below 1 is treated as 1 day. A receiver running the same check refuses expiries
        // beyond its maxTtlDays, so ttlDays must stay within that.
        Instant expiresAt = issuedAt.plus(java.time.Duration.ofDays(Math.max(1, ttlDays)));
        // A blank message becomes null, and the same value is both signed and stored.
        String trimmed = trim(message, 1000);

        // The canonical bytes use exactly the values stored on the row below. Redelivery re-sends
        // the stored fields with the stored signature and never re-signs, so any stored field that
        // differs from the signed one breaks every later push.
        byte[] canonical = signer.requestBytes(requestId, identity.nodeId(),
                contact.getRemoteNodeId(), trimmed, issuedAt, expiresAt);
        NodeIdentityService.SignedNodeCard ourCard = identity.signedCard();
        ContactRequest row = ContactRequest.builder()
                .id(UUID.randomUUID())
                .requestId(requestId)
                .direction("OUTBOUND")
                .contactId(contact.getId())
                .senderNodeId(identity.nodeId())
                .recipientNodeId(contact.getRemoteNodeId())
                .message(trimmed)
                .senderCardJson(write(ourCard.card().toMap()))
                .senderCardSignature(ourCard.signature())
                .requestSignature(identity.signCanonical(canonical))
                .status(ContactRequest.Status.NEW.name())
                .deliveryStatus(ContactRequest.Status.NEW.name())
                .deliveryAttempts(0)
                .issuedAt(Date.from(issuedAt))
                .expiresAt(Date.from(expiresAt))
                .createdAt(now).updatedAt(now)
                .build();
        row = requests.save(row);

        journal.record(AddressBookEvent.Event.REQUEST_SENT, actor, contact, requestId,
                Map.of("expiresAt", expiresAt.toString()));
        // First push. A failure leaves the row FAILED with a next delivery
        // time, and the redeliver job retries it.
        attemptRequestDelivery(row);
        return row;
    }

    // ==================================================================
    // Human decisions  (B side)
    // ==================================================================

    /** Accept an inbound request: create/TRUST the contact and sign the yes back. */
    @Transactional
    public ContactRequest acceptInbound(UUID requestId, String actor) {
        ContactRequest row = inbound(requestId);
        ContactRequest.Status state = row.state();
        if (state == ContactRequest.Status.ACCEPTED) {
            return row; // idempotent
        }
        if (state == ContactRequest.Status.DECLINED || state == ContactRequest.Status.BLOCKED) {
            throw ContactException.conflict("запрос уже был отклонён");
        }
        if (state == ContactRequest.Status.EXPIRED) {
            throw ContactException.conflict(
                    "срок запроса истёк — попросите отправителя прислать новый");
        }
        requireInboundCapability(row.getSenderNodeId(),
                com.eldanix.network.contact.ContactCapabilities.Action.ACCEPT);

        Date now = new Date();
        NetworkContact contact = contactForInbound(row, actor);
        ContactRelationship rel = contactService.ensureRelationship(contact, now);
        rel.setLocalTrustDecision(ContactRelationship.LocalTrust.TRUSTED.name());
        rel.setLocalDecidedAt(now);
        rel.setLocalDecidedBy(actor);
        // Existing remote consent and its evidence are kept. Otherwise the stored time of this
        // inbound row is recorded as when the sender consented.
        if (rel.remote() != ContactRelationship.RemoteTrust.TRUSTED) {
            // The sender asked, so its consent is recorded with this request
            // as the evidence.
            rel.setRemoteTrustDecision(ContactRelationship.RemoteTrust.TRUSTED.name());
            rel.setRemoteDecidedAt(row.getCreatedAt());
            rel.setRemoteEvidenceRequestId(row.getRequestId());
        }
        rel.setLastTransitionAt(now);
        rel.setUpdatedAt(now);
        relationships.save(rel);

        // An INBOUND row may have been stored with no contactId when the node was unknown at
        // receipt. It is linked to the contact resolved above.
        row.setContactId(contact.getId());
        row.setStatus(ContactRequest.Status.ACCEPTED.name());
        row.setDecidedAt(now);
        row.setDecidedBy(actor);
        row.setUpdatedAt(now);
        row = requests.save(row);

        journal.record(AddressBookEvent.Event.REQUEST_ACCEPTED, actor, contact, row.getRequestId(), null);
        // If the push fails, the row keeps a nextDeliveryAt, and redeliverDue retries the report.
        attemptDecisionDelivery(row);
        return row;
    }

    /** Decline an inbound request and report a signed "no". */
    @Transactional
    public ContactRequest declineInbound(UUID requestId, String actor, String reason) {
        ContactRequest row = inbound(requestId);
        ContactRequest.Status state = row.state();
        if (state == ContactRequest.Status.DECLINED || state == ContactRequest.Status.BLOCKED) {
            return row; // idempotent
        }
        if (state == ContactRequest.Status.ACCEPTED) {
            throw ContactException.conflict("запрос уже был принят");
        }
        if (state == ContactRequest.Status.EXPIRED) {
            throw ContactException.conflict("срок запроса уже истёк");
        }
        requireInboundCapability(row.getSenderNodeId(),
                com.eldanix.network.contact.ContactCapabilities.Action.DECLINE);

        Date now = new Date();
        row.setStatus(ContactRequest.Status.DECLINED.name());
        row.setDecidedAt(now);
        row.setDecidedBy(actor);
        row.setUpdatedAt(now);
        row = requests.save(row);

        // contactId may be null here for a sender that never became a contact.
        journal.record(AddressBookEvent.Event.REQUEST_DECLINED, actor, row.getContactId(),
                row.getSenderNodeId(), null, row.getRequestId(), details("reason", reason));
        attemptDecisionDelivery(row);
        return row;
    }

    /** Block from the inbound request: durable block + a signed "no" if the request was still open. */
    @Transactional
    public ContactRequest blockInbound(UUID requestId, String actor, String reason) {
        ContactRequest row = inbound(requestId);
        ContactRequest.Status state = row.state();
        if (state == ContactRequest.Status.BLOCKED) {
            return row; // idempotent
        }
        if (state == ContactRequest.Status.ACCEPTED) {
            throw ContactException.conflict("запрос уже был принят — заблокируйте контакт со страницы контакта");
        }
        requireInboundCapability(row.getSenderNodeId(),
                com.eldanix.network.contact.ContactCapabilities.Action.BLOCK);

        Date now = new Date();
        boolean wasOpen = state.open();
        row.setStatus(ContactRequest.Status.BLOCKED.name());
        // An earlier decision keeps its decidedAt. A pending redelivery of that decision then
        // signs the same timestamp, and wireStatus reports BLOCKED as DECLINED, so the sender's
        // idempotency check on the verdict still matches.
        if (row.getDecidedAt() == null) {
            row.setDecidedAt(now);
            row.setDecidedBy(actor);
        }
        row.setUpdatedAt(now);
        row = requests.save(row);

        // At most one unreleased block per node is created. An existing one keeps its original
        // reason and author.
        if (blocks.findFirstByRemoteNodeIdAndReleasedAtIsNull(row.getSenderNodeId()).isEmpty()) {
            blocks.save(ContactBlock.builder()
                    .id(UUID.randomUUID())
                    .remoteNodeId(row.getSenderNodeId())
                    .contactId(row.getContactId())
                    .reason(trim(reason, 1000))
                    .blockedBy(actor)
                    .createdAt(now)
                    .build());
        }
        // Mirror the block onto the node's relationship, if there is one.
        relationships.findByRemoteNodeId(row.getSenderNodeId()).ifPresent(rel -> {
            rel.setLocalTrustDecision(ContactRelationship.LocalTrust.BLOCKED.name());
            rel.setLocalDecidedAt(now);
            rel.setLocalDecidedBy(actor);
            rel.setLastTransitionAt(now);
            rel.setUpdatedAt(now);
            relationships.save(rel);
        });

        journal.record(AddressBookEvent.Event.CONTACT_BLOCKED, actor, row.getContactId(),
                row.getSenderNodeId(), null, row.getRequestId(),
                details("viaRequest", true, "reason", reason));
        // Blocking an EXPIRED or DECLINED row is allowed but sends nothing new. Only a NEW or
        // DELIVERED row gets a decision report.
        if (wasOpen) {
            // Only a still-open request gets a decision report; an already
            // answered one sends no second message.
            attemptDecisionDelivery(row);
        }
        return row;
    }

    // ==================================================================
    // Inbound dispatch handlers  (B side)
    // ==================================================================

    /**
     * Receipt handler for an inbound contact request. Verifies the sender's
     * node card and the request signature, then stores an {@code INBOUND} row
     * so B sees the request.
     *
     * Idempotent on {@code requestId} to absorb retries; rate‑limited per
     * sender node and bounded globally so a flood can't fill the table.
     */
    @Transactional
    public Receipt receiveInbound(Map<String, Object> request, String requestSignature,
            Map<String, Object> senderNodeCard, String senderCardSignature,
            Map<String, Object> senderPresenceCard) {
        if (request == null) {
            throw ContactException.invalid("в теле нет блока request");
        }
        UUID requestId = parseUuid(request.get("requestId"), "requestId");
        String senderNodeId = str(request.get("senderNodeId"));
        String recipientNodeId = str(request.get("recipientNodeId"));
        String message = str(request.get("message"));
        Instant issuedAt = parseInstant(request.get("issuedAt"), "issuedAt");
        Instant expiresAt = parseInstant(request.get("expiresAt"), "expiresAt");

        // 1. Sender trust: the embedded card must verify and belong to the
        //    claimed sender node.
        NodeCard card = NodeCard.fromMap(senderNodeCard);
        // refuse always throws, so each later check can rely on the earlier ones having passed.
        NodeIdentityService.CardVerification cv = identity.verifyForeign(card, senderCardSignature);
        if (!cv.valid()) {
            refuse(senderNodeId, requestId, "карточка отправителя не прошла проверку: " + cv.reason());
        }
        if (senderNodeId == null || !senderNodeId.equals(card.nodeId())) {
            refuse(senderNodeId, requestId, "senderNodeId не совпадает с карточкой отправителя");
        }

        // 2. Request signature over the canonical fields with the SENDER's
        //    public key - any tampered field, or a re-targeted recipient,
        //    breaks it.
        byte[] canonical = signer.requestBytes(requestId, senderNodeId, recipientNodeId, message,
                issuedAt, expiresAt);
        // This is verified with the key from the card checked above, so a key swapped into the
        // card fails before the signature is even tried.
        if (!signer.verify(canonical, requestSignature, card.publicKey())) {
            refuse(senderNodeId, requestId, "подпись запроса не подтвердилась");
        }

        // 3. Routing & freshness: this request must be addressed to ME, not
        //    dated in the future, and not yet expired.
        if (recipientNodeId == null || !recipientNodeId.equals(identity.nodeId())) {
            refuse(senderNodeId, requestId, "запрос адресован другому узлу");
        }
        Instant now = Instant.now();
        // A missing issuedAt is refused. With the 5-minute skew and now at 12:00, an issuedAt of
        // 12:04 passes and one of 12:06 is refused.
        if (issuedAt == null || issuedAt.isAfter(now.plus(CLOCK_SKEW))) {
            refuse(senderNodeId, requestId, "запрос датирован будущим");
        }
        if (expiresAt == null || expiresAt.isBefore(now)) {
            refuse(senderNodeId, requestId, "срок действия запроса истёк");
        }
        // Lifetime ceiling: the request TTL is sender-chosen and signed, so
        // without this bound a request could hold an open slot on the global
        // inbound ceiling practically forever.
        if (!expiresAt.isAfter(issuedAt)) {
            refuse(senderNodeId, requestId, "срок действия истекает не позже выпуска");
        }
        // maxTtlDays below 1 is treated as 1 day. With the default of 90, a request issued at T
        // may expire up to T plus 90 days and no later.
        if (expiresAt.isAfter(issuedAt.plus(java.time.Duration.ofDays(Math.max(1, maxTtlDays))))) {
            refuse(senderNodeId, requestId, "срок действия запроса превышает допустимый предел");
        }
        // This is the receiving side of the sender's trim to 1000 characters, so a message from
        // this code never trips it.
        if (message != null && message.length() > 1000) {
            refuse(senderNodeId, requestId, "message длиннее 1000 символов");
        }
        if (senderCardSignature != null && senderCardSignature.length() > 1024) {
            refuse(senderNodeId, requestId, "подпись карточки отправителя длиннее допустимого");
        }
        if (requestSignature != null && requestSignature.length() > 1024) {
            refuse(senderNodeId, requestId, "подпись запроса длиннее допустимого");
        }
        String senderCardJson = write(card.toMap());
        // Size is measured on the card after re-serialising it, not on the raw body.
        if (senderCardJson.length() > MAX_CARD_JSON) {
            refuse(senderNodeId, requestId, "карточка отправителя слишком большая");
        }
        String senderPresenceJson = senderPresenceCard == null ? null : write(senderPresenceCard);
        // A presence card is as sender‑controlled as the request card; cap it
        // the same way.
        if (senderPresenceJson != null && senderPresenceJson.length() > MAX_CARD_JSON) {
            refuse(senderNodeId, requestId, "presence-карточка отправителя слишком большая");
        }

        // 4. Idempotency & guards — only after signature verification, so an
        //    unsigned POST can't burn the per-sender quota. A re-delivery of
        //    a known id is free.
        Optional<ContactRequest> known = requests.findByRequestId(requestId);
        if (known.isPresent()) {
            return new Receipt(requestId, wireStatus(known.get().getStatus()));
        }
        // Per-sender daily quota, charged on new ids only and kept in its own
        // table rather than in `contact_requests`.
        LocalDate day = now.atZone(ZoneOffset.UTC).toLocalDate();
        // The attempt is saved before counting, so the count includes this request. With the
        // default of 20, the 21st new requestId from one sender in a UTC day is refused.
        attempts.save(ContactRequestAttempt.builder()
                .id(UUID.randomUUID())
                .senderNodeId(senderNodeId).attemptDay(day).createdAt(new Date()).build());
        if (attempts.countBySenderNodeIdAndAttemptDay(senderNodeId, day) > perNodePerDay) {
            throw ContactException.rateLimited(
                    "слишком много запросов с этого узла за сутки — попробуйте завтра");
        }
        // A blocked sender is never stored; it gets a plain NEW receipt.
        if (blocks.findFirstByRemoteNodeIdAndReleasedAtIsNull(senderNodeId).isPresent()) {
            journal.record(AddressBookEvent.Event.REQUEST_REFUSED, "node:" + senderNodeId, null,
                    senderNodeId, card.name(), requestId, Map.of("blocked", true));
            return new Receipt(requestId, ContactRequest.Status.NEW.name());
        }
        // The ceiling counts open INBOUND rows (NEW or DELIVERED) across all senders. With the
        // default 1000, the 1000th open row already stops further ones.
        if (requests.countByDirectionAndStatusIn("INBOUND",
                OPEN_STATUSES) >= maxOpenInbound) {
            // Global ceiling reached: refuse to grow the table, silently and
            // without a journal entry, so a flood can't grow the journal either.
            log.warn("network: inbound contact request ceiling reached; dropping a knock silently");
            return new Receipt(requestId, ContactRequest.Status.NEW.name());
        }

        Date nowDate = new Date();
        // The node may already be a known contact.
        NetworkContact existingContact = contacts.findByRemoteNodeId(senderNodeId)
                .filter(c -> c.getDeletedAt() == null)
                .orElse(null);
        ContactRequest row = ContactRequest.builder()
                .id(UUID.randomUUID())
                .requestId(requestId)
                .direction("INBOUND")
                .contactId(existingContact == null ? null : existingContact.getId())
                .senderNodeId(senderNodeId)
                .recipientNodeId(recipientNodeId)
                .message(message)
                .senderCardJson(senderCardJson)
                .senderCardSignature(senderCardSignature)
                .senderPresenceJson(senderPresenceJson)
                .requestSignature(requestSignature)
                .status(ContactRequest.Status.NEW.name())
                .issuedAt(Date.from(issuedAt))
                .expiresAt(Date.from(expiresAt))
                .createdAt(nowDate).updatedAt(nowDate)
                .build();
        row = requests.save(row);

        // The sender asked, so the sender has consented - record it.
        ContactRelationship rel = relationshipForRemote(senderNodeId, existingContact, nowDate);
        // Cross-request: I already trust this known contact and my own
        // request to it is still open, so its request completes the pair and
        // is accepted right away.
        boolean crossAlreadyTrusted =
                rel.local() == ContactRelationship.LocalTrust.TRUSTED && existingContact != null
                        && hasOpenOutbound(senderNodeId);
        // Remote trust is overwritten on every new request, so the evidence always points at the
        // most recent requestId from this node.
        rel.setRemoteTrustDecision(ContactRelationship.RemoteTrust.TRUSTED.name());
        rel.setRemoteDecidedAt(nowDate);
        rel.setRemoteEvidenceRequestId(requestId);
        rel.setLastTransitionAt(nowDate);
        rel.setUpdatedAt(nowDate);
        relationships.save(rel);

        journal.record(AddressBookEvent.Event.REQUEST_RECEIVED, "node:" + senderNodeId,
                row.getContactId(), senderNodeId, card.name(), requestId, null);

        // The cross case accepts as "system" and pushes the signed yes at once, and the sender
        // reads ACCEPTED straight from the receipt.
        if (crossAlreadyTrusted) {
            NetworkContact contact = contactService.ensureFromInboundRequest(
                    card, row.getSenderPresenceJson(), requestId, "system");
            row.setContactId(contact.getId());
            row.setStatus(ContactRequest.Status.ACCEPTED.name());
            row.setDecidedAt(nowDate);
            row.setDecidedBy("system");
            row.setUpdatedAt(nowDate);
            row = requests.save(row);
            journal.record(AddressBookEvent.Event.REQUEST_ACCEPTED, "system", contact,
                    requestId, Map.of("cross", true));
            attemptDecisionDelivery(row);
            return new Receipt(requestId, ContactRequest.Status.ACCEPTED.name());
        }
        return new Receipt(requestId, ContactRequest.Status.NEW.name());
    }

    /** True if an open OUTBOUND request to this remote node exists. */
    private boolean hasOpenOutbound(String remoteNodeId) {
        return requests.findByRecipientNodeIdAndStatusIn(remoteNodeId, OPEN_STATUSES).stream()
                .anyMatch(r -> "OUTBOUND".equals(r.getDirection()));
    }

    /** The derived contact status for a remote node, right now. */
    private com.eldanix.network.contact.ContactStatus statusForRemote(String remoteNodeId) {
        ContactRelationship rel = relationships.findByRemoteNodeId(remoteNodeId).orElse(null);
        boolean openIn = requests.findBySenderNodeIdAndStatusIn(remoteNodeId, OPEN_STATUSES)
                .stream().anyMatch(r -> "INBOUND".equals(r.getDirection()));
        return com.eldanix.network.contact.RelationshipResolver.resolve(
                rel == null ? null : rel.local(), rel == null ? null : rel.remote(),
                hasOpenOutbound(remoteNodeId), openIn);
    }

    /** Throws a conflict unless the node's current status allows the action. */
    private void requireInboundCapability(String remoteNodeId, com.eldanix.network.contact.ContactCapabilities.Action action) {
        if (!com.eldanix.network.contact.ContactCapabilities.allows(statusForRemote(remoteNodeId), action)) {
            throw ContactException.conflict("в текущем состоянии это действие недоступно");
        }
    }

    // ==================================================================
    // Inbound dispatch handlers  (A side)
    // ==================================================================

    /**
     * Receipt handler for a remote decision. The decider echoes the original
     * requestId plus its decidedAt; we verify against the decider's node card
     * (the request's recipient) before the decision touches local state.
     */
    @Transactional
    public Receipt receiveDecision(Map<String, Object> decision, String decisionSignature,
            Map<String, Object> deciderNodeCard, String deciderCardSignature) {
        if (decision == null) {
            throw ContactException.invalid("в теле нет блока decision");
        }
        UUID requestId = parseUuid(decision.get("requestId"), "requestId");
        String deciderNodeId = str(decision.get("deciderNodeId"));
        String senderNodeId = str(decision.get("senderNodeId"));
        String verdict = str(decision.get("decision"));
        Instant decidedAt = parseInstant(decision.get("decidedAt"), "decidedAt");

        NodeCard card = NodeCard.fromMap(deciderNodeCard);
        NodeIdentityService.CardVerification cv = identity.verifyForeign(card, deciderCardSignature);
        if (!cv.valid()) {
            throw ContactException.invalid("карточка решившего узла не прошла проверку: " + cv.reason());
        }
        if (deciderNodeId == null || !deciderNodeId.equals(card.nodeId())) {
            throw ContactException.invalid("deciderNodeId не совпадает с карточкой");
        }
        if (!ContactRequest.Status.ACCEPTED.name().equals(verdict)
                && !ContactRequest.Status.DECLINED.name().equals(verdict)) {
            throw ContactException.invalid("decision должен быть ACCEPTED или DECLINED");
        }
        if (senderNodeId == null || !senderNodeId.equals(identity.nodeId())) {
            throw ContactException.invalid("решение адресовано другому узлу");
        }
        ContactRequest row = requests.findByRequestId(requestId)
                .orElseThrow(() -> ContactException.notFound("такой запрос здесь не отправлялся"));
        // The decider must be the node this OUTBOUND request was addressed to. Otherwise any node
        // with a valid self-signed card could decide another node's request.
        if (!"OUTBOUND".equals(row.getDirection())
                || !deciderNodeId.equals(row.getRecipientNodeId())) {
            throw ContactException.invalid("решение пришло не от адресата запроса");
        }
        byte[] canonical = signer.decisionBytes(requestId, deciderNodeId, senderNodeId, verdict, decidedAt);
        if (!signer.verify(canonical, decisionSignature, card.publicKey())) {
            throw ContactException.invalid("подпись решения не подтвердилась");
        }
        // Idempotent redelivery of the SAME decision.
        if (verdict.equals(row.getStatus())) {
            return new Receipt(requestId, wireStatus(row.getStatus()));
        }
        // Once a different verdict is stored, or the row is BLOCKED or EXPIRED, a conflicting
        // decision is refused rather than overwriting it.
        ContactRequest.Status state = row.state();
        if (state == ContactRequest.Status.ACCEPTED || state == ContactRequest.Status.DECLINED
                || state == ContactRequest.Status.BLOCKED) {
            throw ContactException.conflict("по этому запросу уже применено другое решение");
        }
        if (state == ContactRequest.Status.EXPIRED) {
            throw ContactException.conflict("запрос уже истёк на этой стороне");
        }

        Date now = new Date();
        row.setStatus(verdict);
        // decidedAt is optional on the wire, since parseInstant returns null when it is absent. In
        // that case the signature was checked over a null decidedAt and local time stands in.
        row.setDecidedAt(decidedAt == null ? now : Date.from(decidedAt));
        row.setDecidedBy("node:" + deciderNodeId);
        // Without this, redeliverDue would keep pushing a request whose answer has already
        // arrived.
        row.setNextDeliveryAt(null); // a decision landed — stop resending the request
        row.setUpdatedAt(now);
        row = requests.save(row);

        // Mirror the decision onto my relationship with the decider: an
        // accept records its consent, a decline clears my local consent.
        NetworkContact contact = contacts.findByRemoteNodeId(deciderNodeId)
                .filter(c -> c.getDeletedAt() == null)
                .orElse(null);
        if (ContactRequest.Status.ACCEPTED.name().equals(verdict)) {
            ContactRelationship rel = relationshipForRemote(deciderNodeId, contact, now);
            rel.setRemoteTrustDecision(ContactRelationship.RemoteTrust.TRUSTED.name());
            rel.setRemoteDecidedAt(row.getDecidedAt());
            rel.setRemoteEvidenceRequestId(requestId);
            rel.setLastTransitionAt(now);
            rel.setUpdatedAt(now);
            relationships.save(rel);
        } else {
            ContactRelationship rel = relationshipForRemote(deciderNodeId, contact, now);
            // A decline revokes MY local consent if I had one.
            if (rel.local() == ContactRelationship.LocalTrust.TRUSTED) {
                rel.setLocalTrustDecision(ContactRelationship.LocalTrust.UNDECIDED.name());
                rel.setLocalDecidedAt(now);
                rel.setLocalDecidedBy("node:" + deciderNodeId);
                rel.setLastTransitionAt(now);
                rel.setUpdatedAt(now);
                relationships.save(rel);
            }
        }

        journal.record(AddressBookEvent.Event.DECISION_RECEIVED, "node:" + deciderNodeId,
                row.getContactId(), deciderNodeId, card.name(), requestId,
                Map.of("decision", verdict));
        return new Receipt(requestId, wireStatus(row.getStatus()));
    }

    // ==================================================================
    // Queries
    // ==================================================================

    /** Newest-first requests, optionally narrowed by direction and/or status. */
    public List<ContactRequest> list(String direction, String status) {
        List<ContactRequest> rows = direction == null || direction.isBlank()
                ? requests.findAllByOrderByCreatedAtDesc()
                : requests.findByDirectionOrderByCreatedAtDesc(direction.trim().toUpperCase(Locale.ROOT));
        if (status == null || status.isBlank()) {
            return rows;
        }
        String wanted = status.trim();
        return rows.stream().filter(r -> wanted.equalsIgnoreCase(r.getStatus())).toList();
    }

    public ContactRequest byRequestId(UUID requestId) {
        return requests.findByRequestId(requestId)
                .orElseThrow(() -> ContactException.notFound("запрос не найден"));
    }

    /**
     * Current receipt for a request by requestId: the stored row's wire
     * status, or NEW when no such request is known here.
     */
    @Transactional(readOnly = true)
    public Receipt currentReceipt(UUID requestId) {
        // An unknown id reports NEW, so it looks the same as a silently dropped or still pending
        // request.
        return requests.findByRequestId(requestId)
                .map(r -> new Receipt(requestId, wireStatus(r.getStatus())))
                .orElse(new Receipt(requestId, ContactRequest.Status.NEW.name()));
    }

    /** The status as sent over the wire: BLOCKED is reported as DECLINED. */
    private static String wireStatus(String status) {
        // Outside this node, a block is indistinguishable from a decline.
        return ContactRequest.Status.BLOCKED.name().equals(status)
                ? ContactRequest.Status.DECLINED.name()
                : status;
    }

    /** A contact-request as the API exposes it (parsed sender card, no raw JSON). */
    public Map<String, Object> payload(ContactRequest r) {
        Map<String, Object> card = readJson(r.getSenderCardJson());
        String fingerprint = null;
        // The fingerprint is null when the stored card is unreadable, has no key, or the key
        // cannot be parsed.
        if (card != null && card.get("publicKey") instanceof String pk && !pk.isBlank()) {
            try {
                fingerprint = keys.fingerprintHex(pk);
            } catch (RuntimeException ignored) {
                // an unreadable stored key just doesn't get a fingerprint
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.getRequestId() == null ? null : r.getRequestId().toString());
        m.put("direction", r.getDirection());
        m.put("status", r.getStatus());
        m.put("deliveryStatus", r.getDeliveryStatus());
        m.put("deliveryAttempts", r.getDeliveryAttempts());
        m.put("lastDeliveryError", r.getLastDeliveryError());
        m.put("senderNodeId", r.getSenderNodeId());
        m.put("recipientNodeId", r.getRecipientNodeId());
        m.put("message", r.getMessage());
        m.put("senderCard", card);
        m.put("keyFingerprint", fingerprint);
        m.put("issuedAt", iso(r.getIssuedAt()));
        m.put("expiresAt", iso(r.getExpiresAt()));
        m.put("decidedAt", iso(r.getDecidedAt()));
        m.put("decidedBy", r.getDecidedBy());
        m.put("contactId", r.getContactId() == null ? null : r.getContactId().toString());
        return m;
    }

    // ==================================================================
    // Lifecycle / resilience jobs
    // ==================================================================

    /** Close any open request whose window has passed, with a journal entry. */
    @Transactional
    public int expireSweep() {
        Date now = new Date();
        // This covers both directions. A request that is NEW or DELIVERED past expiresAt becomes
        // EXPIRED and its delivery is disarmed.
        List<ContactRequest> due = requests.findByStatusInAndExpiresAtBefore(OPEN_STATUSES, now);
        for (ContactRequest r : due) {
            r.setStatus(ContactRequest.Status.EXPIRED.name());
            r.setNextDeliveryAt(null);
            r.setUpdatedAt(now);
            requests.save(r);
            journal.record(AddressBookEvent.Event.REQUEST_EXPIRED, "system",
                    r.getContactId(), otherNodeId(r), null, r.getRequestId(), null);
        }
        // Bound the rate-quota ledger: a day older than today can never be
        // charged again, so its rows are dead weight.
        attempts.deleteByAttemptDayBefore(now.toInstant().atZone(ZoneOffset.UTC).toLocalDate());
        return due.size();
    }

    /** Retry owed OUTBOUND first pushes and INBOUND decision reports. */
    @Transactional
    public void redeliverDue() {
        Date now = new Date();
        for (ContactRequest r : requests.findByDirectionAndDeliveryStatusInAndNextDeliveryAtBefore(
                "OUTBOUND",
                List.of(ContactRequest.Status.NEW.name(), "FAILED"), now)) {
            // A row that stopped being open while still queued, whether decided or expired, is
            // disarmed instead of pushed.
            if (!r.state().open()) {
                r.setNextDeliveryAt(null);
                requests.save(r);
                continue;
            }
            if (!attemptRequestDelivery(r)) {
                journal.record(AddressBookEvent.Event.DELIVERY_FAILED, "system", r.getContactId(),
                        r.getRecipientNodeId(), null, r.getRequestId(),
                        details("attempts", r.getDeliveryAttempts(), "error", r.getLastDeliveryError()));
            }
        }
        // This retries decided INBOUND rows whose decision has not been acked. A BLOCKED row is
        // included and goes out as DECLINED.
        for (ContactRequest r : requests.findByDirectionAndStatusInAndDecisionDeliveredAtIsNullAndNextDeliveryAtBefore(
                "INBOUND", DECIDED_INBOUND, now)) {
            if (!attemptDecisionDelivery(r)) {
                journal.record(AddressBookEvent.Event.DELIVERY_FAILED, "system", r.getContactId(),
                        r.getSenderNodeId(), null, r.getRequestId(),
                        details("attempts", r.getDeliveryAttempts(), "error", r.getLastDeliveryError()));
            }
        }
    }

    // ==================================================================
    // Delivery
    // ==================================================================

    /** One delivery attempt for an OUTBOUND row. True iff acked. */
    @Transactional
    public boolean attemptRequestDelivery(ContactRequest row) {
        Date now = new Date();
        // A null counter starts at 1. Rows built without deliveryAttempts, such as INBOUND rows,
        // count their first push as attempt 1.
        row.setDeliveryAttempts(row.getDeliveryAttempts() == null ? 1 : row.getDeliveryAttempts() + 1);
        row.setLastDeliveryAt(now);

        String endpoint = resolveEndpoint(row.getRecipientNodeId());
        ContactRequestSender.Delivery result = endpoint == null
                ? ContactRequestSender.Delivery.failed("адрес узла неизвестен")
                : sender.deliverRequest(endpoint, requestWireBody(row));

        if (result.ok()) {
            row.setDeliveryStatus(ContactRequest.Status.DELIVERED.name());
            // The ack only moves an open row to DELIVERED. A row whose decision has already
            // arrived keeps ACCEPTED or DECLINED.
            if (row.state().open()) {
                row.setStatus(ContactRequest.Status.DELIVERED.name());
            }
            row.setLastDeliveryError(null);
            row.setNextDeliveryAt(null);
        } else {
            row.setDeliveryStatus("FAILED");
            row.setLastDeliveryError(trim(result.error(), 500));
            // After the 8th failed attempt nextDeliveryAt is cleared and redeliverDue no longer
            // selects the row. The status stays NEW, so a later requestConfirmation re-pushes it,
            // but the counter is already at the cap, so that push is a single try.
            row.setNextDeliveryAt(row.getDeliveryAttempts() >= MAX_DELIVERY_ATTEMPTS ? null
                    : ContactRequestSender.backoff(now, row.getDeliveryAttempts()));
        }
        row.setUpdatedAt(now);
        requests.save(row);
        return result.ok();
    }

    /** One delivery attempt for an INBOUND row's signed decision. True iff acked. */
    @Transactional
    public boolean attemptDecisionDelivery(ContactRequest row) {
        Date now = new Date();
        // On INBOUND rows, deliveryAttempts and lastDeliveryError track only the decision report.
        // Success is marked by decisionDeliveredAt, not deliveryStatus.
        row.setDeliveryAttempts(row.getDeliveryAttempts() == null ? 1 : row.getDeliveryAttempts() + 1);
        row.setLastDeliveryAt(now);

        String endpoint = resolveEndpoint(row.getSenderNodeId());
        ContactRequestSender.Delivery result = endpoint == null
                ? ContactRequestSender.Delivery.failed("адрес узла неизвестен")
                : sender.deliverDecision(endpoint, decisionWireBody(row));

        if (result.ok()) {
            row.setDecisionDeliveredAt(now);
            row.setLastDeliveryError(null);
            row.setNextDeliveryAt(null);
        } else {
            row.setLastDeliveryError(trim(result.error(), 500));
            // The same 8-attempt cap applies. Once nextDeliveryAt is null, the second loop of
            // redeliverDue skips the row.
            row.setNextDeliveryAt(row.getDeliveryAttempts() >= MAX_DELIVERY_ATTEMPTS ? null
                    : ContactRequestSender.backoff(now, row.getDeliveryAttempts()));
        }
        row.setUpdatedAt(now);
        requests.save(row);
        return result.ok();
    }

    /** The wire body for an OUTBOUND request: the stored signed block and card, plus my presence. */
    private Map<String, Object> requestWireBody(ContactRequest row) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("requestId", row.getRequestId().toString());
        request.put("senderNodeId", row.getSenderNodeId());
        request.put("recipientNodeId", row.getRecipientNodeId());
        request.put("message", row.getMessage());
        request.put("issuedAt", iso(row.getIssuedAt()));
        request.put("expiresAt", iso(row.getExpiresAt()));

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("request", request);
        body.put("requestSignature", row.getRequestSignature());
        // My public identity, self-signed - the recipient verifies it before
        // trusting the key that signed the request above.
        body.put("senderNodeCard", readJson(row.getSenderCardJson()));
        body.put("senderCardSignature", row.getSenderCardSignature());
        // Piggyback my presence so B can show it right away.
        Map<String, Object> presenceCard = ownPresenceCard();
        if (presenceCard != null) {
            body.put("senderPresenceCard", presenceCard);
        }
        return body;
    }

    /** The wire body for an INBOUND row's decision: a freshly signed "yes"/"no". */
    private Map<String, Object> decisionWireBody(ContactRequest row) {
        String verdict = wireStatus(row.getStatus());
        // The decision is signed afresh on each push, but over the stored decidedAt, so every push
        // carries the same signed content.
        Instant decidedAt = row.getDecidedAt() == null ? Instant.now() : row.getDecidedAt().toInstant();
        byte[] canonical = signer.decisionBytes(row.getRequestId(), identity.nodeId(),
                row.getSenderNodeId(), verdict, decidedAt);
        NodeIdentityService.SignedNodeCard ourCard = identity.signedCard();

        Map<String, Object> decision = new LinkedHashMap<>();
        decision.put("requestId", row.getRequestId().toString());
        decision.put("deciderNodeId", identity.nodeId());
        decision.put("senderNodeId", row.getSenderNodeId());
        decision.put("decision", verdict);
        decision.put("decidedAt", decidedAt.toString());

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("decision", decision);
        body.put("decisionSignature", identity.signCanonical(canonical));
        // My card rides with the decision too, so the receiver can verify the
        // decision signature.
        body.put("deciderNodeCard", ourCard.card().toMap());
        body.put("deciderCardSignature", ourCard.signature());
        return body;
    }

    /** The remote node's reachable base endpoint, via the endpoint resolver. */
    private String resolveEndpoint(String remoteNodeId) {
        return endpoints.resolve(remoteNodeId);
    }

    // ==================================================================
    // Internals
    // ==================================================================

    /** Load a request and insist it is an INBOUND one. */
    private ContactRequest inbound(UUID requestId) {
        ContactRequest row = byRequestId(requestId);
        if (!"INBOUND".equals(row.getDirection())) {
            throw ContactException.invalid("это исходящий запрос — решение по нему принимает другая сторона");
        }
        return row;
    }

    /** Get-or-create the contact this inbound request is about. */
    private NetworkContact contactForInbound(ContactRequest row, String actor) {
        // The card is read back from the JSON stored at receipt, which was already verified then.
        NodeCard card = NodeCard.fromMap(readJson(row.getSenderCardJson()));
        if (card == null || card.nodeId() == null) {
            throw ContactException.invalid("карточка отправителя в запросе не читается");
        }
        return contactService.ensureFromInboundRequest(card, row.getSenderPresenceJson(),
                row.getRequestId(), actor);
    }

    /** Record my local consent for this contact, unless it is already TRUSTED. */
    private void markLocalTrusted(NetworkContact contact, String actor, Date now) {
        ContactRelationship rel = contactService.ensureRelationship(contact, now);
        if (rel.local() == ContactRelationship.LocalTrust.TRUSTED) {
            return;
        }
        rel.setLocalTrustDecision(ContactRelationship.LocalTrust.TRUSTED.name());
        rel.setLocalDecidedAt(now);
        rel.setLocalDecidedBy(actor);
        rel.setLastTransitionAt(now);
        rel.setUpdatedAt(now);
        relationships.save(rel);
    }

    /**
     * The relationship an inbound act writes to: the contact's own one when
     * the node is already known, else the one keyed by the remote node id,
     * created if missing.
     */
    private ContactRelationship relationshipForRemote(String remoteNodeId,
            NetworkContact contact, Date now) {
        if (contact != null) {
            return contactService.ensureRelationship(contact, now);
        }
        // A node with no contact gets a relationship keyed by node id, starting as UNDECIDED
        // locally and UNKNOWN remotely.
        return relationships.findByRemoteNodeId(remoteNodeId)
                .orElseGet(() -> relationships.save(ContactRelationship.builder()
                        .id(UUID.randomUUID())
                        .remoteNodeId(remoteNodeId)
                        .localTrustDecision(ContactRelationship.LocalTrust.UNDECIDED.name())
                        .remoteTrustDecision(ContactRelationship.RemoteTrust.UNKNOWN.name())
                        .createdAt(now).updatedAt(now)
                        .build()));
    }

    private Map<String, Object> ownPresenceCard() {
        // Any runtime failure just omits the presence card from the body.
        try {
            return presence.card().toMap();
        } catch (RuntimeException e) {
            return null; // presence is optional in the request body
        }
    }

    /** Journal the rejection independently, then reject the request as invalid. */
    private void refuse(String senderNodeId, UUID requestId, String reason) {
        // The journal entry is written before the throw, through recordIndependently.
        journal.recordIndependently(AddressBookEvent.Event.REQUEST_REFUSED,
                senderNodeId == null ? "node:unknown" : "node:" + senderNodeId,
                null, senderNodeId, null, requestId, details("reason", reason));
        throw ContactException.invalid(reason);
    }

    /** The node id on the other side of any row, for journal entries. */
    private static String otherNodeId(ContactRequest r) {
        return "OUTBOUND".equals(r.getDirection())
                ? r.getRecipientNodeId() : r.getSenderNodeId();
    }

    private String write(Map<String, Object> map) {
        try {
            return json.writeValueAsString(map);
        } catch (Exception e) {
            throw new IllegalStateException("could not serialise a wire object", e);
        }
    }

    private Map<String, Object> readJson(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return json.readValue(raw, Map.class);
        } catch (Exception e) {
            log.warn("network: unreadable stored wire json: {}", e.toString());
            return null;
        }
    }

    private static UUID parseUuid(Object raw, String field) {
        if (raw == null) {
            throw ContactException.invalid("в запросе нет " + field);
        }
        try {
            return UUID.fromString(String.valueOf(raw).trim());
        } catch (RuntimeException e) {
            throw ContactException.invalid(field + " не является UUID");
        }
    }

    private static Instant parseInstant(Object raw, String field) {
        if (raw == null) {
            // Absent gives null for callers to check, while a present but malformed value is
            // rejected.
            return null;
        }
        try {
            return Instant.parse(String.valueOf(raw).trim());
        } catch (RuntimeException e) {
            throw ContactException.invalid(field + " не является ISO-8601 датой");
        }
    }

    /** Build an ordered details map, skipping nulls. */
    private static Map<String, Object> details(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Pairs are read two at a time. A trailing odd key is ignored and null values are skipped,
        // so details("reason", null) is empty.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put(String.valueOf(kv[i]), kv[i + 1]);
            }
        }
        return m;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static String iso(Date date) {
        return date == null ? null : date.toInstant().toString();
    }

    private static String stripSlash(String url) {
        String trimmed = url == null ? "" : url.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static String trim(String s, int max) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        // Blank input gives null. Longer input is cut to max UTF-16 units, so 1200 characters
        // become the first 1000.
        if (t.isEmpty()) {
            return null;
        }
        return t.length() <= max ? t : t.substring(0, max);
    }

    /** What an inbound handler returns: the request id and its current wire status. */
    public record Receipt(UUID requestId, String status) {}
}
