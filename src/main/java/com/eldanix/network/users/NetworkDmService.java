/*
 * Keeps one NETWORK_DM chat room per local owner and remote person, and mirrors a conversation in
 * both directions into ordinary chat rows. The outbound methods go through openRoom to check the
 * block and the confirmation, change the local rows, then pass a content map to the transfer
 * service through ship. receiveInbound applies the same content maps when they arrive from the
 * other node, and finds the rows they target by wire id. Edit, delete and forward details,
 * reactions and a per-room peer read watermark live in side tables, and thread joins them into one
 * payload. Typing and read signals are never stored, and every live change reaches clients as an
 * event addressed to the room owner.
 */
package com.eldanix.network.users;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.MessageReaction;
import com.eldanix.model.User;
import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.ContactException;
import com.eldanix.network.contact.NodeEndpointResolver;
import com.eldanix.network.transfer.TransferItem;
import com.eldanix.network.transfer.TransferService;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.GroupMemberRepository;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.MessageReactionRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.AttachmentService;
import com.eldanix.util.InMemoryMultipartFile;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Direct messages between a local user and a person on another node. The thread lives in a local
 * {@link LiveKitRoomType#NETWORK_DM} room ({@code dmUserA} = the local user, {@code dmRemoteRef} /
 * {@code dmRemoteNodeId} = the person) as ordinary chat rows, so the existing chat shows it.
 *
 * <p>Messages, files, reactions, forwards, edits and deletes travel as sealed person-addressed
 * transfer items (MESSAGE or FILE, {@code senderPrincipal = user:<id>}, {@code recipientPrincipal}
 * = the person's ref, {@code senderUserJson} = the sender's name and org). The payload carries
 * {@code messageId} (the author's id of the message) and, for an op, {@code op} with
 * {@code targetMessageId}. A landed remote message keeps the author's id in
 * {@code clientMessageId}, so both nodes name a message by the same wire id. Typing and read
 * signals are ephemeral signed controls ({@code POST /v1/network/users/dm/control}).
 */
@Service
@ConditionalOnProperty(name = "network.users.enabled", havingValue = "true", matchIfMissing = false)
public class NetworkDmService {

    private static final Logger log = LoggerFactory.getLogger(NetworkDmService.class);

    /** clientKind of a chat row that came from the other node. */
    static final String REMOTE_KIND = "NETWORK_DM";
    /**
     * Upper bound in characters on stored text. Longer text is cut, not refused, so a
     * 25,000-character message keeps its first 20,000 characters.
     */
    private static final int MAX_TEXT = 20_000;
    /**
     * Together with CONTROL_MAX_AGE this sets the window for an inbound control's issuedAt. It may
     * be at most 5 minutes ahead of now and at most 10 minutes behind it.
     */
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(5);
    private static final Duration CONTROL_MAX_AGE = Duration.ofMinutes(10);
    /** Device id recorded on files that arrive from another node. */
    private static final UUID NETWORK_DEVICE_ID = UUID.nameUUIDFromBytes("network-dm".getBytes());
    /**
     * One shared Jackson mapper for all JSON here, including the static helpers. It is never
     * reconfigured after construction, so sharing it across threads is fine.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final LiveKitRoomRepository rooms;
    private final LiveKitChatMessageRepository messages;
    private final MessageReactionRepository reactions;
    /**
     * Side rows keyed by message id that hold editedAt, deletedAt and forwardedFrom. Both
     * directions write them through saveExt.
     */
    private final NetworkDmMessageExtRepository exts;
    /**
     * One row per room id, holding the latest time the person is known to have read the thread.
     */
    private final NetworkDmReadWatermarkRepository watermarks;
    private final NetworkUserContactRepository contacts;
    /**
     * Decides whether a remote node counts as mutually confirmed. Every send, receive and control
     * path asks it first.
     */
    private final NetworkUserGate gate;
    private final TransferService transfers;
    private final NodeIdentityService identity;
    private final NodeEndpointResolver endpoints;
    private final NetworkDmControlSigner controlSigner;
    private final NetworkUserCallSender sender;
    private final UserRepository users;
    private final AttachmentService attachmentService;
    private final AttachmentRepository attachments;
    private final LiveKitEventBus eventBus;
    private final GroupMemberRepository groupMembers;

    public NetworkDmService(LiveKitRoomRepository rooms, LiveKitChatMessageRepository messages,
                            MessageReactionRepository reactions, NetworkDmMessageExtRepository exts,
                            NetworkDmReadWatermarkRepository watermarks, NetworkUserContactRepository contacts,
                            NetworkUserGate gate, TransferService transfers, NodeIdentityService identity,
                            NodeEndpointResolver endpoints, NetworkDmControlSigner controlSigner,
                            NetworkUserCallSender sender, UserRepository users, AttachmentService attachmentService,
                            AttachmentRepository attachments, LiveKitEventBus eventBus,
                            GroupMemberRepository groupMembers) {
        this.rooms = rooms;
        this.messages = messages;
        this.reactions = reactions;
        this.exts = exts;
        this.watermarks = watermarks;
        this.contacts = contacts;
        this.gate = gate;
        this.transfers = transfers;
        this.identity = identity;
        this.endpoints = endpoints;
        this.controlSigner = controlSigner;
        this.sender = sender;
        this.users = users;
        this.attachmentService = attachmentService;
        this.attachments = attachments;
        this.eventBus = eventBus;
        this.groupMembers = groupMembers;
    }

    // ---------------- the room ----------------

    /** The owner's NETWORK_DM room with the person, created on first need. */
    @Transactional
    public LiveKitRoom findOrCreateNetworkDm(UUID ownerId, String remoteRef, String remoteNodeId, String remoteOrg) {
        // Looks up the room by owner, remote node and remote ref together. The oldest non-deleted
        // match wins, so any duplicate rooms always resolve to the same thread.
        Optional<LiveKitRoom> existing = rooms.findFirstByTypeAndDmUserAAndDmRemoteNodeIdAndDmRemoteRefAndDeletedFalseOrderByCreatedAtAsc(
                LiveKitRoomType.NETWORK_DM, ownerId, remoteNodeId, remoteRef);
        if (existing.isPresent()) {
            LiveKitRoom room = existing.get();
            // The org label is only overwritten by a non-blank, different value. A null or blank
            // org never clears a stored label.
            if (remoteOrg != null && !remoteOrg.isBlank() && !remoteOrg.equals(room.getDmRemoteOrg())) {
                room.setDmRemoteOrg(remoteOrg);
                room = rooms.save(room);
            }
            return room;
        }
        // The room name prefers the kept contact's display name, then its username, and falls back
        // to the raw remote ref.
        String name = contacts.findByOwnerUserIdAndRemoteNodeIdAndRemoteUserRef(ownerId, remoteNodeId, remoteRef)
                .map(c -> c.getRemoteDisplayName() != null ? c.getRemoteDisplayName() : c.getRemoteUsername())
                .orElse(null);
        Date now = new Date();
        UUID id = UUID.randomUUID();
        // A new room is persistent, inactive, has no empty timeout and allows two participants.
        // Its LiveKit name is "netdm_" followed by the 32 hex digits of the id without hyphens.
        return rooms.save(LiveKitRoom.builder()
                .id(id)
                .type(LiveKitRoomType.NETWORK_DM)
                .name(cut(name == null ? remoteRef : name, 255))
                .channelType("TEXT")
                .livekitRoomName("netdm_" + id.toString().replace("-", ""))
                .dmUserA(ownerId)
                .dmRemoteRef(remoteRef)
                .dmRemoteNodeId(remoteNodeId)
                .dmRemoteOrg(remoteOrg)
                .createdBy(ownerId)
                .persistent(true)
                .active(false)
                .emptyTimeoutSec(0)
                .maxParticipants(2)
                .createdAt(now)
                .updatedAt(now)
                .build());
    }

    // ---------------- outbound ----------------

    @Transactional
    public LiveKitChatMessage postOutbound(UUID userId, NetworkUserContact contact, String text, UUID replyToId) {
        // liveUser refuses a deleted or disabled sender, and openRoom refuses a blocked or
        // unconfirmed person, before any row is written.
        User me = liveUser(userId);
        LiveKitRoom room = openRoom(userId, contact);
        String body = text(text);
        // A reply target that is missing, deleted or in another room is dropped silently, and the
        // message is still sent without a reply link.
        LiveKitChatMessage reply = replyToId == null ? null : inRoom(room, replyToId).orElse(null);
        // senderId is the local user, so messagePayload reports this row as remote=false.
        LiveKitChatMessage m = save(room, userId, me.getName(), body, "MESSAGE", reply == null ? null : reply.getId(),
                null, null, null);
        // The row's own id becomes the wire messageId, which the other node stores as
        // clientMessageId.
        Map<String, Object> content = wire(m);
        content.put("text", body);
        // The reply link travels as a wire id. A reply to a message the person wrote therefore
        // carries the person's own id, which their node recognises as one of its rows.
        content.put("replyToId", reply == null ? null : wireId(reply));
        // ship runs only after the row is saved, so the content already carries the saved id.
        ship(me, contact, TransferItem.ContentType.MESSAGE, content, null);
        return m;
    }

    /**
     * Sends an existing attachment as a FILE item. The local chat row has empty text and the
     * attachment id in a one-element JSON array.
     */
    @Transactional
    public LiveKitChatMessage postAttachment(UUID userId, NetworkUserContact contact, UUID attachmentId,
                                             String kind, Integer durationMs) {
        User me = liveUser(userId);
        LiveKitRoom room = openRoom(userId, contact);
        Attachment a = attachments.findById(attachmentId).filter(x -> !x.isDeleted())
                .orElseThrow(() -> ContactException.notFound("файл не найден"));
        // Only the attachment's owner may send it, so knowing another user's attachment id is not
        // enough.
        if (!userId.equals(a.getOwnerId())) {
            throw ContactException.forbidden("можно отправить только свой файл");
        }
        // "voice" in any letter case, with surrounding spaces, gives VOICE. Anything else,
        // including null, gives MESSAGE.
        String type = "voice".equalsIgnoreCase(kind == null ? "" : kind.trim()) ? "VOICE" : "MESSAGE";
        LiveKitChatMessage m = save(room, userId, me.getName(), "", type, null, null, null,
                jsonList(List.of(attachmentId.toString())));
        Map<String, Object> content = wire(m);
        content.put("kind", kind);
        // An explicit duration wins. Otherwise the stored attachment's duration is sent, which may
        // be null.
        content.put("durationMs", durationMs != null ? (Object) durationMs : a.getDurationMs());
        ship(me, contact, TransferItem.ContentType.FILE, content, attachmentId);
        return m;
    }

    /**
     * Copies the text of a readable message into this thread and sends it with op FORWARD.
     */
    @Transactional
    public LiveKitChatMessage forward(UUID userId, NetworkUserContact contact, UUID sourceMessageId) {
        User me = liveUser(userId);
        LiveKitRoom room = openRoom(userId, contact);
        LiveKitChatMessage source = messages.findById(sourceMessageId).filter(x -> !x.isDeleted())
                .orElseThrow(() -> ContactException.notFound("исходное сообщение не найдено"));
        // An unreadable source gets the same not-found as a missing one, so a caller cannot tell
        // the two cases apart.
        if (!canRead(userId, source.getRoomId())) {
            throw ContactException.notFound("исходное сообщение не найдено");
        }
        String text = source.getMessage() == null ? "" : source.getMessage();
        // Only text can be forwarded, so a message that carries nothing but files is refused.
        if (text.isBlank()) {
            throw ContactException.invalid("пересылать можно только текст");
        }
        // Chains keep the first author. Forwarding a forward names the original writer, not the
        // person who forwarded it.
        String author = source.getForwardedFromAuthor() != null ? source.getForwardedFromAuthor() : source.getSenderName();
        LiveKitChatMessage m = save(room, userId, me.getName(), cut(text, MAX_TEXT), "MESSAGE", null,
                source.getId(), author, null);
        // save() has no parameter for the source room, so it is set afterwards and the row is
        // saved a second time.
        m.setForwardedFromRoomId(source.getRoomId());
        m = messages.save(m);
        // forwardedFrom is also written to the ext row, which rows() returns as the
        // "forwardedFrom" field.
        saveExt(m.getId(), e -> e.setForwardedFrom(cut(author, 255)));
        Map<String, Object> content = wire(m);
        content.put("op", TransferItem.MessageOp.FORWARD.name());
        content.put("text", m.getMessage());
        content.put("forwardedFrom", author);
        ship(me, contact, TransferItem.ContentType.MESSAGE, content, null);
        return m;
    }

    @Transactional
    public void postReaction(UUID userId, NetworkUserContact contact, UUID messageId, String emoji, boolean remove) {
        User me = liveUser(userId);
        LiveKitRoom room = openRoom(userId, contact);
        LiveKitChatMessage target = inRoom(room, messageId)
                .orElseThrow(() -> ContactException.notFound("сообщение не найдено"));
        // The trimmed emoji is used both for the local row and on the wire, so the two nodes
        // compare the same string.
        String e = emoji.trim();
        // A local reaction is keyed by userId with a null remoteRef. Adding one that already
        // exists does nothing, and removing deletes every match.
        toggle(target.getId(), userId, null, null, e, remove);
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("op", TransferItem.MessageOp.REACTION.name());
        // Every op item gets a fresh random messageId that names the item itself, not a chat row.
        // The affected row is named by targetMessageId.
        content.put("messageId", UUID.randomUUID().toString());
        // For a message the person wrote, this is their id. For one of ours, it is our row id.
        content.put("targetMessageId", wireId(target));
        content.put("emoji", e);
        content.put("remove", remove);
        content.put("title", e);
        ship(me, contact, TransferItem.ContentType.MESSAGE, content, null);
        // Local clients are told at once. The "by" field is "user:" followed by the local user id.
        publish("chat_message_reaction", room, reactionPayload(target, e, remove, "user:" + userId));
    }

    @Transactional
    public LiveKitChatMessage editMessage(UUID userId, NetworkUserContact contact, UUID messageId, String text) {
        User me = liveUser(userId);
        LiveKitRoom room = openRoom(userId, contact);
        // own() accepts only this user's non-deleted rows in this room. A landed remote row has a
        // null senderId, so it can never pass.
        LiveKitChatMessage m = own(room, userId, messageId);
        // An edit to blank text is refused, so clearing a message has to go through deleteMessage.
        m.setMessage(text(text));
        m.setEdited(true);
        m.setUpdatedAt(new Date());
        m = messages.save(m);
        // The time of the edit is kept in the ext row as well as the edited flag on the message.
        saveExt(m.getId(), e -> e.setEditedAt(new Date()));
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("op", TransferItem.MessageOp.EDIT.name());
        content.put("messageId", UUID.randomUUID().toString());
        content.put("targetMessageId", wireId(m));
        content.put("text", m.getMessage());
        ship(me, contact, TransferItem.ContentType.MESSAGE, content, null);
        return m;
    }

    @Transactional
    public LiveKitChatMessage deleteMessage(UUID userId, NetworkUserContact contact, UUID messageId) {
        User me = liveUser(userId);
        LiveKitRoom room = openRoom(userId, contact);
        LiveKitChatMessage m = own(room, userId, messageId);
        // markDeleted does not set the row's deleted flag. thread still lists the row, with empty
        // text and a deletedAt value.
        markDeleted(m);
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("op", TransferItem.MessageOp.DELETE.name());
        content.put("messageId", UUID.randomUUID().toString());
        // The target is named by its wire id, so the other node deletes its own copy of the same
        // message.
        content.put("targetMessageId", wireId(m));
        content.put("title", TransferItem.MessageOp.DELETE.name());
        ship(me, contact, TransferItem.ContentType.MESSAGE, content, null);
        return m;
    }

    /** TYPING or READ, signed and sent straight to the person's node; nothing is stored here. */
    public void sendControl(UUID userId, NetworkUserContact contact, String kind) {
        // The kind is trimmed and upper-cased, so " typing " becomes TYPING. Null becomes empty
        // and is refused.
        String op = kind == null ? "" : kind.trim().toUpperCase(Locale.ROOT);
        if (!op.equals("TYPING") && !op.equals("READ")) {
            throw ContactException.invalid("неизвестный сигнал");
        }
        // Confirmation is checked before any address lookup or signing.
        if (!gate.isMutualConfirmed(contact.getRemoteNodeId())) {
            throw ContactException.forbidden("организация этого человека не подтверждена");
        }
        String endpoint = endpoints.resolve(contact.getRemoteNodeId());
        // With no known address the signal is dropped and only logged at debug level. The caller
        // sees no error.
        if (endpoint == null) {
            log.debug("network: no address for {} — dm control {} not sent", contact.getRemoteNodeId(), op);
            return;
        }
        // Truncated to milliseconds before both signing and serialising, so the signed instant and
        // the sent string have the same precision.
        Instant issuedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        String senderRef = "user:" + userId;
        // The canonical bytes cover both node ids, both refs, the op and the time. The receiver
        // rebuilds the same bytes from the control map and checks the signature against them.
        byte[] canonical = controlSigner.canonicalBytes(identity.nodeId(), contact.getRemoteNodeId(), senderRef,
                contact.getRemoteUserRef(), op, issuedAt);
        // The signed node card travels with the control, so the receiver can check it and take the
        // public key from it.
        NodeIdentityService.SignedNodeCard ourCard = identity.signedCard();
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("senderNodeId", identity.nodeId());
        control.put("recipientNodeId", contact.getRemoteNodeId());
        control.put("senderRef", senderRef);
        control.put("recipientRef", contact.getRemoteUserRef());
        control.put("op", op);
        control.put("issuedAt", issuedAt.toString());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("control", control);
        body.put("controlSignature", identity.signCanonical(canonical));
        body.put("senderNodeCard", ourCard.card().toMap());
        body.put("senderCardSignature", ourCard.signature());
        NetworkUserCallSender.Delivery result = sender.deliverDmControl(endpoint, body);
        // A refused or failed delivery is only logged. sendControl returns normally either way.
        if (!result.ok()) {
            log.debug("network: dm control {} to {} not taken: {}", op, contact.getRemoteNodeId(), result.error());
        }
    }

    /** The room and its messages (with edits, deletes, forwards and reactions) for the existing chat. */
    @Transactional
    public Map<String, Object> thread(UUID userId, NetworkUserContact contact) {
        // Opening a thread creates the room if needed. Unlike openRoom, it checks neither block
        // nor confirmation and leaves updatedAt untouched.
        LiveKitRoom room = findOrCreateNetworkDm(userId, contact.getRemoteUserRef(), contact.getRemoteNodeId(),
                contact.getRemoteOrgName());
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", room.getId().toString());
        r.put("name", room.getName());
        r.put("orgLabel", room.getDmRemoteOrg());
        r.put("remoteUserRef", room.getDmRemoteRef());
        r.put("nodeId", room.getDmRemoteNodeId());
        out.put("room", r);
        // Only rows with the deleted flag unset are listed, which includes rows cleared by
        // markDeleted.
        out.put("messages", rows(messages.findByRoomIdAndDeletedFalseOrderByCreatedAtAsc(room.getId())));
        // Stays null until the first READ from the person moves the watermark.
        out.put("peerReadAt", watermarks.findById(room.getId())
                .map(w -> w.getPeerReadAt().toInstant().toString()).orElse(null));
        return out;
    }

    // ---------------- inbound ----------------

    /** A signed TYPING / READ signal from the person's node. Ephemeral: READ only moves the watermark. */
    @Transactional
    public void receiveInboundControl(Map<String, Object> control, String controlSignature,
                                      Map<String, Object> senderNodeCard, String senderCardSignature) {
        String senderNodeId = str(control.get("senderNodeId"));
        String recipientNodeId = str(control.get("recipientNodeId"));
        String senderRef = str(control.get("senderRef"));
        String recipientRef = str(control.get("recipientRef"));
        String op = str(control.get("op"));
        Instant issuedAt;
        try {
            // A missing issuedAt stays null and is refused later by the time-window check. A
            // malformed one is refused here.
            issuedAt = control.get("issuedAt") == null ? null : Instant.parse(str(control.get("issuedAt")).trim());
        } catch (RuntimeException e) {
            throw ContactException.invalid("issuedAt не является ISO-8601 датой");
        }
        // Checks run in this order: card signature, card node id, control signature with the
        // card's key, addressee, confirmation, time window, op.
        NodeCard card = NodeCard.fromMap(senderNodeCard);
        NodeIdentityService.CardVerification cv = identity.verifyForeign(card, senderCardSignature);
        if (!cv.valid()) {
            throw ContactException.forbidden("карточка узла не прошла проверку: " + cv.reason());
        }
        // Ties the claimed sender node to the card, and so to the key that must have signed the
        // control.
        if (senderNodeId == null || !senderNodeId.equals(card.nodeId())) {
            throw ContactException.invalid("senderNodeId не совпадает с карточкой");
        }
        byte[] canonical = controlSigner.canonicalBytes(senderNodeId, recipientNodeId, senderRef, recipientRef, op, issuedAt);
        if (!controlSigner.verify(canonical, controlSignature, card.publicKey())) {
            throw ContactException.invalid("подпись control не подтвердилась");
        }
        // A control correctly signed for a different node is still refused.
        if (recipientNodeId == null || !recipientNodeId.equals(identity.nodeId())) {
            throw ContactException.invalid("control адресован другому узлу");
        }
        if (!gate.isMutualConfirmed(senderNodeId)) {
            throw ContactException.forbidden("сообщения доступны только подтверждённым организациям");
        }
        Instant now = Instant.now();
        // With now at 12:00, an issuedAt of 12:04 passes, while 12:06 and 11:49 are refused.
        if (issuedAt == null || issuedAt.isAfter(now.plus(CLOCK_SKEW)) || issuedAt.isBefore(now.minus(CONTROL_MAX_AGE))) {
            throw ContactException.invalid("control вне допустимого окна времени");
        }
        if (!"TYPING".equals(op) && !"READ".equals(op)) {
            throw ContactException.invalid("неизвестное действие control");
        }
        // recipientRef must be "user:" plus a UUID, otherwise ownerId is null and the signal is
        // dropped below.
        UUID ownerId = parseUserRef(recipientRef);
        // Quietly nothing for an unknown user, a missing thread or a blocked sender.
        if (ownerId == null || senderRef == null || blocked(ownerId, senderNodeId, senderRef)) return;
        LiveKitRoom room = rooms.findFirstByTypeAndDmUserAAndDmRemoteNodeIdAndDmRemoteRefAndDeletedFalseOrderByCreatedAtAsc(
                LiveKitRoomType.NETWORK_DM, ownerId, senderNodeId, senderRef).orElse(null);
        // Controls never create threads. Without an existing room the signal is ignored.
        if (room == null) return;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("roomId", room.getId().toString());
        data.put("remote", true);
        if ("TYPING".equals(op)) {
            // The person's name as shown locally is the room name, which comes from the contact's
            // display name.
            data.put("senderName", room.getName());
            eventBus.publish(new LiveKitEventBus.Event("chat_typing", null, ownerId, room.getId(), data));
            return;
        }
        // An issuedAt inside the allowed future skew is clamped to now, so the watermark never
        // runs ahead of the local clock.
        Date readAt = Date.from(issuedAt.isAfter(now) ? now : issuedAt);
        NetworkDmReadWatermark w = watermarks.findById(room.getId()).orElse(null);
        // The watermark only moves forward. A READ with an equal or earlier time is ignored and
        // publishes no event.
        if (w != null && !w.getPeerReadAt().before(readAt)) return;
        // Writes the row for this room id with the later read time.
        watermarks.save(NetworkDmReadWatermark.builder().roomId(room.getId()).peerReadAt(readAt).updatedAt(new Date()).build());
        data.put("peerReadAt", readAt.toInstant().toString());
        eventBus.publish(new LiveKitEventBus.Event("network_dm_read", null, ownerId, room.getId(), data));
    }

    /**
     * A MESSAGE or FILE item addressed to one of our users, handed over by the transfer inbound
     * side (inside its transaction; a refusal is a {@link ContactException}).
     */
    public void receiveInbound(TransferItem row, Map<String, Object> content, byte[] file) {
        // The recipient must be "user:" plus the UUID of a live local user. Anything else is
        // not-found.
        UUID ownerId = parseUserRef(row.getRecipientPrincipal());
        User owner = ownerId == null ? null
                : users.findById(ownerId).filter(u -> !u.isDeletedOrAccessDisabled()).orElse(null);
        if (owner == null) {
            throw ContactException.notFound("получатель не найден");
        }
        String nodeId = row.getSenderNodeId();
        String senderRef = row.getSenderPrincipal();
        if (senderRef == null || senderRef.isBlank()) {
            throw ContactException.invalid("не указан отправитель");
        }
        // A refusal here is thrown back to the transfer side, whereas controls from a blocked
        // sender are dropped quietly.
        if (!gate.isMutualConfirmed(nodeId)) {
            throw ContactException.forbidden("сообщения доступны только подтверждённым организациям");
        }
        if (blocked(ownerId, nodeId, senderRef)) {
            throw ContactException.forbidden("отправитель заблокирован");
        }
        // Absent or unreadable sender JSON gives an empty map, so the name falls back to the
        // sender ref.
        Map<String, Object> who = readJson(row.getSenderUserJson());
        // With a blank displayName and username "ann", the name is "ann". With both missing, it is
        // the sender principal itself.
        String name = cut(firstNonBlank(str(who.get("displayName")), str(who.get("username")), senderRef), 255);
        String org = cut(str(who.get("orgName")), 255);
        // The contact is kept before the room is made, so a new room takes its name from the
        // display name just saved.
        keepInboundContact(ownerId, nodeId, senderRef, who, name, org);
        LiveKitRoom room = findOrCreateNetworkDm(ownerId, senderRef, nodeId, org);
        // No op means a plain message. An unknown op throws in parseOp.
        TransferItem.MessageOp op = parseOp(str(content.get("op")));
        String wireId = str(content.get("messageId"));
        // FORWARD lands the same way as a plain message, plus a forwardedFrom author.
        if (op == null || op == TransferItem.MessageOp.FORWARD) {
            if (wireId == null || wireId.isBlank()) throw ContactException.invalid("нет messageId");
            // A repeated delivery with the same wire id in this room is ignored. The id is cut to
            // 128 characters exactly as it is stored below.
            if (messages.findFirstByRoomIdAndClientMessageId(room.getId(), cut(wireId, 128)).isPresent()) return;
            String attachmentIds = null;
            String type = "MESSAGE";
            // The file is stored as an attachment owned by the local recipient and scoped to this
            // room.
            if (TransferItem.ContentType.FILE.name().equals(row.getContentType())) {
                Attachment a = storeFile(room, ownerId, content, file);
                attachmentIds = jsonList(List.of(a.getId().toString()));
                // String.valueOf turns a missing kind into "null", so such a file stays a MESSAGE.
                if ("voice".equalsIgnoreCase(String.valueOf(content.get("kind")))) type = "VOICE";
            }
            String text = cut(str(content.get("text")) == null ? "" : str(content.get("text")), MAX_TEXT);
            // The reply is resolved by wire id. An unknown target drops the link instead of
            // refusing the message.
            LiveKitChatMessage reply = content.get("replyToId") == null ? null
                    : byWireId(room, str(content.get("replyToId"))).orElse(null);
            // Only FORWARD items carry an author. On a plain message a stray forwardedFrom field
            // is ignored.
            String forwardedFrom = op == null ? null : cut(str(content.get("forwardedFrom")), 255);
            // A null senderId marks the row as remote. The shown name comes from the sender JSON.
            LiveKitChatMessage m = save(room, null, name, text, type, reply == null ? null : reply.getId(),
                    null, forwardedFrom, attachmentIds);
            // Keeps the author's id as clientMessageId, and clientKind marks the row remote.
            // wireId and byWireId rely on both.
            m.setClientMessageId(cut(wireId, 128));
            m.setClientKind(REMOTE_KIND);
            m = messages.save(m);
            if (forwardedFrom != null) {
                saveExt(m.getId(), e -> e.setForwardedFrom(forwardedFrom));
            }
            publish("chat_message", room, messagePayload(m));
            return;
        }
        // Edit, reaction and delete need an existing, non-deleted target. A missing target is
        // not-found.
        LiveKitChatMessage target = byWireId(room, str(content.get("targetMessageId")))
                .orElseThrow(() -> ContactException.notFound("сообщение не найдено"));
        switch (op) {
            case REACTION -> {
                String emoji = str(content.get("emoji"));
                // The 64-character limit applies to the untrimmed value.
                if (emoji == null || emoji.isBlank() || emoji.length() > 64) throw ContactException.invalid("плохой emoji");
                // Only a JSON boolean true removes. A string "true" counts as an add.
                boolean remove = Boolean.TRUE.equals(content.get("remove"));
                // A remote reaction is keyed by the sender ref with a null userId, so it never
                // matches the owner's reaction with the same emoji.
                toggle(target.getId(), null, senderRef, org, emoji.trim(), remove);
                publish("chat_message_reaction", room, reactionPayload(target, emoji.trim(), remove, senderRef));
            }
            case EDIT, DELETE -> {
                // Only the person's own messages can be rewritten from their side.
                if (!REMOTE_KIND.equals(target.getClientKind())) {
                    throw ContactException.forbidden("можно менять только свои сообщения");
                }
                if (op == TransferItem.MessageOp.EDIT) {
                    // text() refuses a blank replacement, just as for a local edit.
                    target.setMessage(text(str(content.get("text"))));
                    target.setEdited(true);
                    target.setUpdatedAt(new Date());
                    target = messages.save(target);
                    saveExt(target.getId(), e -> e.setEditedAt(new Date()));
                    publish("chat_message_edited", room, messagePayload(target));
                } else {
                    markDeleted(target);
                    publish("chat_message_deleted", room, messagePayload(target));
                }
            }
            default -> throw ContactException.invalid("неизвестная операция");
        }
    }

    // ---------------- payloads ----------------

    /** One chat row as the clients read it. */
    public static Map<String, Object> messagePayload(LiveKitChatMessage m) {
        // Shared by thread rows and every live event, so clients get one shape in both places.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", m.getId() == null ? null : m.getId().toString());
        out.put("roomId", m.getRoomId() == null ? null : m.getRoomId().toString());
        out.put("senderId", m.getSenderId() == null ? null : m.getSenderId().toString());
        out.put("senderName", m.getSenderName());
        // Derived only from a null senderId, which marks every row that landed from the other
        // node.
        out.put("remote", m.getSenderId() == null);
        out.put("message", m.getMessage());
        out.put("messageType", m.getMessageType());
        out.put("replyToId", m.getReplyToId() == null ? null : m.getReplyToId().toString());
        out.put("forwardedFromAuthor", m.getForwardedFromAuthor());
        List<String> ids = new ArrayList<>();
        if (m.getAttachmentIds() != null && !m.getAttachmentIds().isBlank()) {
            try {
                // The stored ids are a JSON array, and each element is turned into a string.
                for (Object o : JSON.readValue(m.getAttachmentIds(), List.class)) ids.add(String.valueOf(o));
            } catch (Exception ignored) {
                // an unreadable list shows no attachments
            }
        }
        out.put("attachmentIds", ids);
        out.put("edited", m.isEdited());
        // Times are ISO-8601 instants in UTC.
        out.put("createdAt", m.getCreatedAt() == null ? null : m.getCreatedAt().toInstant().toString());
        out.put("updatedAt", m.getUpdatedAt() == null ? null : m.getUpdatedAt().toInstant().toString());
        return out;
    }

    /**
     * Loads ext rows and reactions with two batched IN queries for the whole list instead of one
     * query per message.
     */
    private List<Map<String, Object>> rows(List<LiveKitChatMessage> list) {
        List<UUID> ids = list.stream().map(LiveKitChatMessage::getId).toList();
        Map<UUID, NetworkDmMessageExt> extById = new LinkedHashMap<>();
        Map<UUID, List<Map<String, Object>>> reactionsById = new LinkedHashMap<>();
        // An empty thread makes no queries.
        if (!ids.isEmpty()) {
            exts.findByMessageIdIn(ids).forEach(e -> extById.put(e.getMessageId(), e));
            for (MessageReaction r : reactions.findByMessageIdIn(ids)) {
                Map<String, Object> rm = new LinkedHashMap<>();
                rm.put("emoji", r.getEmoji());
                rm.put("userId", r.getUserId() == null ? null : r.getUserId().toString());
                rm.put("remoteRef", r.getRemoteRef());
                rm.put("remoteOrg", r.getRemoteOrg());
                // Reactions are grouped by message, in the order the repository returns them.
                reactionsById.computeIfAbsent(r.getMessageId(), k -> new ArrayList<>()).add(rm);
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (LiveKitChatMessage m : list) {
            Map<String, Object> p = messagePayload(m);
            NetworkDmMessageExt e = extById.get(m.getId());
            p.put("editedAt", e == null || e.getEditedAt() == null ? null : e.getEditedAt().toInstant().toString());
            p.put("deletedAt", e == null || e.getDeletedAt() == null ? null : e.getDeletedAt().toInstant().toString());
            p.put("forwardedFrom", e == null ? null : e.getForwardedFrom());
            // A message without reactions gets an empty list, never null.
            p.put("reactions", reactionsById.getOrDefault(m.getId(), List.of()));
            out.add(p);
        }
        return out;
    }

    /**
     * messageId here is the local row id, not the wire id, because it goes to local clients.
     */
    private static Map<String, Object> reactionPayload(LiveKitChatMessage target, String emoji, boolean remove, String by) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("messageId", target.getId().toString());
        p.put("roomId", target.getRoomId().toString());
        p.put("emoji", emoji);
        p.put("action", remove ? "REMOVED" : "ADDED");
        p.put("by", by);
        return p;
    }

    // ---------------- internals ----------------

    /** The user's thread with a kept person, refused when the person is blocked or their org no longer confirmed. */
    private LiveKitRoom openRoom(UUID userId, NetworkUserContact contact) {
        // A blocked person gets a conflict before confirmation is even checked.
        if (NetworkUserContactService.TRUST_BLOCKED.equals(contact.getLocalTrust())) {
            throw ContactException.conflict("этот человек заблокирован — сначала снимите блокировку");
        }
        if (!gate.isMutualConfirmed(contact.getRemoteNodeId())) {
            throw ContactException.forbidden("организация этого человека больше не подтверждена");
        }
        LiveKitRoom room = findOrCreateNetworkDm(userId, contact.getRemoteUserRef(), contact.getRemoteNodeId(),
                contact.getRemoteOrgName());
        // Every outbound action saves the room again with a fresh updatedAt.
        room.setUpdatedAt(new Date());
        return rooms.save(room);
    }

    private void ship(User me, NetworkUserContact contact, TransferItem.ContentType type, Map<String, Object> content,
                      UUID attachmentId) {
        // The org name is this node's display name, while the person's name and username come from
        // the local user.
        Map<String, Object> who = new LinkedHashMap<>();
        who.put("displayName", me.getName());
        who.put("username", me.getUsername());
        who.put("orgName", identity.displayName());
        String whoJson;
        try {
            whoJson = JSON.writeValueAsString(who);
        } catch (Exception e) {
            throw ContactException.invalid("не удалось описать отправителя");
        }
        // The "user:" principal goes both into the item as sender and as the second argument.
        transfers.sendToPerson(new TransferService.PersonItem(contact.getRemoteNodeId(), type, content, attachmentId,
                "user:" + me.getId(), contact.getRemoteUserRef(), whoJson), "user:" + me.getId());
    }

    /**
     * Every row gets a new random id, and createdAt equals updatedAt at creation.
     */
    private LiveKitChatMessage save(LiveKitRoom room, UUID senderId, String senderName, String text, String type,
                                    UUID replyToId, UUID forwardedFromId, String forwardedFromAuthor,
                                    String attachmentIds) {
        Date now = new Date();
        return messages.save(LiveKitChatMessage.builder()
                .id(UUID.randomUUID())
                .roomId(room.getId())
                .senderId(senderId)
                .senderName(senderName)
                .message(text)
                .messageType(type)
                .replyToId(replyToId)
                .forwardedFromMessageId(forwardedFromId)
                .forwardedFromAuthor(forwardedFromAuthor)
                .attachmentIds(attachmentIds)
                .createdAt(now)
                .updatedAt(now)
                .build());
    }

    /** The wire id both nodes use for a message: the author's own id. */
    private static String wireId(LiveKitChatMessage m) {
        // A landed row with clientKind NETWORK_DM and clientMessageId "abc" yields "abc". A row
        // written here yields its own UUID string.
        return REMOTE_KIND.equals(m.getClientKind()) && m.getClientMessageId() != null
                ? m.getClientMessageId() : m.getId().toString();
    }

    /**
     * Starts a content map whose messageId is the row's local id.
     */
    private static Map<String, Object> wire(LiveKitChatMessage m) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("messageId", m.getId().toString());
        return content;
    }

    /**
     * A reply to our message carries our UUID and is found by the first lookup. A reference to the
     * person's own message falls through to the clientMessageId lookup.
     */
    private Optional<LiveKitChatMessage> byWireId(LiveKitRoom room, String wireId) {
        if (wireId == null || wireId.isBlank()) return Optional.empty();
        try {
            // Only rows written here count on this path, because for a landed row the wire id is
            // its clientMessageId, never its local id.
            Optional<LiveKitChatMessage> own = inRoom(room, UUID.fromString(wireId.trim()))
                    .filter(m -> !REMOTE_KIND.equals(m.getClientKind()));
            if (own.isPresent()) return own;
        } catch (IllegalArgumentException ignored) {
            // not one of our ids
        }
        // Cut to 128 characters to match how clientMessageId is stored. Rows with the deleted flag
        // set are skipped.
        return messages.findFirstByRoomIdAndClientMessageId(room.getId(), cut(wireId.trim(), 128))
                .filter(m -> !m.isDeleted());
    }

    private Optional<LiveKitChatMessage> inRoom(LiveKitRoom room, UUID messageId) {
        // Scopes every id to this room, so an id from another room behaves like a missing one.
        return messages.findById(messageId).filter(m -> room.getId().equals(m.getRoomId()) && !m.isDeleted());
    }

    private LiveKitChatMessage own(LiveKitRoom room, UUID userId, UUID messageId) {
        LiveKitChatMessage m = inRoom(room, messageId)
                .orElseThrow(() -> ContactException.notFound("сообщение не найдено"));
        if (!userId.equals(m.getSenderId())) {
            throw ContactException.forbidden("можно менять только свои сообщения");
        }
        return m;
    }

    /** Deleted as both nodes show it: the row stays, its text and files are dropped, deletedAt is set. */
    private void markDeleted(LiveKitChatMessage m) {
        // The text is emptied and the attachment link dropped. The attachment records themselves
        // are not touched here.
        m.setMessage("");
        m.setAttachmentIds(null);
        m.setUpdatedAt(new Date());
        messages.save(m);
        saveExt(m.getId(), e -> e.setDeletedAt(new Date()));
    }

    private void saveExt(UUID messageId, java.util.function.Consumer<NetworkDmMessageExt> change) {
        // Creates the ext row on first use and otherwise updates the existing one, stamping
        // updatedAt each time.
        NetworkDmMessageExt e = exts.findById(messageId)
                .orElseGet(() -> NetworkDmMessageExt.builder().messageId(messageId).build());
        change.accept(e);
        e.setUpdatedAt(new Date());
        exts.save(e);
    }

    private void toggle(UUID messageId, UUID userId, String remoteRef, String remoteOrg, String emoji, boolean remove) {
        // Picks the reactions with this emoji by the same actor. A local actor matches on userId,
        // a remote one on a null userId plus an equal ref.
        List<MessageReaction> mine = reactions.findByMessageIdOrderByCreatedAtAsc(messageId).stream()
                .filter(r -> emoji.equals(r.getEmoji()))
                .filter(r -> userId != null ? userId.equals(r.getUserId())
                        : r.getUserId() == null && Objects.equals(remoteRef, r.getRemoteRef()))
                .toList();
        // Remove deletes every match, and does nothing if none exist. Add saves only when none
        // exist, so repeated adds never duplicate.
        if (remove) {
            reactions.deleteAll(mine);
        } else if (mine.isEmpty()) {
            reactions.save(MessageReaction.builder().id(UUID.randomUUID()).messageId(messageId).userId(userId)
                    .remoteRef(remoteRef).remoteOrg(remoteOrg).emoji(emoji).createdAt(new Date()).build());
        }
    }

    private Attachment storeFile(LiveKitRoom room, UUID ownerId, Map<String, Object> content, byte[] bytes) {
        // The file description is optional. The name defaults to "file" and the type to
        // application/octet-stream.
        Map<String, Object> described = content.get("file") instanceof Map<?, ?> f ? cast(f) : Map.of();
        String fileName = firstNonBlank(str(described.get("fileName")), "file");
        String contentType = firstNonBlank(str(described.get("contentType")), "application/octet-stream");
        if (bytes == null) throw ContactException.invalid("нет содержимого файла");
        try {
            Attachment a = attachmentService.saveAttachmentIncremental(
                    new InMemoryMultipartFile("file", fileName, contentType, bytes),
                    room.getId(), "ROOM", ownerId, NETWORK_DEVICE_ID);
            // A duration is recorded only when the content carries it as a JSON number.
            if (content.get("durationMs") instanceof Number n) {
                a.setDurationMs(n.longValue());
                a = attachments.save(a);
            }
            return a;
        } catch (java.io.IOException | IllegalAccessException e) {
            throw ContactException.invalid("файл не сохраняется: " + e.getMessage());
        }
    }

    /** A person who writes first is kept as an INBOUND contact, so the owner can answer or block them. */
    private void keepInboundContact(UUID ownerId, String nodeId, String ref, Map<String, Object> who,
                                    String name, String org) {
        // An existing contact is left exactly as it is, whether it is blocked, trusted or renamed.
        if (contacts.findByOwnerUserIdAndRemoteNodeIdAndRemoteUserRef(ownerId, nodeId, ref).isPresent()) return;
        Date now = new Date();
        // A new contact gets local trust UNKNOWN, remote trust SAVED and provenance INBOUND.
        contacts.save(NetworkUserContact.builder()
                .id(UUID.randomUUID())
                .ownerUserId(ownerId)
                .remoteNodeId(nodeId)
                .remoteUserRef(ref)
                .remoteUsername(cut(str(who.get("username")), 255))
                .remoteDisplayName(name)
                .remoteOrgName(org)
                .localTrust(NetworkUserContactService.TRUST_UNKNOWN)
                .remoteTrust(NetworkUserContactService.TRUST_SAVED)
                .provenance(NetworkUserContactService.PROVENANCE_INBOUND)
                .createdAt(now)
                .updatedAt(now)
                .build());
    }

    private boolean blocked(UUID ownerId, String nodeId, String ref) {
        // With no contact row the sender counts as not blocked.
        return contacts.findByOwnerUserIdAndRemoteNodeIdAndRemoteUserRef(ownerId, nodeId, ref)
                .map(c -> NetworkUserContactService.TRUST_BLOCKED.equals(c.getLocalTrust()))
                .orElse(false);
    }

    /** The source of a forward must be a message the user can read: one of their DM, self or network DM rooms, or a room they are a member of. */
    private boolean canRead(UUID userId, UUID roomId) {
        // A deleted or missing room is unreadable. Any room type not listed falls back to group
        // membership.
        return rooms.findById(roomId).filter(r -> !r.isDeleted()).map(r -> switch (r.getType()) {
            case DM -> userId.equals(r.getDmUserA()) || userId.equals(r.getDmUserB());
            case SELF, NETWORK_DM -> userId.equals(r.getDmUserA());
            default -> groupMembers.existsByRoomIdAndUserId(roomId, userId);
        }).orElse(false);
    }

    private void publish(String type, LiveKitRoom room, Map<String, Object> data) {
        // Every event is addressed to the room's owner, dmUserA, with no source identity set.
        eventBus.publish(new LiveKitEventBus.Event(type, null, room.getDmUserA(), room.getId(), data));
    }

    private User liveUser(UUID userId) {
        return users.findById(userId).filter(u -> !u.isDeletedOrAccessDisabled())
                .orElseThrow(() -> ContactException.notFound("пользователь не найден"));
    }

    /**
     * Blank gives null, which means a plain message. Matching ignores case, so "edit" becomes
     * EDIT, and any other value is refused.
     */
    private static TransferItem.MessageOp parseOp(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return TransferItem.MessageOp.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw ContactException.invalid("неизвестная операция");
        }
    }

    /**
     * "user: 1b4e28ba-2fa1-11d2-883f-0016d3cca427" parses, because the part after the prefix is
     * trimmed. A ref with another prefix, or a bad UUID, gives null.
     */
    static UUID parseUserRef(String ref) {
        if (ref == null || !ref.startsWith("user:")) return null;
        try {
            return UUID.fromString(ref.substring(5).trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Refuses null or blank text, then trims it and cuts it to MAX_TEXT.
     */
    private static String text(String raw) {
        if (raw == null || raw.isBlank()) throw ContactException.invalid("пустое сообщение");
        return cut(raw.trim(), MAX_TEXT);
    }

    /**
     * Returns null if serialising fails, which leaves the row with no attachment list.
     */
    private static String jsonList(List<String> ids) {
        try {
            return JSON.writeValueAsString(ids);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readJson(String raw) {
        if (raw == null || raw.isBlank()) return Map.of();
        try {
            return JSON.readValue(raw, Map.class);
        } catch (Exception e) {
            return Map.of();
        }
    }

    private static String firstNonBlank(String... values) {
        // Returns the first value that is neither null nor blank, or null when every value is.
        for (String v : values) if (v != null && !v.isBlank()) return v;
        return null;
    }

    private static String str(Object o) {
        // Non-strings are turned into text, so a JSON number 5 becomes "5".
        return o == null ? null : String.valueOf(o);
    }

    private static String cut(String s, int max) {
        if (s == null) return null;
        // Keeps the first max characters. Null stays null.
        return s.length() <= max ? s : s.substring(0, max);
    }
}
