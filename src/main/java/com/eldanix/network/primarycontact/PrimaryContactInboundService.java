/*
 * Accepts signed messages and call requests that other nodes send to one of this node's doors
 * (primary contacts), and lets the owner read, close and block what arrived. receiveInbound runs a
 * fixed order: resolve the door, parse the message map, verify the sender card and message
 * signature, check address, kind, freshness and size, answer a known messageId from its stored
 * row, quietly drop blocked senders, apply the door's routing policy and the per-sender daily
 * quota, then store a NEW inbound row and journal it. markSeen, close and blockSender only touch
 * rows whose direction is INBOUND. expireSweep lapses NEW rows of either direction once their
 * expiry passes and prunes earlier quota tallies.
 */
package com.eldanix.network.primarycontact;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeCardSigner;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.ContactBlock;
import com.eldanix.network.contact.ContactBlockRepository;
import com.eldanix.network.contact.ContactException;
import com.eldanix.network.contact.ContactStatus;
import com.eldanix.network.contact.NetworkContact;
import com.eldanix.network.contact.NetworkContactRepository;
import com.eldanix.network.contact.NetworkContactService;
import com.eldanix.network.presence.PrimaryContact;
import com.eldanix.network.presence.PrimaryContactRepository;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The receiving side of {@link PrimaryContactActionService}: another node knocks on one of this
 * organisation's front doors ({@code POST /v1/network/primary-contacts/{idOrLabel}/message|call}),
 * and the owner works through what arrived.
 *
 * <p>An inbound knock is stored only after the sender's card verifies, the card belongs to the
 * claimed sender, the message signature holds under that card's key
 * ({@link PrimaryContactMessageSigner}), it is addressed to this node and door, and it is fresh.
 * A re-delivered {@code messageId} answers with the stored status.
 */
@Service
public class PrimaryContactInboundService {

    /**
     * Used only when stored card or presence JSON cannot be read back.
     */
    private static final Logger log = LoggerFactory.getLogger(PrimaryContactInboundService.class);

    /**
     * How far in the future issuedAt may lie. For example, at 12:00 an issuedAt of 12:04 is
     * accepted and 12:06 is refused.
     */
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(5);
    /**
     * Limit in Java string characters, not bytes, applied separately to the serialized sender card
     * and to the serialized presence card.
     */
    private static final int MAX_CARD_JSON = 8 * 1024;
    /**
     * The direction name as stored in the direction column, shared by every inbound query and
     * filter here.
     */
    private static final String INBOUND = PrimaryContactMessage.Direction.INBOUND.name();

    private final PrimaryContactMessageRepository messages;
    private final PrimaryContactRepository doors;
    private final PrimaryContactAttemptRepository attempts;
    private final NetworkContactRepository contacts;
    private final NetworkContactService contactService;
    private final ContactBlockRepository blocks;
    private final PrimaryContactMessageSigner signer;
    private final NodeIdentityService identity;
    private final NodeCardSigner keys;
    private final PrimaryContactJournal journal;
    private final ObjectMapper json;

    /** New knocks one sender node may leave per UTC day. */
    @Value("${network.reception.inbound.perNodePerDay:50}")
    private long perNodePerDay;

    /** Longest message body taken in; matches the sender's cut. */
    @Value("${network.reception.message.maxChars:4000}")
    private int maxChars;

    /** Policy of a door that sets none. */
    @Value("${network.reception.defaultRoutingPolicy:OPEN}")
    private String defaultRoutingPolicy;

