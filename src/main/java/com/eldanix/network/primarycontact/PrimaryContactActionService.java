/*
 * Composes, signs, stores and delivers outbound messages and call invitations to the doors a
 * remote node advertises on its presence card. Each send first routes the target through resolve,
 * which finds the remote node id, checks that the contact status allows the action, and picks a
 * door. The send then signs canonical bytes with this node's identity and saves a NEW row. It
 * records a journal event and makes one delivery attempt through attemptDelivery. The saved row is
 * the shared state: attemptDelivery and redeliverDue update its counters, statuses and next due
 * time. Calls get a single attempt, while messages are retried on a backoff schedule up to
 * MAX_DELIVERY_ATTEMPTS.
 */
package com.eldanix.network.primarycontact;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.Workspace;
import com.eldanix.network.NodeCardSigner;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.ContactCapabilities;
import com.eldanix.network.contact.ContactException;
import com.eldanix.network.contact.ContactStatus;
import com.eldanix.network.contact.NetworkContact;
import com.eldanix.network.contact.NetworkContactRepository;
import com.eldanix.network.contact.NetworkContactService;
import com.eldanix.network.contact.NodeEndpointResolver;
import com.eldanix.network.directory.DirectoryEntry;
import com.eldanix.network.directory.DirectoryEntryRepository;
import com.eldanix.network.presence.PresenceCard;
import com.eldanix.network.presence.PrimaryContactCard;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.service.LiveKitService;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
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
 * Sends messages and places calls to a remote node's primary-contact doors, both signed with this
 * node's identity.
 *
 * <p>A call is a message with a room inside it: same signed envelope and same delivery, but it
 * carries the invite URL and no body. The room is opened through {@link LiveKitService}
 * ({@code createInvite}).
 *
 * <p>A contact state that does not allow the action is refused as a conflict; a missing door is
 * refused as invalid, before any room is opened.
 */
@Service
public class PrimaryContactActionService {

    /**
     * Used for failed room creation and for stored JSON that cannot be parsed.
     */
    private static final Logger log = LoggerFactory.getLogger(PrimaryContactActionService.class);

    /** Attempts after which a message is no longer retried. */
    private static final int MAX_DELIVERY_ATTEMPTS = 8;
    /**
     * Delivery statuses that redeliverDue selects; a DELIVERED row is never picked up again.
     */
    private static final List<String> REDELIVERABLE = List.of("NEW", "FAILED");

    private final PrimaryContactMessageRepository messages;
    private final NetworkContactRepository contacts;
    private final DirectoryEntryRepository directory;
    private final NetworkContactService contactService;
    /**
     * Produces only the canonical bytes; the signature over them comes from
     * identity.signCanonical.
     */
    private final PrimaryContactMessageSigner signer;
    private final NodeIdentityService identity;
    /**
     * Used only by fingerprintOf when building payload maps.
     */
    private final NodeCardSigner keys;
    private final PrimaryContactMessageSender sender;
    private final NodeEndpointResolver endpoints;
    private final PrimaryContactJournal journal;
    /**
     * Optional, so the service can run without LiveKit; only placeCall needs it, and it refuses
     * the call when the Optional is empty.
     */
    private final Optional<LiveKitService> livekit;
    private final WorkspaceRepository workspaces;
    private final ObjectMapper json;

    /**
     * Floored at one day when used, so a setting of 0 or less still gives a one-day expiry.
     */
    @Value("${network.reception.message.ttlDays:14}")
    private long ttlDays;

    /**
     * The maximum body length kept after trimming; longer text is cut, not refused.
     */
    @Value("${network.reception.message.maxChars:4000}")
    private int maxChars;

    /**
     * Floored at 30 seconds when used; with the default of 120, a call expires two minutes after
     * it is issued.
     */
    @Value("${network.reception.call.ttlSeconds:120}")
    private long callTtlSeconds;

    /**
     * Workspace in which call rooms are created. When blank, the oldest non-deleted workspace is
     * used. A message never reads this.
     */
    @Value("${network.reception.call.workspaceId:}")
    private String callWorkspaceId;