    /**
     * All collaborators arrive through the constructor; the three limits above are injected into
     * fields by Spring after construction.
     */
    public PrimaryContactInboundService(PrimaryContactMessageRepository messages,
                                        PrimaryContactRepository doors,
                                        PrimaryContactAttemptRepository attempts,
                                        NetworkContactRepository contacts,
                                        NetworkContactService contactService,
                                        ContactBlockRepository blocks,
                                        PrimaryContactMessageSigner signer,
                                        NodeIdentityService identity,
                                        NodeCardSigner keys,
                                        PrimaryContactJournal journal,
                                        ObjectMapper json) {
        this.messages = messages;
        this.doors = doors;
        this.attempts = attempts;
        this.contacts = contacts;
        this.contactService = contactService;
        this.blocks = blocks;
        this.signer = signer;
        this.identity = identity;
        this.keys = keys;
        this.journal = journal;
        this.json = json;
    }

    /** What an inbound handler answers: the message id and its current status. */
    public record Receipt(UUID messageId, String status) {}

    /** Takes in one signed message or call knocked on the door {@code idOrLabel}. */
    @Transactional
    public Receipt receiveInbound(String idOrLabel, PrimaryContactMessage.Kind kind,
                                 Map<String, Object> message, String messageSignature,
                                 Map<String, Object> senderNodeCard, String senderCardSignature,
                                 Map<String, Object> senderPresenceCard) {
        // Without the message block there is no messageId to record, so this fails before any
        // journal entry.
        if (message == null) {
            throw ContactException.invalid("в теле нет блока message");
        }
        // An unknown or inactive door also fails before the signature checks and is not journaled.
        PrimaryContact door = door(idOrLabel);
        if (door == null) {
            throw ContactException.notFound("такой приёмной здесь нет");
        }
        // A missing or malformed messageId is rejected outright. The other fields may be null here
        // and are caught by the checks below.
        UUID messageId = parseUuid(message.get("messageId"), "messageId");
        String senderNodeId = str(message.get("senderNodeId"));
        String recipientNodeId = str(message.get("recipientNodeId"));
        String contactLabel = str(message.get("contactLabel"));
        String kindRaw = str(message.get("kind"));
        String body = str(message.get("body"));
        String callUrl = str(message.get("callUrl"));
        // Missing timestamps parse to null rather than failing. They are then refused at the
        // freshness checks.
        Instant issuedAt = parseInstant(message.get("issuedAt"), "issuedAt");
        Instant expiresAt = parseInstant(message.get("expiresAt"), "expiresAt");

        // 1. The sender's card must verify and be the claimed sender's.
        NodeCard card = NodeCard.fromMap(senderNodeCard);
        // Each refuse call throws, so the steps that follow only run while every earlier check has
        // passed.
        NodeIdentityService.CardVerification cv = identity.verifyForeign(card, senderCardSignature);
        if (!cv.valid()) {
            refuse(senderNodeId, messageId, contactLabel, "карточка отправителя не прошла проверку: " + cv.reason());
        }
        // Exact, case-sensitive comparison. A null senderNodeId is refused here, so later code can
        // treat it as non-null.
        if (senderNodeId == null || !senderNodeId.equals(card.nodeId())) {
            refuse(senderNodeId, messageId, contactLabel, "senderNodeId не совпадает с карточкой отправителя");
        }
        // 2. The message signature under the card's key, over exactly the fields received.
        byte[] canonical = signer.canonicalBytes(messageId, senderNodeId, recipientNodeId,
                contactLabel, kindRaw, body, callUrl, issuedAt, expiresAt);
        // The bytes come from the raw received strings, including kindRaw, so any change by the
        // sender to kind, body, addresses or times after signing makes this fail.
        if (!signer.verify(canonical, messageSignature, card.publicKey())) {
            refuse(senderNodeId, messageId, contactLabel, "подпись сообщения не подтвердилась");
        }
        // 3. Addressed to this node, this door and this operation; fresh.
        if (recipientNodeId == null || !recipientNodeId.equals(identity.nodeId())) {
            // Compares against this node's own identity, so a message signed for another node
            // cannot be replayed here.
            refuse(senderNodeId, messageId, contactLabel, "сообщение адресовано другому узлу");
        }
        // The path operation must match the signed kind. An unknown kindRaw parses to null and
        // never equals kind, so it is refused here.
        if (kind != PrimaryContactMessage.Kind.parse(kindRaw, null)) {
            refuse(senderNodeId, messageId, contactLabel, "вид обращения не совпадает с адресом");
        }
        // The signed label must name the door reached by idOrLabel, compared ignoring case, so a
        // message for one door cannot be posted to another.
        if (contactLabel == null || !contactLabel.equalsIgnoreCase(door.getLabel())) {
            refuse(senderNodeId, messageId, contactLabel, "сообщение адресовано другой приёмной");
        }
        // This fails with a plain exception and is not recorded through refuse.
        if (!declares(door, kind.name())) {
            throw ContactException.invalid("эта дверь не принимает такие обращения");
        }
        // Only a future-dated issuedAt is limited. An old issuedAt is accepted as long as
        // expiresAt has not passed.
        Instant now = Instant.now();
        if (issuedAt == null || issuedAt.isAfter(now.plus(CLOCK_SKEW))) {
            refuse(senderNodeId, messageId, contactLabel, "сообщение датировано будущим");
        }
        if (expiresAt == null || expiresAt.isBefore(now)) {
            refuse(senderNodeId, messageId, contactLabel, "срок действия сообщения истёк");
        }
        // Only a MESSAGE needs a body. A CALL may arrive without one, but any body present still
        // obeys maxChars.
        if (kind == PrimaryContactMessage.Kind.MESSAGE && (body == null || body.isBlank())) {
            refuse(senderNodeId, messageId, contactLabel, "сообщение пустое");
        }
        if (body != null && body.length() > maxChars) {
            refuse(senderNodeId, messageId, contactLabel, "сообщение длиннее " + maxChars + " символов");
        }
        // The card is re-serialized from the parsed NodeCard rather than from the submitted map.
        // The presence card is stored as received.
        String senderCardJson = write(card.toMap());
        String senderPresenceJson = senderPresenceCard == null ? null : write(senderPresenceCard);
        if (senderCardJson.length() > MAX_CARD_JSON
                || (senderPresenceJson != null && senderPresenceJson.length() > MAX_CARD_JSON)) {
            refuse(senderNodeId, messageId, contactLabel, "карточка отправителя слишком большая");
        }

        // 4. Idempotency: a known id answers with its stored status.
        PrimaryContactMessage known = messages.findByMessageId(messageId).orElse(null);
        // The duplicate check comes after every verification, so a re-delivery must still verify
        // and be unexpired. If it has expired it is refused instead of answered.
        if (known != null) {
            return new Receipt(messageId, known.getStatus());
        }
        // A blocked sender is quietly refused: nothing is stored, the answer looks ordinary.
        if (blocks.findFirstByRemoteNodeIdAndReleasedAtIsNull(senderNodeId).isPresent()) {
            journal.record(PrimaryContactEvent.Event.MESSAGE_REFUSED, "node:" + senderNodeId, messageId,
                    door.getLabel(), senderNodeId, card.name(), Map.of("blocked", true));
            return new Receipt(messageId, PrimaryContactMessage.Status.NEW.name());
        }
        // The door's own filter on who may knock.
        NetworkContact contact = contacts.findByRemoteNodeId(senderNodeId)
                .filter(c -> c.getDeletedAt() == null).orElse(null);
        // A sender with no live contact row, including one whose contact was deleted, is judged as
        // DISCOVERED.
        ContactStatus relation = contact == null ? ContactStatus.DISCOVERED : contactService.statusOf(contact);
        // The door's own policy is used first. If it is missing or unknown, the configured default
        // applies, and OPEN is used if that is also unparseable.
        PrimaryContactRoutingPolicy policy = PrimaryContactRoutingPolicy.parse(door.getRoutingPolicy(),
                PrimaryContactRoutingPolicy.parse(defaultRoutingPolicy, PrimaryContactRoutingPolicy.OPEN));
        if (!policy.admits(relation)) {
            refuse(senderNodeId, messageId, door.getLabel(), "эта приёмная не принимает обращения от этого узла");
        }
        // Per-sender daily quota, charged on new ids only.
        LocalDate day = now.atZone(ZoneOffset.UTC).toLocalDate();
        // The attempt is saved before counting, so the count includes this knock. With the default
        // 50, the 51st new id of the day sees 51 > 50 and is rejected.
        attempts.save(PrimaryContactAttempt.builder()
                .id(UUID.randomUUID()).senderNodeId(senderNodeId).attemptDay(day).createdAt(new Date()).build());
        if (attempts.countBySenderNodeIdAndAttemptDay(senderNodeId, day) > perNodePerDay) {
            // Only new ids get this far, because duplicates returned earlier and are never
            // charged.
            throw ContactException.rateLimited("слишком много обращений с этого узла за сутки — попробуйте завтра");
        }

        Date nowDate = new Date();
        // The label and primaryContactId stored are the door's own values rather than the sender's
        // spelling. Signatures and both card JSON texts are kept with the row.
        PrimaryContactMessage row = PrimaryContactMessage.builder()
                .id(UUID.randomUUID())
                .messageId(messageId)
                .direction(INBOUND)
                .kind(kind.name())
                .contactLabel(door.getLabel())
                .primaryContactId(door.getId())
                .senderNodeId(senderNodeId)
                .recipientNodeId(recipientNodeId)
                .body(body)
                .callUrl(callUrl)
                .senderCardJson(senderCardJson)
                .senderCardSignature(senderCardSignature)
                .senderPresenceJson(senderPresenceJson)
                .messageSignature(messageSignature)
                .status(PrimaryContactMessage.Status.NEW.name())
                .issuedAt(Date.from(issuedAt))
                .expiresAt(Date.from(expiresAt))
                .createdAt(nowDate)
                .updatedAt(nowDate)
                .build();
        // The messageId lookup above is the only duplicate check in this method.
        row = messages.save(row);
        // Calls and messages journal different events, with the card's name as the sender name.
        journal.record(kind == PrimaryContactMessage.Kind.CALL
                        ? PrimaryContactEvent.Event.CALL_RECEIVED : PrimaryContactEvent.Event.MESSAGE_RECEIVED,
                "node:" + senderNodeId, messageId, door.getLabel(), senderNodeId, card.name(), null);
        return new Receipt(messageId, row.getStatus());
    }

    /** The stored status of a message, for a sender whose delivery lost a write race. */
    public Receipt currentReceipt(UUID messageId) {
        // Direction is not filtered, so this also answers for a messageId stored as OUTBOUND.
        return messages.findByMessageId(messageId)
                .map(m -> new Receipt(messageId, m.getStatus()))
                .orElseThrow(() -> ContactException.notFound("сообщение не найдено"));
    }

    /** What arrived, newest first; blank filters mean no filter. */
    public List<PrimaryContactMessage> listInbox(String label, String status, String kind) {
        // Only the label goes into the query, trimmed. Status and kind are filtered in memory,
        // trimmed and ignoring case, so "new" matches a stored NEW.
        List<PrimaryContactMessage> rows = isBlank(label)
                ? messages.findByDirectionOrderByCreatedAtDesc(INBOUND)
                : messages.findByDirectionAndContactLabelOrderByCreatedAtDesc(INBOUND, label.trim());
        // The repository order, newest first, survives because filtering keeps the stream order.
        return rows.stream()
                .filter(m -> isBlank(status) || status.trim().equalsIgnoreCase(m.getStatus()))
                .filter(m -> isBlank(kind) || kind.trim().equalsIgnoreCase(m.getKind()))
                .toList();
    }

    /** How much is waiting at the front doors. */
    public Map<String, Object> summary() {
        // LinkedHashMap keeps the keys in the order new, seen, missed. CLOSED and EXPIRED rows are
        // not counted.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("new", messages.countByDirectionAndStatusIn(INBOUND, List.of(PrimaryContactMessage.Status.NEW.name())));
        out.put("seen", messages.countByDirectionAndStatusIn(INBOUND, List.of(PrimaryContactMessage.Status.SEEN.name())));
        out.put("missed", messages.countByDirectionAndStatusIn(INBOUND, List.of(PrimaryContactMessage.Status.MISSED.name())));
        return out;
    }