    public PrimaryContactActionService(
            PrimaryContactMessageRepository messages,
            NetworkContactRepository contacts,
            DirectoryEntryRepository directory,
            NetworkContactService contactService,
            PrimaryContactMessageSigner signer,
            NodeIdentityService identity,
            NodeCardSigner keys,
            PrimaryContactMessageSender sender,
            NodeEndpointResolver endpoints,
            PrimaryContactJournal journal,
            Optional<LiveKitService> livekit,
            WorkspaceRepository workspaces,
            ObjectMapper json) {
        this.messages = messages;
        this.contacts = contacts;
        this.directory = directory;
        this.contactService = contactService;
        this.signer = signer;
        this.identity = identity;
        this.keys = keys;
        this.sender = sender;
        this.endpoints = endpoints;
        this.journal = journal;
        this.livekit = livekit;
        this.workspaces = workspaces;
        this.json = json;
    }

    /**
     * Compose and send a message. The signed row is saved before the first delivery attempt.
     *
     * @param target      a remote that is already a contact, or a node to reach
     * @param contactLabel the door to use; null or blank falls back to the first door that takes
     *                     messages
     * @param text        the body
     * @param actor       the operator, recorded on the audit trail
     */
    @Transactional
    public PrimaryContactMessage sendMessage(Target target, String contactLabel, String text, String actor) {
        // Routing and capability checks run first, so a bad target is refused before anything is
        // signed or saved. The string must match an entry in the door's actions, ignoring case.
        Resolved r = resolve(target, contactLabel, "MESSAGE", ContactCapabilities.Action.MESSAGE_PRIMARY_CONTACT);
        // Null or whitespace-only text gives null and is refused below. Longer text is cut: with
        // the default 4000, a 5000-character body keeps its first 4000 characters.
        String body = trim(text, maxChars);
        if (body == null) {
            throw ContactException.invalid("сообщение пустое");
        }
        // The wire identity of the message, distinct from the row's own primary key.
        UUID messageId = UUID.randomUUID();
        // Truncated to milliseconds because the row stores a Date, which holds millisecond
        // precision. The instant that iso later rebuilds from the row then equals the one inside
        // the signed bytes.
        Instant issuedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        Instant expiresAt = issuedAt.plus(Duration.ofDays(Math.max(1, ttlDays)));

        // These are the same fields that wireBody later sends from the row, so a change to one
        // side alone makes the signed bytes and the sent fields disagree.
        byte[] canonical = signer.canonicalBytes(messageId, identity.nodeId(), r.remoteNodeId(),
                r.label(), PrimaryContactMessage.Kind.MESSAGE.name(), body, null, issuedAt, expiresAt);
        // Our card and its signature are stored on the row, so every retry resends the same card.
        NodeIdentityService.SignedNodeCard ourCard = identity.signedCard();
        // One timestamp serves both createdAt and updatedAt.
        Date now = new Date();
        PrimaryContactMessage row = PrimaryContactMessage.builder()
                .id(UUID.randomUUID())
                .messageId(messageId)
                .direction(PrimaryContactMessage.Direction.OUTBOUND.name())
                .kind(PrimaryContactMessage.Kind.MESSAGE.name())
                .contactLabel(r.label())
                .senderNodeId(identity.nodeId())
                .recipientNodeId(r.remoteNodeId())
                .body(body)
                .senderCardJson(write(ourCard.card().toMap()))
                .senderCardSignature(ourCard.signature())
                .messageSignature(identity.signCanonical(canonical))
                .status("NEW")
                .deliveryStatus("NEW")
                .deliveryAttempts(0)
                .createdBy(actor)
                .issuedAt(Date.from(issuedAt))
                .expiresAt(Date.from(expiresAt))
                .createdAt(now)
                .updatedAt(now)
                .build();
        // The row is saved before the attempt so that a failed delivery leaves a persisted row for
        // redeliverDue to find. The result is reassigned because save may return a different
        // instance.
        row = messages.save(row);

        // Only the send is journaled here; the delivery outcome is recorded on the row by
        // attemptDelivery.
        journal.record(PrimaryContactEvent.Event.MESSAGE_SENT, actor, messageId, r.label(),
                r.remoteNodeId(), remoteName(r), null);
        // The boolean result is ignored. The returned row already carries the outcome because
        // attemptDelivery mutates it in place.
        attemptDelivery(row);
        return row;
    }