    /**
     * Repeating the call is harmless.
     */
    @Transactional
    public PrimaryContactMessage markSeen(UUID messageId, String actor) {
        // Outbound rows and unknown ids both fail as not found.
        PrimaryContactMessage row = inbound(messageId);
        // Only NEW moves to SEEN. A SEEN, MISSED, EXPIRED or CLOSED row is returned unchanged and
        // nothing is journaled.
        if (PrimaryContactMessage.Status.NEW.name().equals(row.getStatus())) {
            Date now = new Date();
            row.setStatus(PrimaryContactMessage.Status.SEEN.name());
            row.setSeenAt(now);
            row.setSeenBy(actor);
            row.setUpdatedAt(now);
            row = messages.save(row);
            journal.record(PrimaryContactEvent.Event.MESSAGE_SEEN, actor, messageId, row.getContactLabel(),
                    row.getSenderNodeId(), null, null);
        }
        return row;
    }

    /**
     * Closes from any other status, including MISSED and EXPIRED. An already CLOSED row keeps its
     * original closer and time.
     */
    @Transactional
    public PrimaryContactMessage close(UUID messageId, String actor) {
        // Same inbound-only lookup as markSeen.
        PrimaryContactMessage row = inbound(messageId);
        if (!PrimaryContactMessage.Status.CLOSED.name().equals(row.getStatus())) {
            Date now = new Date();
            row.setStatus(PrimaryContactMessage.Status.CLOSED.name());
            row.setClosedAt(now);
            row.setClosedBy(actor);
            row.setUpdatedAt(now);
            row = messages.save(row);
            journal.record(PrimaryContactEvent.Event.MESSAGE_CLOSED, actor, messageId, row.getContactLabel(),
                    row.getSenderNodeId(), null, null);
        }
        return row;
    }

    /** Blocks the node that sent this message; its future knocks are quietly refused. */
    @Transactional
    public PrimaryContactMessage blockSender(UUID messageId, String actor, String reason) {
        // Blocks the node that sent this row, whatever the current status of the row.
        PrimaryContactMessage row = inbound(messageId);
        String sender = row.getSenderNodeId();
        // A live contact is blocked through the contact service. Otherwise a bare block row is
        // added, unless an unreleased one already exists, so repeated calls do not stack blocks.
        NetworkContact contact = contacts.findByRemoteNodeId(sender)
                .filter(c -> c.getDeletedAt() == null).orElse(null);
        if (contact != null) {
            contactService.block(contact.getId(), reason, actor);
        } else if (blocks.findFirstByRemoteNodeIdAndReleasedAtIsNull(sender).isEmpty()) {
            // The stored reason is trimmed and cut to 1000 characters. A blank reason is stored as
            // null.
            blocks.save(ContactBlock.builder()
                    .id(UUID.randomUUID())
                    .remoteNodeId(sender)
                    .reason(trim(reason, 1000))
                    .blockedBy(actor)
                    .createdAt(new Date())
                    .build());
        }
        // This is journaled on every call, even when the node was already blocked. The untrimmed
        // reason goes to the journal only when non-null, because Map.of rejects null values.
        journal.record(PrimaryContactEvent.Event.SENDER_BLOCKED, actor, messageId, row.getContactLabel(),
                sender, null, reason == null ? null : Map.of("reason", reason));
        // Returns the message row; its status is left as it was.
        return row;
    }