    /**
     * Open an invite room and ring a door on the remote with its URL.
     *
     * <p>The room is created before the envelope is built and signed; the row is saved before the
     * single delivery attempt.
     */
    @Transactional
    public Placed placeCall(Target target, String contactLabel, String actor) {
        // Resolution comes before the LiveKit and workspace checks, so a refused target never
        // opens a room.
        Resolved r = resolve(target, contactLabel, "CALL", ContactCapabilities.Action.CALL_PRIMARY_CONTACT);
        LiveKitService lk = livekit.orElseThrow(() -> ContactException.invalid(
                "на этом узле нельзя инициировать звонок"));
        // This can throw when no usable workspace exists, which still happens before any room is
        // created.
        CallWorkspace ws = callWorkspace();

        LiveKitRoom room;
        try {
            room = lk.createInvite(ws.workspaceId(), ws.createdBy(), 1, "VIDEO");
        } catch (RuntimeException e) {
            log.warn("network: could not open an invite room for a reception call: {}", e.toString());
            throw ContactException.invalid("не удалось открыть комнату для звонка");
        }
        // When this node advertises no endpoint, inviteBase returns an empty string and the URL is
        // just /i/ followed by the slug.
        String callUrl = inviteBase() + "/i/" + room.getInviteSlug();

        UUID messageId = UUID.randomUUID();
        Instant issuedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        // With the default of 120 seconds, expiresAt is two minutes after issuedAt; any setting
        // below 30 becomes 30.
        Instant expiresAt = issuedAt.plus(Duration.ofSeconds(Math.max(30, callTtlSeconds)));

        // The mirror of a message: the body is null and callUrl is set, and both are covered by
        // the signature.
        byte[] canonical = signer.canonicalBytes(messageId, identity.nodeId(), r.remoteNodeId(),
                r.label(), PrimaryContactMessage.Kind.CALL.name(), null, callUrl, issuedAt, expiresAt);
        NodeIdentityService.SignedNodeCard ourCard = identity.signedCard();
        Date now = new Date();
        PrimaryContactMessage row = PrimaryContactMessage.builder()
                .id(UUID.randomUUID())
                .messageId(messageId)
                .direction(PrimaryContactMessage.Direction.OUTBOUND.name())
                .kind(PrimaryContactMessage.Kind.CALL.name())
                .contactLabel(r.label())
                .senderNodeId(identity.nodeId())
                .recipientNodeId(r.remoteNodeId())
                .callUrl(callUrl)
                .senderCardJson(write(ourCard.card().toMap()))
                .senderCardSignature(ourCard.signature())
                .messageSignature(identity.signCanonical(canonical))
                .status("NEW")
                .deliveryStatus("NEW")
                .deliveryAttempts(0)
                .createdBy(actor)
                .issuedAt(Date.from(issuedAt))
                .expiresAt(Date.from(expiresAt))
                .createdAt(now)
                .updatedAt(now)
                .build();
        // Saved before the single delivery attempt, so even a failed call leaves its row and room
        // URL on record.
        row = messages.save(row);

        // The invite URL goes into the journal details, unlike a message body.
        journal.record(PrimaryContactEvent.Event.CALL_PLACED, actor, messageId, r.label(),
                r.remoteNodeId(), remoteName(r), Map.of("callUrl", callUrl));
        // A failed call is marked FAILED at once and gets no due time, so it is never retried.
        attemptDelivery(row);
        // The URL is returned even when delivery failed, since the room was already opened.
        return new Placed(row, callUrl);
    }

    /** All own messages and calls, newest first, optionally filtered. */
    public List<PrimaryContactMessage> listOwn(String direction, String kind, String status) {
        // A null or blank direction loads every row. Otherwise the direction is trimmed and
        // upper-cased with Locale.ROOT, so "outbound" matches a stored OUTBOUND.
        List<PrimaryContactMessage> rows = (direction == null || direction.isBlank())
                ? messages.findAllByOrderByCreatedAtDesc()
                : messages.findByDirectionOrderByCreatedAtDesc(direction.trim().toUpperCase(Locale.ROOT));
        // Kind and status are filtered in memory and compared ignoring case; a null or blank
        // filter lets every row through.
        return rows.stream()
                .filter(m -> kind == null || kind.isBlank()
                        || kind.trim().equalsIgnoreCase(m.getKind()))
                .filter(m -> status == null || status.isBlank()
                        || status.trim().equalsIgnoreCase(m.getStatus()))
                .toList();
    }