    /** A stored message or call as a map, with the sender card and its key fingerprint. */
    public Map<String, Object> payload(PrimaryContactMessage m) {
        // The card is read back from stored JSON. If it cannot be read, senderName, senderCard and
        // keyFingerprint are all null rather than failing the whole payload.
        Map<String, Object> card = readJson(m.getSenderCardJson());
        Map<String, Object> out = new LinkedHashMap<>();
        // Dates are rendered as ISO-8601 UTC strings through iso, and missing ones stay null.
        out.put("id", m.getMessageId() == null ? null : m.getMessageId().toString());
        out.put("direction", m.getDirection());
        out.put("kind", m.getKind());
        out.put("label", m.getContactLabel());
        out.put("status", m.getStatus());
        out.put("senderNodeId", m.getSenderNodeId());
        out.put("senderName", card == null ? null : card.get("name"));
        out.put("recipientNodeId", m.getRecipientNodeId());
        out.put("body", m.getBody());
        out.put("callUrl", m.getCallUrl());
        out.put("senderCard", card);
        out.put("senderPresence", readJson(m.getSenderPresenceJson()));
        // The fingerprint is computed from the stored card's publicKey at read time rather than
        // being stored.
        out.put("keyFingerprint", fingerprintOf(card));
        out.put("issuedAt", iso(m.getIssuedAt()));
        out.put("expiresAt", iso(m.getExpiresAt()));
        out.put("seenAt", iso(m.getSeenAt()));
        out.put("seenBy", m.getSeenBy());
        out.put("closedAt", iso(m.getClosedAt()));
        out.put("closedBy", m.getClosedBy());
        out.put("createdAt", iso(m.getCreatedAt()));
        return out;
    }

    /**
     * Lapses what ran out of time: an unanswered inbound call becomes MISSED, an unread inbound
     * message or an undelivered outbound one EXPIRED (no further delivery). Old quota tallies go.
     */
    @Transactional
    public void expireSweep() {
        // A single now is used both for the cutoff and for updatedAt on every row lapsed in this
        // run.
        Date now = new Date();
        // Only NEW rows are considered, so SEEN or CLOSED rows never lapse here.
        for (PrimaryContactMessage row : messages.findByStatusInAndExpiresAtBefore(
                List.of(PrimaryContactMessage.Status.NEW.name()), now)) {
            // Only an inbound CALL becomes MISSED. An inbound MESSAGE and any outbound row become
            // EXPIRED.
            boolean inbound = INBOUND.equals(row.getDirection());
            boolean call = PrimaryContactMessage.Kind.CALL.name().equals(row.getKind());
            row.setStatus(inbound && call ? PrimaryContactMessage.Status.MISSED.name()
                    : PrimaryContactMessage.Status.EXPIRED.name());
            // Clearing nextDeliveryAt stops any further delivery attempt of an outbound row.
            row.setNextDeliveryAt(null);
            row.setUpdatedAt(now);
            messages.save(row);
            // The journal subject is the remote node: the sender for an inbound row, the recipient
            // for an outbound one.
            journal.record(inbound && call ? PrimaryContactEvent.Event.CALL_MISSED
                            : PrimaryContactEvent.Event.MESSAGE_EXPIRED, "system", row.getMessageId(),
                    row.getContactLabel(), inbound ? row.getSenderNodeId() : row.getRecipientNodeId(), null, null);
        }
        // Deletes tallies dated before today's UTC date, so today's count, and with it the quota,
        // survives the sweep.
        attempts.deleteByAttemptDayBefore(now.toInstant().atZone(ZoneOffset.UTC).toLocalDate());
    }

    // ------------------------------------------------------------------ helpers

    /** A live local door by id or label (label compared case-insensitively). */
    private PrimaryContact door(String idOrLabel) {
        // A blank or null key finds no door, so the caller reports not found.
        if (isBlank(idOrLabel)) return null;
        String key = idOrLabel.trim();
        // Doors are scanned by position, then creation time. The first active door matching by id
        // string or by label, both ignoring case, wins.
        for (PrimaryContact d : doors.findAllByOrderByPositionAscCreatedAtAsc()) {
            if (!d.isActive()) continue;
            if ((d.getId() != null && d.getId().toString().equalsIgnoreCase(key))
                    || key.equalsIgnoreCase(d.getLabel())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Actions are a comma-separated list. For example, "message, call" declares CALL because each
     * item is trimmed and compared ignoring case. A null list declares nothing.
     */
    private static boolean declares(PrimaryContact door, String operation) {
        if (door.getActions() == null) return false;
        for (String a : door.getActions().split(",")) {
            if (a.trim().equalsIgnoreCase(operation)) return true;
        }
        return false;
    }

    /**
     * Looks up by the protocol messageId, not the row id, and accepts INBOUND rows only.
     */
    private PrimaryContactMessage inbound(UUID messageId) {
        return messages.findByMessageId(messageId)
                .filter(m -> INBOUND.equals(m.getDirection()))
                .orElseThrow(() -> ContactException.notFound("сообщение не найдено"));
    }

    /** Records the refusal in its own transaction, then throws. */
    private void refuse(String senderNodeId, UUID messageId, String label, String reason) {
        // A refusal before the sender id is known is recorded under the actor node:unknown. The
        // reason is never null here, so Map.of accepts it.
        journal.recordIndependently(PrimaryContactEvent.Event.MESSAGE_REFUSED,
                senderNodeId == null ? "node:unknown" : "node:" + senderNodeId,
                messageId, label, senderNodeId, null, Map.of("reason", reason));
        // Every refusal surfaces to the caller as an invalid-input error carrying the same reason.
        throw ContactException.invalid(reason);
    }

    /**
     * Any missing or blank key, or one that fingerprintHex rejects with a runtime exception,
     * yields null.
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

    /**
     * Any serialization failure becomes an invalid-input error, so callers never see the Jackson
     * exception.
     */
    private String write(Object value) {
        try {
            return json.writeValueAsString(value);
        } catch (Exception e) {
            throw ContactException.invalid("блок не сериализуется в JSON");
        }
    }

    /**
     * The unchecked cast is needed because Jackson reads into a raw Map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> readJson(String raw) {
        // Blank stored JSON and unreadable stored JSON both come back as null. Only the unreadable
        // case is logged.
        if (raw == null || raw.isBlank()) return null;
        try {
            return json.readValue(raw, Map.class);
        } catch (Exception e) {
            log.warn("network: unreadable stored reception json: {}", e.toString());
            return null;
        }
    }

    /**
     * Accepts any value whose string form is a UUID, surrounding spaces included.
     */
    private static UUID parseUuid(Object raw, String field) {
        if (raw == null) {
            throw ContactException.invalid("в сообщении нет " + field);
        }
        try {
            return UUID.fromString(String.valueOf(raw).trim());
        } catch (RuntimeException e) {
            throw ContactException.invalid(field + " не является UUID");
        }
    }

    /**
     * Absence is not an error here; the caller decides what a null time means.
     */
    private static Instant parseInstant(Object raw, String field) {
        if (raw == null) return null;
        try {
            return Instant.parse(String.valueOf(raw).trim());
        } catch (RuntimeException e) {
            throw ContactException.invalid(field + " не является ISO-8601 датой");
        }
    }

    /**
     * Non-string values keep their string form, so a numeric body becomes its digits.
     */
    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Renders the time as an ISO-8601 instant in UTC, with the Z suffix.
     */
    private static String iso(Date date) {
        return date == null ? null : date.toInstant().toString();
    }

    /**
     * A blank input gives null rather than an empty string. Longer text is cut to max characters,
     * for example 1500 characters become the first 1000.
     */
    private static String trim(String s, int max) {
        if (s == null) return null;
        String t = s.trim();
        if (t.isEmpty()) return null;
        return t.length() <= max ? t : t.substring(0, max);
    }
}