    /** A stored message or call as a map, with the sender card and its key fingerprint. */
    public Map<String, Object> payload(PrimaryContactMessage m) {
        // The stored card is parsed once. An unreadable or missing card gives null for both
        // senderCard and keyFingerprint rather than an error.
        Map<String, Object> card = readJson(m.getSenderCardJson());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", m.getMessageId() == null ? null : m.getMessageId().toString());
        out.put("direction", m.getDirection());
        out.put("kind", m.getKind());
        out.put("label", m.getContactLabel());
        out.put("status", m.getStatus());
        out.put("deliveryStatus", m.getDeliveryStatus());
        out.put("deliveryAttempts", m.getDeliveryAttempts());
        out.put("lastDeliveryError", m.getLastDeliveryError());
        out.put("senderNodeId", m.getSenderNodeId());
        out.put("recipientNodeId", m.getRecipientNodeId());
        out.put("body", m.getBody());
        out.put("callUrl", m.getCallUrl());
        out.put("senderCard", card);
        out.put("keyFingerprint", fingerprintOf(card));
        // Timestamps are given as ISO-8601 instants in UTC; null dates stay null.
        out.put("issuedAt", iso(m.getIssuedAt()));
        out.put("expiresAt", iso(m.getExpiresAt()));
        out.put("createdAt", iso(m.getCreatedAt()));
        return out;
    }

    // ------------------------------------------------------------------
    // Delivery
    // ------------------------------------------------------------------

    /** One delivery attempt, its outcome recorded on the row. */
    @Transactional
    public boolean attemptDelivery(PrimaryContactMessage row) {
        // One timestamp serves as the attempt time, the backoff base and updatedAt.
        Date now = new Date();
        // A null counter is treated as zero, so the first attempt records 1.
        row.setDeliveryAttempts(row.getDeliveryAttempts() == null ? 1 : row.getDeliveryAttempts() + 1);
        row.setLastDeliveryAt(now);

        // The kind chooses both the sender route and the retry policy; any kind other than CALL
        // goes through deliverMessage.
        boolean call = PrimaryContactMessage.Kind.CALL.name().equals(row.getKind());
        // An unknown endpoint still counts as an attempt and as a failure, so it also moves a
        // message toward the attempt limit.
        String endpoint = endpoints.resolve(row.getRecipientNodeId());
        PrimaryContactMessageSender.Delivery result;
        if (endpoint == null) {
            result = PrimaryContactMessageSender.Delivery.failed("адрес узла неизвестен");
        } else if (call) {
            // The wire body is rebuilt from the stored row on every attempt, so a retry sends
            // exactly the signed fields.
            result = sender.deliverCall(endpoint, row.getContactLabel(), wireBody(row));
        } else {
            result = sender.deliverMessage(endpoint, row.getContactLabel(), wireBody(row));
        }

        // Success clears the error and the due time, and the DELIVERED status keeps the row out of
        // redeliverDue's selection.
        if (result.ok()) {
            row.setDeliveryStatus("DELIVERED");
            row.setStatus("DELIVERED");
            row.setLastDeliveryError(null);
            row.setNextDeliveryAt(null);
        } else {
            row.setDeliveryStatus("FAILED");
            // The error is cut to 500 characters; a blank error is stored as null.
            row.setLastDeliveryError(trim(result.error(), 500));
            // For a message, a third failed attempt schedules backoff(now, 3). The eighth failed
            // attempt marks the message FAILED with no due time.
            if (call || row.getDeliveryAttempts() >= MAX_DELIVERY_ATTEMPTS) {
                // Calls are not retried; messages give up after MAX_DELIVERY_ATTEMPTS.
                row.setStatus("FAILED");
                row.setNextDeliveryAt(null);
            } else {
                // In this branch status keeps its earlier value, NEW from creation, while
                // deliveryStatus becomes FAILED.
                row.setNextDeliveryAt(PrimaryContactMessageSender.backoff(now, row.getDeliveryAttempts()));
            }
        }
        row.setUpdatedAt(now);
        // Saved on every outcome, so the counter and error survive even when the caller discards
        // the result.
        messages.save(row);
        // Mirrors the sender's result; sendMessage and placeCall ignore it, and redeliverDue
        // journals a false.
        return result.ok();
    }

    /** One pass for the retry scheduler over outbound rows whose next attempt is due. */
    @Transactional
    public void redeliverDue() {
        // Rows are selected by OUTBOUND direction, a NEW or FAILED delivery status, and a
        // nextDeliveryAt before this instant.
        Date now = new Date();
        for (PrimaryContactMessage row : messages
                .findByDirectionAndDeliveryStatusInAndNextDeliveryAtBefore(
                        PrimaryContactMessage.Direction.OUTBOUND.name(), REDELIVERABLE, now)) {
            if (!PrimaryContactMessage.Kind.MESSAGE.name().equals(row.getKind())) {
                // Only messages are retried; a due time on anything else is cleared.
                row.setNextDeliveryAt(null);
                messages.save(row);
                continue;
            }
            // A message that reached the limit but still has a due time is cleared without another
            // attempt. For example, a row showing 8 attempts is not sent a ninth time.
            if (row.getDeliveryAttempts() != null && row.getDeliveryAttempts() >= MAX_DELIVERY_ATTEMPTS) {
                row.setNextDeliveryAt(null);
                messages.save(row);
                continue;
            }
            // Only failures are journaled, under the actor "system", with the attempt count and
            // last error; details drops a null error.
            if (!attemptDelivery(row)) {
                journal.record(PrimaryContactEvent.Event.DELIVERY_FAILED, "system",
                        row.getMessageId(), row.getContactLabel(), row.getRecipientNodeId(), null,
                        details("attempts", row.getDeliveryAttempts(), "error", row.getLastDeliveryError()));
            }
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** The wire body, rebuilt from the stored row. */
    private Map<String, Object> wireBody(PrimaryContactMessage row) {
        // Insertion-ordered maps keep the field order stable when the body is serialized.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("messageId", row.getMessageId() == null ? null : row.getMessageId().toString());
        message.put("senderNodeId", row.getSenderNodeId());
        message.put("recipientNodeId", row.getRecipientNodeId());
        message.put("contactLabel", row.getContactLabel());
        message.put("kind", row.getKind());
        message.put("body", row.getBody());
        message.put("callUrl", row.getCallUrl());
        message.put("issuedAt", iso(row.getIssuedAt()));
        message.put("expiresAt", iso(row.getExpiresAt()));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", message);
        body.put("messageSignature", row.getMessageSignature());
        // The card is re-parsed from its stored JSON; if it cannot be read, null is sent in its
        // place.
        body.put("senderNodeCard", readJson(row.getSenderCardJson()));
        body.put("senderCardSignature", row.getSenderCardSignature());
        return body;
    }

    /**
     * Route a target to a remote, a door and a card — and refuse anything a door or a contact state
     * does not actually declare, with a reason.
     */
    private Resolved resolve(Target target, String contactLabel, String operation, ContactCapabilities.Action action) {
        // Either a contactId or a non-blank nodeId is required; with both present, contactId wins.
        if (target == null || (target.contactId() == null && isBlank(target.nodeId()))) {
            throw ContactException.invalid("нужно указать nodeId или contactId");
        }
        NetworkContact contact = null;
        String remoteNodeId;
        if (target.contactId() != null) {
            contact = contactService.live(target.contactId());
            remoteNodeId = contact.getRemoteNodeId();
        } else {
            remoteNodeId = target.nodeId().trim();
            // A contact with deletedAt set is treated as no contact, so the node is handled like a
            // stranger.
            contact = contacts.findByRemoteNodeId(remoteNodeId)
                    .filter(c -> c.getDeletedAt() == null)
                    .orElse(null);
        }
        // Covers a contact whose stored remote node id is missing or blank.
        if (remoteNodeId == null || remoteNodeId.isBlank()) {
            throw ContactException.invalid("у цели нет идентификатора узла");
        }
        // This node may not target its own doors.
        if (remoteNodeId.equals(identity.nodeId())) {
            throw ContactException.invalid("нельзя писать в собственную приёмную");
        }

        // Without a contact, the capability check uses DISCOVERED, so ContactCapabilities alone
        // decides whether a stranger may be messaged or called.
        ContactStatus status = contact != null
                ? contactService.statusOf(contact)
                : ContactStatus.DISCOVERED;
        // BLOCKED is tested on its own so it gets a specific conflict message ahead of the generic
        // one.
        if (status == ContactStatus.BLOCKED) {
            throw ContactException.conflict("контакт заблокирован — сначала снимите блокировку");
        }
        if (!ContactCapabilities.allows(status, action)) {
            throw ContactException.conflict("в текущем состоянии это действие недоступно");
        }

        // A missing card yields an empty door list, which then ends in the no-door refusal.
        PresenceCard card = cardFor(contact, remoteNodeId);
        List<PrimaryContactCard> doors = card == null ? List.of() : card.primaryContacts();
        PrimaryContactCard door = pickDoor(doors, contactLabel, operation);
        if (door == null) {
            throw ContactException.invalid(contactLabel != null && !contactLabel.isBlank()
                    ? "у узла нет двери «" + contactLabel + "», принимающей такие обращения"
                    : "у узла нет приёмной, принимающей такие обращения");
        }
        // Needed because a door named by label is picked without checking its actions. A door that
        // declares only MESSAGE, when asked for by name for a CALL, passes pickDoor but stops
        // here.
        if (!declares(door, operation)) {
            throw ContactException.invalid("эта дверь не принимает такие обращения");
        }
        // The label comes from the door card, not the caller's input, so the advertised spelling
        // and case are what get signed and sent.
        return new Resolved(remoteNodeId, door.label(), contact, card);
    }

    /** The presence card a remote advertised, from the contact or else the directory. */
    private PresenceCard cardFor(NetworkContact contact, String remoteNodeId) {
        // The contact's stored card is preferred only when it lists at least one door.
        if (contact != null) {
            PresenceCard fromContact = PresenceCard.fromMap(readJson(contact.getPresenceCardJson()));
            if (fromContact != null && !fromContact.primaryContacts().isEmpty()) {
                return fromContact;
            }
        }
        // Otherwise the directory entry's card is used, even if it lists no doors.
        DirectoryEntry entry = directory.findByNodeId(remoteNodeId).orElse(null);
        if (entry != null) {
            return PresenceCard.fromMap(readJson(entry.getCardJson()));
        }
        // With no directory entry, the contact's card is returned anyway, even with an empty door
        // list; with no contact, the result is null.
        return contact == null ? null : PresenceCard.fromMap(readJson(contact.getPresenceCardJson()));
    }

    /**
     * A named door when one is asked for, otherwise the first door that takes this operation. An
     * explicit label never falls back to some other door.
     */
    private static PrimaryContactCard pickDoor(List<PrimaryContactCard> doors, String label, String operation) {
        if (label != null && !label.isBlank()) {
            String wanted = label.trim();
            // The label is trimmed and matched ignoring case; when several doors share a label,
            // the first one in card order wins.
            return doors.stream()
                    .filter(d -> wanted.equalsIgnoreCase(d.label()))
                    .findFirst()
                    .orElse(null);
        }
        // Doors are scanned in the order the card lists them.
        return doors.stream().filter(d -> declares(d, operation)).findFirst().orElse(null);
    }

    /**
     * A null door or null action list declares nothing. Each action is trimmed and compared
     * ignoring case, and null entries are skipped.
     */
    private static boolean declares(PrimaryContactCard door, String operation) {
        return door != null && door.actions() != null
                && door.actions().stream().anyMatch(a -> a != null && a.trim().equalsIgnoreCase(operation));
    }

    /**
     * The workspace in which call rooms are created: the configured one, or else the oldest
     * non-deleted workspace. Its creator is used as the room's creator.
     */
    private CallWorkspace callWorkspace() {
        // A configured id is trimmed and must parse as a UUID; a malformed value is refused rather
        // than ignored.
        if (callWorkspaceId != null && !callWorkspaceId.isBlank()) {
            UUID id;
            try {
                id = UUID.fromString(callWorkspaceId.trim());
            } catch (IllegalArgumentException bad) {
                throw ContactException.invalid("network.reception.call.workspaceId не является идентификатором пространства");
            }
            // A workspace marked deleted is treated the same as a missing one.
            Workspace w = workspaces.findById(id).filter(x -> !x.isDeleted())
                    .orElseThrow(() -> ContactException.invalid(
                            "рабочее пространство из NETWORK_RECEPTION_CALL_WORKSPACE_ID не найдено"));
            // The workspace's creator becomes the room's creator.
            return new CallWorkspace(w.getId(), w.getCreatedBy());
        }
        // The oldest workspace by createdAt is chosen. A null createdAt sorts last, so any
        // workspace with a creation time wins over one without; an empty list is refused.
        return workspaces.findAllByDeletedFalse().stream()
                .min(Comparator.comparing(Workspace::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder())))
                .map(w -> new CallWorkspace(w.getId(), w.getCreatedBy()))
                .orElseThrow(() -> ContactException.invalid(
                        "звонок требует рабочее пространство для комнаты; задайте NETWORK_RECEPTION_CALL_WORKSPACE_ID"));
    }

    /** Base for an invite URL: our first advertised endpoint, without trailing slashes. */
    private String inviteBase() {
        // A null or empty endpoint list gives an empty base, which makes the call URL relative.
        List<String> ours = identity.endpoints();
        if (ours == null || ours.isEmpty()) {
            return "";
        }
        // Only the first endpoint is used; a null first entry also gives an empty base.
        String first = ours.get(0);
        return first == null ? "" : stripSlash(first);
    }

    /**
     * The contact's display-name snapshot comes first, then the card's displayName, and otherwise
     * null.
     */
    private static String remoteName(Resolved r) {
        if (r.contact() != null && r.contact().getDisplayNameSnapshot() != null) {
            return r.contact().getDisplayNameSnapshot();
        }
        return r.card() == null ? null : r.card().displayName();
    }

    /**
     * A fingerprint is computed only when the card holds a non-blank string publicKey. A key that
     * cannot be fingerprinted gives null instead of failing the whole payload.
     */
    private String fingerprintOf(Map<String, Object> card) {
        if (card != null && card.get("publicKey") instanceof String pk && !pk.isBlank()) {
            try {
                return keys.fingerprintHex(pk);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /** Where to send a message. One of {@code contactId}/{@code nodeId} is expected. */
    public record Target(UUID contactId, String nodeId) {
    }

    /** The outcome of a placed call. */
    public record Placed(PrimaryContactMessage message, String callUrl) {
    }

    /**
     * Any serialisation failure becomes an IllegalStateException. Because this runs while the row
     * is built, the send aborts before anything is saved.
     */
    private String write(Map<String, Object> map) {
        try {
            return json.writeValueAsString(map);
        } catch (Exception e) {
            throw new IllegalStateException("could not serialise a wire object", e);
        }
    }

    /**
     * A null or blank input, or JSON that fails to parse, gives null; parse failures are logged,
     * so a corrupt stored card degrades to null and does not throw.
     */
    @SuppressWarnings("unchecked")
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

    /**
     * Takes alternating keys and values and skips pairs whose value is null; a trailing key with
     * no value is ignored. For example, ("attempts", 3, "error", null) gives {attempts=3}.
     */
    private static Map<String, Object> details(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put(String.valueOf(kv[i]), kv[i + 1]);
            }
        }
        return m;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** The workspace a call room is created in, and its creator. */
    private record CallWorkspace(UUID workspaceId, UUID createdBy) {
    }

    /** A routed target: the remote node, the chosen door, and the contact and card found for it. */
    private record Resolved(String remoteNodeId, String label, NetworkContact contact, PresenceCard card) {
    }

    private static String iso(Date date) {
        return date == null ? null : date.toInstant().toString();
    }

    /**
     * Trims the string and removes every trailing slash, so "x//" becomes "x"; null becomes an
     * empty string.
     */
    private static String stripSlash(String url) {
        String u = url == null ? "" : url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * Returns null for null or blank input; otherwise it trims and keeps at most max characters,
     * so a 600-character error with max 500 keeps its first 500.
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
}
