/*
 * Runs cross-node text channels. Local calls create a channel, invite and remove remote members,
 * post messages, reactions and typing/read signals, and accept or leave invites; receiveInbound
 * applies what other nodes send. Outbound items reach other nodes through transfers.sendToPerson,
 * mostly via send and fanOut: a home sends to nodes with ACTIVE pointers, and a mirror sends only
 * to its home. Inbound items must come from a mutually confirmed node and are routed by op. The
 * home checks the sender's pointer and relays the item, while a mirror accepts items only from its
 * home node. Rooms, GroupMembers, pointer rows, messages and reactions hold the shared state, and
 * landed changes reach local members as event-bus events.
 */
package com.eldanix.network.channel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.model.GroupMember;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.model.GroupMembershipSource;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.MessageReaction;
import com.eldanix.model.User;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.ContactException;
import com.eldanix.network.transfer.TransferItem;
import com.eldanix.network.transfer.TransferService;
import com.eldanix.network.users.NetworkDmService;
import com.eldanix.network.users.NetworkUserContact;
import com.eldanix.network.users.NetworkUserContactRepository;
import com.eldanix.network.users.NetworkUserGate;
import com.eldanix.repository.GroupMemberRepository;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.MessageReactionRepository;
import com.eldanix.repository.UserRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Channels shared across nodes. The node where a channel was created is its home: it holds the
 * roster (local members as {@link GroupMember}s, remote ones as {@link NetworkChannelMember}
 * pointers) and relays. Every member's node keeps a mirror room with the same
 * {@code channelNetworkId}; its local users are GroupMembers once they accept, and a pointer row on
 * this node ({@code memberNodeId} = us) records their invite.
 *
 * <p>Everything travels as sealed transfer items to {@code recipientPrincipal} = the invited user or
 * {@code channel:<networkId>}. CHANNEL_CONTROL {@code op}: INVITE and REMOVE (home → a member's
 * node), ACCEPT and LEAVE (member's node → home), ROSTER (home → every member node), SIGNAL (typing
 * / read, relayed like posts). CHANNEL_POST carries a message or a REACTION; a mirror sends its
 * users' posts to the home, the home lands them and relays them to every other member node, naming
 * the author in {@code authorNodeId}/{@code authorRef}/{@code authorName}/{@code authorOrg}.
 * A landed remote message keeps the author's id in {@code clientMessageId}.
 */
@Service
@ConditionalOnProperty(name = "network.users.enabled", havingValue = "true", matchIfMissing = false)
public class NetworkChannelService {

    private static final Logger log = LoggerFactory.getLogger(NetworkChannelService.class);

    /**
     * Pointer states are kept as plain strings, and roster entries from the home are stored as
     * sent (cut to 16 chars), so every node must use these same spellings.
     */
    static final String INVITED = "INVITED";
    static final String ACTIVE = "ACTIVE";
    static final String LEFT = "LEFT";
    /**
     * clientKind marks a message landed from another node; wireId and byWireId use it to tell a
     * landed row, whose clientMessageId holds the author's id, from a row authored here.
     */
    private static final String REMOTE_KIND = "NETWORK_CHANNEL";
    /**
     * Upper bound on stored text in characters; longer posts, local or landed, are truncated by
     * cut, not refused.
     */
    private static final int MAX_TEXT = 20_000;
    /**
     * One shared mapper, used only to write the sender JSON and to read it back into a Map.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final LiveKitRoomRepository rooms;
    private final NetworkChannelMemberRepository members;
    private final GroupMemberRepository groupMembers;
    private final LiveKitChatMessageRepository messages;
    private final MessageReactionRepository reactions;
    private final NetworkUserContactRepository contacts;
    private final NetworkUserGate gate;
    private final TransferService transfers;
    private final NodeIdentityService identity;
    private final UserRepository users;
    private final LiveKitEventBus eventBus;

    public NetworkChannelService(LiveKitRoomRepository rooms, NetworkChannelMemberRepository members,
                                 GroupMemberRepository groupMembers, LiveKitChatMessageRepository messages,
                                 MessageReactionRepository reactions, NetworkUserContactRepository contacts,
                                 NetworkUserGate gate, TransferService transfers, NodeIdentityService identity,
                                 UserRepository users, LiveKitEventBus eventBus) {
        this.rooms = rooms;
        this.members = members;
        this.groupMembers = groupMembers;
        this.messages = messages;
        this.reactions = reactions;
        this.contacts = contacts;
        this.gate = gate;
        this.transfers = transfers;
        this.identity = identity;
        this.users = users;
        this.eventBus = eventBus;
    }

    // ---------------- home side ----------------

    @Transactional
    public LiveKitRoom create(UUID userId, String name, String description, String icon) {
        // Fails with not-found before anything is saved if the creator is deleted or has access
        // disabled.
        liveUser(userId);
        Date now = new Date();
        UUID id = UUID.randomUUID();
        // The livekit name is the room id without dashes, e.g. netch_ followed by 32 hex digits.
        // The network id is a second random UUID that every mirror will share. The home node id is
        // this node, which makes isHome true here.
        LiveKitRoom room = rooms.save(LiveKitRoom.builder()
                .id(id)
                .type(LiveKitRoomType.NETWORK_CHANNEL)
                .name(cut(name.trim(), 255))
                .description(description)
                .icon(cut(icon, 64))
                .channelType("TEXT")
                .livekitRoomName("netch_" + id.toString().replace("-", ""))
                .channelNetworkId(UUID.randomUUID().toString())
                .channelHomeNodeId(identity.nodeId())
                .createdBy(userId)
                .persistent(true)
                .active(false)
                .createdAt(now)
                .updatedAt(now)
                .build());
        // The creator becomes OWNER locally, which is the role homeRoomAdministeredBy checks
        // before members can be managed.
        groupMembers.save(GroupMember.builder().id(UUID.randomUUID()).roomId(room.getId()).userId(userId)
                .role(GroupMemberRole.OWNER).membershipSource(GroupMembershipSource.MANUAL).addedBy(userId)
                .joinedAt(now).build());
        return room;
    }

    /** Invites a person (a kept contact, or a ref on a confirmed node) and sends them a CHANNEL_CONTROL INVITE. */
    @Transactional
    public NetworkChannelMember addRemoteMember(UUID userId, UUID roomId, UUID contactId, String remoteUserRef,
                                                String remoteNodeId) {
        // Requires this node to be the home and the caller to be OWNER or ADMIN there.
        LiveKitRoom room = homeRoomAdministeredBy(userId, roomId);
        String nodeId = remoteNodeId;
        String ref = remoteUserRef;
        NetworkUserContact contact = null;
        // A contact id wins over the passed node and ref. It must belong to the caller and not be
        // deleted, and its stored node and ref replace the arguments.
        if (contactId != null) {
            contact = contacts.findByIdAndOwnerUserId(contactId, userId).filter(c -> c.getDeletedAt() == null)
                    .orElseThrow(() -> ContactException.notFound("контакт не найден"));
            nodeId = contact.getRemoteNodeId();
            ref = contact.getRemoteUserRef();
        } else if (contacts.findByOwnerUserIdAndRemoteNodeIdAndRemoteUserRef(userId, nodeId, ref).isPresent()) {
            // Without a contact id, a matching kept contact is still picked up, only so its org
            // and name labels can be copied onto the pointer.
            contact = contacts.findByOwnerUserIdAndRemoteNodeIdAndRemoteUserRef(userId, nodeId, ref).get();
        }
        // Checked after the contact lookup, so the contact path and the explicit path are
        // validated the same way.
        if (nodeId == null || nodeId.isBlank() || ref == null || ref.isBlank()) {
            throw ContactException.invalid("нужны remoteUserRef и remoteNodeId");
        }
        // A user of this node is added as a plain group member instead, so this method never
        // writes a pointer carrying this node's id.
        if (nodeId.equals(identity.nodeId())) {
            throw ContactException.invalid("участник этого узла добавляется как обычный участник канала");
        }
        // Only nodes the gate reports as mutually confirmed may be invited; receiveInbound applies
        // the same check to every item coming back.
        if (!gate.isMutualConfirmed(nodeId)) {
            throw ContactException.forbidden("приглашать можно только из подтверждённой организации");
        }
        Date now = new Date();
        // There is one row per room, node and ref. An earlier row is reused, so re-inviting
        // someone who left or was removed revives that row rather than adding a duplicate.
        NetworkChannelMember row = members.findByRoomIdAndMemberNodeIdAndMemberRef(room.getId(), nodeId, ref)
                .orElseGet(() -> NetworkChannelMember.builder().id(UUID.randomUUID()).roomId(room.getId())
                        .createdAt(now).build());
        // A live ACTIVE row is a conflict, but an INVITED one passes, so calling again re-sends
        // the invite.
        if (ACTIVE.equals(row.getState()) && row.getDeletedAt() == null) {
            throw ContactException.conflict("этот человек уже в канале");
        }
        row.setMemberNodeId(nodeId);
        row.setMemberRef(ref);
        if (contact != null) {
            row.setMemberOrgName(contact.getRemoteOrgName());
            row.setMemberUsername(contact.getRemoteUsername());
            row.setMemberDisplayName(contact.getRemoteDisplayName());
        }
        // Each invite resets the role to MEMBER and clears deletedAt, undoing any earlier removal.
        row.setRole(GroupMemberRole.MEMBER.name());
        row.setState(INVITED);
        row.setDeletedAt(null);
        row.setUpdatedAt(now);
        row = members.save(row);
        // The invite carries the current roster, so the new mirror can build its pointer list at
        // once in onInvite.
        Map<String, Object> invite = control("INVITE", room);
        invite.put("roster", roster(room));
        User me = liveUser(userId);
        // This call is not wrapped like send, so a refusal from the transfer service propagates
        // out of the method. The item is addressed to the invited user's ref rather than to
        // channel:<id>, and onInvite reads it back as the recipient principal.
        transfers.sendToPerson(new TransferService.PersonItem(nodeId, TransferItem.ContentType.CHANNEL_CONTROL,
                invite, null, "user:" + userId, ref, userJson(me)), "user:" + userId);
        return row;
    }

    /**
     * Removes a remote member at the home: the pointer is soft-deleted as LEFT, the member's node
     * is told, then the other nodes get the new roster.
     */
    @Transactional
    public void removeRemoteMember(UUID userId, UUID roomId, UUID memberId) {
        LiveKitRoom room = homeRoomAdministeredBy(userId, roomId);
        // The pointer must belong to this room and still be live; an id from another channel reads
        // as not found.
        NetworkChannelMember row = members.findById(memberId)
                .filter(m -> room.getId().equals(m.getRoomId()) && m.getDeletedAt() == null)
                .orElseThrow(() -> ContactException.notFound("участник не найден"));
        Date now = new Date();
        // The row is saved as LEFT and deleted before the roster broadcast. fanOut targets only
        // ACTIVE live pointers, so the removed member's node gets no roster unless another active
        // member lives there.
        row.setState(LEFT);
        row.setDeletedAt(now);
        row.setUpdatedAt(now);
        members.save(row);
        User me = liveUser(userId);
        // REMOVE is addressed to the member's own ref, and onRemoved on that node takes the ref
        // from the recipient principal to find which user to drop.
        send(row.getMemberNodeId(), TransferItem.ContentType.CHANNEL_CONTROL, control("REMOVE", room),
                "user:" + userId, row.getMemberRef(), userJson(me));
        broadcastRoster(room);
    }

    // ---------------- member side ----------------

    /** Accepts an invite on this node: the user becomes a member here and the home is told. */
    @Transactional
    public void accept(UUID userId, UUID roomId) {
        // The pointer for this user on this node is written by onInvite when the home's INVITE
        // arrives. Without that pointer, or once it is no longer INVITED, accepting fails as not
        // found.
        LiveKitRoom room = channel(roomId);
        NetworkChannelMember mine = members.findByRoomIdAndMemberNodeIdAndMemberRef(room.getId(), identity.nodeId(),
                        "user:" + userId)
                .filter(m -> m.getDeletedAt() == null && INVITED.equals(m.getState()))
                .orElseThrow(() -> ContactException.notFound("приглашение не найдено"));
        Date now = new Date();
        mine.setState(ACTIVE);
        mine.setUpdatedAt(now);
        members.save(mine);
        // Guarded so an existing GroupMember row is kept rather than duplicated.
        if (!groupMembers.existsByRoomIdAndUserId(room.getId(), userId)) {
            groupMembers.save(GroupMember.builder().id(UUID.randomUUID()).roomId(room.getId()).userId(userId)
                    .role(GroupMemberRole.MEMBER).membershipSource(GroupMembershipSource.MANUAL).joinedAt(now).build());
        }
        User me = liveUser(userId);
        // ACCEPT goes to the home addressed as channel:<networkId>; the home then flips its
        // pointer for this user to ACTIVE and rebroadcasts the roster.
        send(room.getChannelHomeNodeId(), TransferItem.ContentType.CHANNEL_CONTROL, control("ACCEPT", room),
                "user:" + userId, channelRef(room), userJson(me));
    }

    /** Leaves the channel (or declines its invite); a member's node tells the home, the home tells everyone. */
    @Transactional
    public void leave(UUID userId, UUID roomId) {
        LiveKitRoom room = channel(roomId);
        // Either a GroupMember row or a live non-LEFT pointer is enough, so this both leaves an
        // accepted channel and declines an open invite.
        boolean member = groupMembers.existsByRoomIdAndUserId(room.getId(), userId);
        Optional<NetworkChannelMember> mine = members.findByRoomIdAndMemberNodeIdAndMemberRef(room.getId(),
                identity.nodeId(), "user:" + userId).filter(m -> m.getDeletedAt() == null && !LEFT.equals(m.getState()));
        if (!member && mine.isEmpty()) {
            throw ContactException.notFound("вы не участник этого канала");
        }
        // The delete runs whether or not a GroupMember row exists.
        groupMembers.deleteByRoomIdAndUserId(room.getId(), userId);
        Date now = new Date();
        mine.ifPresent(m -> {
            m.setState(LEFT);
            m.setUpdatedAt(now);
            members.save(m);
        });
        // The home has no node above it, so it sends the new roster straight to the member nodes.
        // A mirror only tells the home, which then rebroadcasts.
        if (isHome(room)) {
            broadcastRoster(room);
        } else {
            send(room.getChannelHomeNodeId(), TransferItem.ContentType.CHANNEL_CONTROL, control("LEAVE", room),
                    "user:" + userId, channelRef(room), userJson(liveUser(userId)));
        }
    }

    // ---------------- reading ----------------

    @Transactional(readOnly = true)
    public List<Map<String, Object>> list(UUID userId) {
        // Insertion order puts memberships first, then open invites, and a room named by both is
        // kept once.
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        // Group memberships of every room type are collected here; non-channel and deleted rooms
        // are filtered out below.
        groupMembers.findByUserId(userId).forEach(m -> ids.add(m.getRoomId()));
        // Open invites count only when the pointer names this node, so a pointer with the same ref
        // text for a user on another node is skipped.
        members.findByMemberRefAndStateAndDeletedAtIsNull("user:" + userId, INVITED).stream()
                .filter(m -> identity.nodeId().equals(m.getMemberNodeId()))
                .forEach(m -> ids.add(m.getRoomId()));
        // Returns early rather than querying rooms with an empty id set.
        if (ids.isEmpty()) return List.of();
        List<Map<String, Object>> out = new ArrayList<>();
        for (LiveKitRoom room : rooms.findAllById(ids)) {
            if (room.isDeleted() || room.getType() != LiveKitRoomType.NETWORK_CHANNEL) continue;
            // summary reports ACTIVE when the caller is a GroupMember and INVITED otherwise, so
            // invite-only rooms show up with that state.
            out.add(summary(room, userId));
        }
        return out;
    }

    /** The channel and its roster: local members and remote pointers, each with its org label. */
    @Transactional(readOnly = true)
    public Map<String, Object> detail(UUID userId, UUID roomId) {
        LiveKitRoom room = channel(roomId);
        // Invited users may view the roster before accepting; anyone else gets not found.
        requireSeen(room, userId);
        Map<String, Object> out = summary(room, userId);
        out.put("members", roster(room));
        return out;
    }

    /**
     * Returns the caller's room summary with all live messages, oldest first, each with its
     * reactions.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> thread(UUID userId, UUID roomId) {
        LiveKitRoom room = channel(roomId);
        // Unlike detail, reading the messages needs an accepted membership.
        requireMember(room, userId);
        List<LiveKitChatMessage> list = messages.findByRoomIdAndDeletedFalseOrderByCreatedAtAsc(room.getId());
        Map<UUID, List<Map<String, Object>>> byMessage = new LinkedHashMap<>();
        if (!list.isEmpty()) {
            // All reactions for the thread come from one query and are grouped by message id. The
            // query is skipped when there are no messages.
            for (MessageReaction r : reactions.findByMessageIdIn(list.stream().map(LiveKitChatMessage::getId).toList())) {
                Map<String, Object> rm = new LinkedHashMap<>();
                rm.put("emoji", r.getEmoji());
                // Local reactions carry userId, while landed ones carry remoteRef and remoteOrg
                // with userId null, as toggle writes them.
                rm.put("userId", r.getUserId() == null ? null : r.getUserId().toString());
                rm.put("remoteRef", r.getRemoteRef());
                rm.put("remoteOrg", r.getRemoteOrg());
                byMessage.computeIfAbsent(r.getMessageId(), k -> new ArrayList<>()).add(rm);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (LiveKitChatMessage m : list) {
            Map<String, Object> p = messagePayload(m);
            // A message without reactions gets an empty list rather than a missing key.
            p.put("reactions", byMessage.getOrDefault(m.getId(), List.of()));
            rows.add(p);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("room", summary(room, userId));
        out.put("messages", rows);
        return out;
    }

    /** One chat row as the clients read it (the same shape as a network DM row). */
    public static Map<String, Object> messagePayload(LiveKitChatMessage m) {
        return NetworkDmService.messagePayload(m);
    }

    // ---------------- posting ----------------

    @Transactional
    public LiveKitChatMessage post(UUID userId, UUID roomId, String text) {
        LiveKitRoom room = channel(roomId);
        // Membership is checked before the sender is loaded, so a non-member gets forbidden even
        // if their account is live.
        requireMember(room, userId);
        User me = liveUser(userId);
        Date now = new Date();
        // A local post is stored with senderId and no clientKind, so wireId later uses this row's
        // own id. The text is trimmed, then cut to MAX_TEXT.
        LiveKitChatMessage m = messages.save(LiveKitChatMessage.builder()
                .id(UUID.randomUUID()).roomId(room.getId()).senderId(userId).senderName(me.getName())
                .message(cut(text.trim(), MAX_TEXT)).messageType("MESSAGE").createdAt(now).updatedAt(now).build());
        room.setUpdatedAt(now);
        rooms.save(room);
        // messageId is the local row id. The home lands the post with this id as clientMessageId,
        // and other nodes refer to the post by it from then on.
        Map<String, Object> content = authored(room, me);
        content.put("messageId", m.getId().toString());
        content.put("text", m.getMessage());
        // On the home this reaches every node with an ACTIVE pointer; on a mirror it goes only to
        // the home, which relays it.
        fanOut(room, TransferItem.ContentType.CHANNEL_POST, content, "user:" + userId, userJson(me), null);
        // Local members are notified with the stored row right away; other nodes notify theirs
        // when their copy lands.
        publishToMembers("chat_message", room, messagePayload(m));
        return m;
    }

    /**
     * Adds or removes the caller's emoji on a message of this channel and sends the change to the
     * other nodes.
     */
    @Transactional
    public void postReaction(UUID userId, UUID roomId, UUID messageId, String emoji, boolean remove) {
        LiveKitRoom room = channel(roomId);
        requireMember(room, userId);
        User me = liveUser(userId);
        // The target must be a live message of this same room.
        LiveKitChatMessage target = messages.findById(messageId)
                .filter(m -> room.getId().equals(m.getRoomId()) && !m.isDeleted())
                .orElseThrow(() -> ContactException.notFound("сообщение не найдено"));
        String e = emoji.trim();
        // Applied locally first, keyed by the local user id, then announced.
        toggle(target.getId(), userId, null, null, e, remove);
        Map<String, Object> content = authored(room, me);
        content.put("op", TransferItem.MessageOp.REACTION.name());
        // A reaction still needs a fresh wire messageId, because landPostOrSignal rejects any post
        // without one. Unlike messages, reactions are not deduplicated by it.
        content.put("messageId", UUID.randomUUID().toString());
        // wireId gives an id every node can resolve: the author's original id for a message landed
        // from elsewhere, otherwise this row's id.
        content.put("targetMessageId", wireId(target));
        content.put("emoji", e);
        content.put("remove", remove);
        content.put("title", e);
        fanOut(room, TransferItem.ContentType.CHANNEL_POST, content, "user:" + userId, userJson(me), null);
        publishToMembers("chat_message_reaction", room, reactionPayload(target, e, remove, "user:" + userId));
    }

    /** TYPING or READ, relayed to every member node and shown there without being stored. */
    @Transactional
    public void sendSignal(UUID userId, UUID roomId, String signal) {
        LiveKitRoom room = channel(roomId);
        requireMember(room, userId);
        User me = liveUser(userId);
        Map<String, Object> content = authored(room, me);
        // Nothing is stored. The signal travels as CHANNEL_CONTROL with op SIGNAL, and
        // receiveInbound routes that through the same relay branch as posts.
        content.put("op", "SIGNAL");
        // The signal string is passed on as given; on receipt READ becomes a read event and any
        // other value a typing event.
        content.put("signal", signal);
        content.put("title", signal);
        fanOut(room, TransferItem.ContentType.CHANNEL_CONTROL, content, "user:" + userId, userJson(me), null);
    }

    // ---------------- inbound ----------------

    /**
     * A CHANNEL_POST or CHANNEL_CONTROL item for a channel here, handed over by the transfer inbound
     * side (inside its transaction; a refusal is a {@link ContactException}).
     */
    public void receiveInbound(TransferItem row, Map<String, Object> content) {
        // from is the sending node as recorded on the transfer row, and the authority checks below
        // rest on it rather than on fields inside content.
        String from = row.getSenderNodeId();
        String netId = str(content.get("channelNetworkId"));
        if (netId == null || netId.isBlank()) throw ContactException.invalid("нет channelNetworkId");
        // Items from nodes that are not mutually confirmed are refused before any channel lookup.
        if (!gate.isMutualConfirmed(from)) throw ContactException.forbidden("узел не подтверждён");
        boolean post = TransferItem.ContentType.CHANNEL_POST.name().equals(row.getContentType());
        // A CHANNEL_POST always has op POST, reactions included, since their REACTION op sits
        // inside content. Control items take op from content, upper-cased, so a missing op becomes
        // the text NULL and ends in the unknown-operation branch.
        String op = post ? "POST" : String.valueOf(content.get("op")).toUpperCase(Locale.ROOT);
        // INVITE is handled before the room lookup because the mirror room may not exist yet.
        if ("INVITE".equals(op)) {
            onInvite(row, content, netId);
            return;
        }
        // If several live rooms share the network id, the earliest created one is used.
        LiveKitRoom room = rooms.findFirstByTypeAndChannelNetworkIdAndDeletedFalseOrderByCreatedAtAsc(
                LiveKitRoomType.NETWORK_CHANNEL, netId).orElseThrow(() -> ContactException.notFound("канал не найден"));
        if (isHome(room)) {
            // At the home, the sender needs a pointer matching its node and principal that is
            // neither deleted nor LEFT. An INVITED member can therefore still ACCEPT, or decline
            // with LEAVE.
            NetworkChannelMember sender = members.findByRoomIdAndMemberNodeIdAndMemberRef(room.getId(), from,
                            row.getSenderPrincipal())
                    .filter(m -> m.getDeletedAt() == null && !LEFT.equals(m.getState()))
                    .orElseThrow(() -> ContactException.forbidden("отправитель не участник канала"));
            Date now = new Date();
            switch (op) {
                case "ACCEPT", "LEAVE" -> {
                    // Example: an INVITED pointer receiving ACCEPT becomes ACTIVE, and one
                    // receiving LEAVE becomes LEFT; either way the nodes with ACTIVE pointers get
                    // the new roster.
                    sender.setState("ACCEPT".equals(op) ? ACTIVE : LEFT);
                    sender.setUpdatedAt(now);
                    members.save(sender);
                    broadcastRoster(room);
                }
                case "POST", "SIGNAL" -> {
                    // Posts and signals need ACTIVE, so an invitee who has not accepted cannot
                    // write.
                    if (!ACTIVE.equals(sender.getState())) throw ContactException.forbidden("участник ещё не принял приглашение");
                    // A missing or unreadable sender JSON yields an empty map, so the name falls
                    // back to the pointer's display name, then its username, then the principal.
                    Map<String, Object> who = readJson(row.getSenderUserJson());
                    // The home names the author from what it verified, never from the relayed fields.
                    Map<String, Object> relayed = new LinkedHashMap<>(content);
                    relayed.put("authorNodeId", from);
                    relayed.put("authorRef", row.getSenderPrincipal());
                    relayed.put("authorName", firstNonBlank(str(who.get("displayName")),
                            sender.getMemberDisplayName(), sender.getMemberUsername(), row.getSenderPrincipal()));
                    // The org label prefers what the home stored on the pointer over what the
                    // sender claims.
                    relayed.put("authorOrg", firstNonBlank(sender.getMemberOrgName(), str(who.get("orgName"))));
                    // The item lands at the home first, then is relayed with the rewritten author
                    // fields. The origin node is passed as exceptNode, so it does not get its own
                    // item back.
                    landPostOrSignal(room, op, relayed);
                    fanOut(room, TransferItem.ContentType.valueOf(row.getContentType()), relayed,
                            row.getSenderPrincipal(), row.getSenderUserJson(), from);
                }
                default -> throw ContactException.invalid("неизвестная операция канала");
            }
            return;
        }
        // On a mirror, only the node recorded as home may send rosters, removals, posts or
        // signals, and the author fields it stamped are taken as given.
        if (!from.equals(room.getChannelHomeNodeId())) {
            throw ContactException.forbidden("канал ведёт другой узел");
        }
        switch (op) {
            case "ROSTER" -> applyRoster(room, content);
            // The removed user is read from the recipient principal, which removeRemoteMember set
            // to that user's ref.
            case "REMOVE" -> onRemoved(room, row.getRecipientPrincipal());
            case "POST", "SIGNAL" -> landPostOrSignal(room, op, content);
            default -> throw ContactException.invalid("неизвестная операция канала");
        }
    }

    private void onInvite(TransferItem row, Map<String, Object> content, String netId) {
        // The invited user is the item's recipient principal. It must parse as user:<uuid> and
        // name a live local account.
        UUID userId = userId(row.getRecipientPrincipal());
        if (userId == null || users.findById(userId).filter(u -> !u.isDeletedOrAccessDisabled()).isEmpty()) {
            throw ContactException.notFound("приглашённый не найден");
        }
        Date now = new Date();
        // An existing mirror is reused only if it has the same home node. Otherwise a new room is
        // built with the sender as home and the invitee as createdBy, and it is saved after
        // describe.
        LiveKitRoom room = rooms.findFirstByTypeAndChannelNetworkIdAndDeletedFalseOrderByCreatedAtAsc(
                LiveKitRoomType.NETWORK_CHANNEL, netId).orElse(null);
        if (room == null) {
            UUID id = UUID.randomUUID();
            room = LiveKitRoom.builder().id(id).type(LiveKitRoomType.NETWORK_CHANNEL).channelType("TEXT")
                    .livekitRoomName("netch_" + id.toString().replace("-", ""))
                    .channelNetworkId(netId).channelHomeNodeId(row.getSenderNodeId())
                    .createdBy(userId).persistent(true).active(false).createdAt(now).build();
        } else if (!row.getSenderNodeId().equals(room.getChannelHomeNodeId())) {
            throw ContactException.forbidden("канал ведёт другой узел");
        }
        // describe copies name, description and icon from the invite, which is where a new mirror
        // gets its name.
        describe(room, content);
        room.setUpdatedAt(now);
        room = rooms.save(room);
        NetworkChannelMember mine = pointer(room, identity.nodeId(), "user:" + userId);
        // A live ACTIVE pointer stays ACTIVE when the home re-sends an invite, so someone who
        // already accepted is not demoted. Any other row goes back to INVITED.
        if (!ACTIVE.equals(mine.getState()) || mine.getDeletedAt() != null) {
            mine.setState(INVITED);
        }
        mine.setRole(GroupMemberRole.MEMBER.name());
        // On its own node's pointer, the org label is this node's display name.
        mine.setMemberOrgName(identity.displayName());
        mine.setDeletedAt(null);
        mine.setUpdatedAt(now);
        members.save(mine);
        // The roster is wrapped in a new map without name, description or icon keys, so
        // applyRoster's describe leaves the room labels alone. An absent roster defaults to an
        // empty list, and the sweep then marks every pointer to another node LEFT.
        applyRoster(room, Map.of("roster", content.getOrDefault("roster", List.of())));
    }

    private void onRemoved(LiveKitRoom room, String memberRef) {
        UUID userId = userId(memberRef);
        // A principal that is not user:<uuid> is refused rather than ignored.
        if (userId == null) throw ContactException.invalid("не указан участник");
        Date now = new Date();
        // The pointer, if present, is marked LEFT and deleted. The GroupMember row is removed
        // either way, so removing someone who never accepted also clears the invite.
        members.findByRoomIdAndMemberNodeIdAndMemberRef(room.getId(), identity.nodeId(), memberRef).ifPresent(m -> {
            m.setState(LEFT);
            m.setDeletedAt(now);
            m.setUpdatedAt(now);
            members.save(m);
        });
        groupMembers.deleteByRoomIdAndUserId(room.getId(), userId);
    }

    /** The home's roster replaces this mirror's pointers to members on other nodes. */
    private void applyRoster(LiveKitRoom room, Map<String, Object> content) {
        // Name, description and icon come from the same control map, keeping the mirror's labels
        // in step with the home.
        describe(room, content);
        rooms.save(room);
        String me = identity.nodeId();
        Set<UUID> seen = new HashSet<>();
        Date now = new Date();
        // Entries that are not maps, lack nodeId or memberRef, or name this node are skipped, and
        // the sweep below also spares this node, so this method neither writes nor clears this
        // node's own pointers.
        if (content.get("roster") instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> e)) continue;
                String nodeId = str(e.get("nodeId"));
                String ref = str(e.get("memberRef"));
                if (nodeId == null || ref == null || nodeId.equals(me)) continue;
                NetworkChannelMember m = pointer(room, nodeId, ref);
                // Labels, role and state are copied from the home as sent, cut to the column
                // sizes; a member the home lists as INVITED stays INVITED here.
                m.setMemberOrgName(cut(str(e.get("org")), 255));
                m.setMemberUsername(cut(str(e.get("username")), 255));
                m.setMemberDisplayName(cut(str(e.get("displayName")), 255));
                m.setRole(cut(str(e.get("role")), 16));
                m.setState(cut(str(e.get("state")), 16));
                m.setDeletedAt(null);
                m.setUpdatedAt(now);
                // Ids of every pointer written in this pass are kept for the sweep below.
                seen.add(members.save(m).getId());
            }
        }
        // Sweep: any live pointer to another node that the roster no longer names is marked LEFT
        // and deleted. Example: with pointers for B user:1 and C user:2 and a roster naming only B
        // user:1, C user:2 gets deletedAt set.
        for (NetworkChannelMember m : members.findByRoomId(room.getId())) {
            if (!me.equals(m.getMemberNodeId()) && m.getDeletedAt() == null && !seen.contains(m.getId())) {
                m.setState(LEFT);
                m.setDeletedAt(now);
                m.setUpdatedAt(now);
                members.save(m);
            }
        }
    }

    private void landPostOrSignal(LiveKitRoom room, String op, Map<String, Object> content) {
        // Author fields come from content: at the home they were just rewritten from the verified
        // sender, and on a mirror they come from the home.
        String authorRef = str(content.get("authorRef"));
        // The name falls back to the author ref and is cut to 255; the org is cut to 64.
        String authorName = cut(firstNonBlank(str(content.get("authorName")), authorRef), 255);
        String authorOrg = cut(str(content.get("authorOrg")), 64);
        // Signals only raise events for local members, returning before any messageId check or
        // storage.
        if ("SIGNAL".equals(op)) {
            String signal = String.valueOf(content.get("signal"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("roomId", room.getId().toString());
            data.put("senderName", authorName);
            data.put("remote", true);
            publishToMembers("READ".equals(signal) ? "network_channel_read" : "chat_typing", room, data);
            return;
        }
        // Every post, whether a message or a reaction, must carry a messageId.
        String wireId = str(content.get("messageId"));
        if (wireId == null || wireId.isBlank()) throw ContactException.invalid("нет messageId");
        // A reaction finds its target by wire id. An unknown target is not found, and a blank
        // emoji or one longer than 64 chars is invalid.
        if (TransferItem.MessageOp.REACTION.name().equals(str(content.get("op")))) {
            LiveKitChatMessage target = byWireId(room, str(content.get("targetMessageId")))
                    .orElseThrow(() -> ContactException.notFound("сообщение не найдено"));
            String emoji = str(content.get("emoji"));
            if (emoji == null || emoji.isBlank() || emoji.length() > 64) throw ContactException.invalid("плохой emoji");
            // Only a boolean true removes; a missing value or the string "true" counts as an add.
            boolean remove = Boolean.TRUE.equals(content.get("remove"));
            // Remote reactions are keyed by author ref with userId null, which keeps them apart
            // from local users' rows in toggle.
            toggle(target.getId(), null, authorRef, authorOrg, emoji.trim(), remove);
            publishToMembers("chat_message_reaction", room, reactionPayload(target, emoji.trim(), remove, authorRef));
            return;
        }
        // A message whose wire id is already stored as clientMessageId in this room is dropped
        // without error, so a redelivered item lands once.
        if (messages.findFirstByRoomIdAndClientMessageId(room.getId(), cut(wireId, 128)).isPresent()) return;
        String text = str(content.get("text"));
        // Checked after the duplicate test; blank text is refused.
        if (text == null || text.isBlank()) throw ContactException.invalid("пустое сообщение");
        Date now = new Date();
        // Landed rows have no senderId and store the wire id, cut to 128, as clientMessageId with
        // clientKind REMOTE_KIND, which is how wireId and byWireId recognise them.
        LiveKitChatMessage m = messages.save(LiveKitChatMessage.builder()
                .id(UUID.randomUUID()).roomId(room.getId()).senderName(authorName)
                .clientMessageId(cut(wireId, 128)).clientKind(REMOTE_KIND)
                .message(cut(text, MAX_TEXT)).messageType("MESSAGE").createdAt(now).updatedAt(now).build());
        room.setUpdatedAt(now);
        rooms.save(room);
        publishToMembers("chat_message", room, messagePayload(m));
    }

    // ---------------- internals ----------------

    /** Sends to every member node (home) or to the home (mirror); a node that cannot be reached is left to redelivery. */
    private void fanOut(LiveKitRoom room, TransferItem.ContentType type, Map<String, Object> content,
                        String senderPrincipal, String senderUserJson, String exceptNode) {
        // The set keeps one item per node even when several members share a node, since each item
        // is addressed to channel:<networkId> rather than to a user.
        Set<String> targets = new LinkedHashSet<>();
        if (isHome(room)) {
            for (NetworkChannelMember m : members.findByRoomId(room.getId())) {
                // Only live ACTIVE pointers count, so a node whose members are all INVITED gets
                // neither posts nor roster broadcasts.
                if (m.getDeletedAt() == null && ACTIVE.equals(m.getState())) targets.add(m.getMemberNodeId());
            }
            // This node's own pointers, which belong to its accepted users, are removed from the
            // targets.
            targets.remove(identity.nodeId());
        } else {
            targets.add(room.getChannelHomeNodeId());
        }
        // exceptNode is the node a relayed item came from; for local actions it is null.
        if (exceptNode != null) targets.remove(exceptNode);
        for (String nodeId : targets) {
            send(nodeId, type, content, senderPrincipal, channelRef(room), senderUserJson);
        }
    }

    private void broadcastRoster(LiveKitRoom room) {
        Map<String, Object> content = control("ROSTER", room);
        content.put("roster", roster(room));
        // The roster is sent as node:<id> with no user JSON, and mirrors accept it because it
        // comes from the home node.
        fanOut(room, TransferItem.ContentType.CHANNEL_CONTROL, content, "node:" + identity.nodeId(), null, null);
    }

    /** One best-effort item: a refusal here (an org no longer confirmed, no key) is logged, not thrown. */
    private void send(String nodeId, TransferItem.ContentType type, Map<String, Object> content,
                      String senderPrincipal, String recipientPrincipal, String senderUserJson) {
        // Only ContactException is caught and logged at debug; any other exception still
        // propagates to the caller.
        try {
            transfers.sendToPerson(new TransferService.PersonItem(nodeId, type, content, null, senderPrincipal,
                    recipientPrincipal, senderUserJson), senderPrincipal);
        } catch (ContactException e) {
            log.debug("network: channel item to {} not sent: {}", nodeId, e.getMessage());
        }
    }

    private List<Map<String, Object>> roster(LiveKitRoom room) {
        List<Map<String, Object>> out = new ArrayList<>();
        String me = identity.nodeId();
        // Local members come first, with this node's id, its display name as org and state ACTIVE.
        // Their user rows are loaded in one batch, and a member whose user row is missing gets a
        // null username and name.
        List<GroupMember> local = groupMembers.findByRoomId(room.getId());
        Map<UUID, User> byId = new LinkedHashMap<>();
        users.findAllById(local.stream().map(GroupMember::getUserId).toList()).forEach(u -> byId.put(u.getId(), u));
        for (GroupMember g : local) {
            User u = byId.get(g.getUserId());
            out.add(entry(null, me, "user:" + g.getUserId(), identity.displayName(), u == null ? null : u.getUsername(),
                    u == null ? null : u.getName(), g.getRole() == null ? null : g.getRole().name(), ACTIVE));
        }
        for (NetworkChannelMember m : members.findByRoomId(room.getId())) {
            // Deleted and LEFT pointers are left out, so remote INVITED and ACTIVE members appear
            // with their pointer id.
            if (m.getDeletedAt() != null || LEFT.equals(m.getState())) continue;
            // Our own users who accepted are already listed as local members.
            if (me.equals(m.getMemberNodeId()) && ACTIVE.equals(m.getState())) continue;
            out.add(entry(m.getId(), m.getMemberNodeId(), m.getMemberRef(), m.getMemberOrgName(), m.getMemberUsername(),
                    m.getMemberDisplayName(), m.getRole(), m.getState()));
        }
        return out;
    }

    private static Map<String, Object> entry(UUID id, String nodeId, String ref, String org, String username,
                                             String displayName, String role, String state) {
        Map<String, Object> e = new LinkedHashMap<>();
        // id is the pointer id that removeRemoteMember expects, and it is null for local members.
        e.put("id", id == null ? null : id.toString());
        e.put("nodeId", nodeId);
        e.put("memberRef", ref);
        e.put("org", org);
        e.put("username", username);
        e.put("displayName", displayName);
        e.put("role", role);
        e.put("state", state);
        return e;
    }

    private Map<String, Object> summary(LiveKitRoom room, UUID userId) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("id", room.getId().toString());
        s.put("name", room.getName());
        s.put("description", room.getDescription());
        s.put("icon", room.getIcon());
        s.put("channelNetworkId", room.getChannelNetworkId());
        s.put("homeNodeId", room.getChannelHomeNodeId());
        s.put("home", isHome(room));
        Optional<GroupMember> g = groupMembers.findByRoomIdAndUserId(room.getId(), userId);
        // State reflects only the caller: ACTIVE with a GroupMember row, else INVITED, and in that
        // case role is null.
        s.put("state", g.isPresent() ? ACTIVE : INVITED);
        s.put("role", g.map(x -> x.getRole() == null ? null : x.getRole().name()).orElse(null));
        return s;
    }

    /**
     * Each control map carries the network id and the room's labels, which receivers apply through
     * describe; the title reads, for example, ROSTER followed by the room name.
     */
    private Map<String, Object> control(String op, LiveKitRoom room) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("op", op);
        c.put("channelNetworkId", room.getChannelNetworkId());
        c.put("name", room.getName());
        c.put("description", room.getDescription());
        c.put("icon", room.getIcon());
        c.put("title", op + " " + room.getName());
        return c;
    }

    /**
     * Author fields stamped by the posting node; at the home, receiveInbound overwrites them with
     * what it verified before relaying.
     */
    private Map<String, Object> authored(LiveKitRoom room, User me) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("channelNetworkId", room.getChannelNetworkId());
        c.put("authorNodeId", identity.nodeId());
        c.put("authorRef", "user:" + me.getId());
        c.put("authorName", me.getName());
        c.put("authorOrg", identity.displayName());
        return c;
    }

    /**
     * name is applied only when non-null, while description and icon are applied whenever their
     * key is present, so the home can clear them by sending null.
     */
    private static void describe(LiveKitRoom room, Map<String, Object> content) {
        if (content.get("name") != null) room.setName(cut(str(content.get("name")), 255));
        if (content.containsKey("description")) room.setDescription(str(content.get("description")));
        if (content.containsKey("icon")) room.setIcon(cut(str(content.get("icon")), 64));
    }

    /**
     * Returns the stored pointer, or a new unsaved one; callers set the fields and save it.
     */
    private NetworkChannelMember pointer(LiveKitRoom room, String nodeId, String ref) {
        return members.findByRoomIdAndMemberNodeIdAndMemberRef(room.getId(), nodeId, ref)
                .orElseGet(() -> NetworkChannelMember.builder().id(UUID.randomUUID()).roomId(room.getId())
                        .memberNodeId(nodeId).memberRef(ref).createdAt(new Date()).build());
    }

    /**
     * Finds this author's existing rows for the emoji: by userId for a local author, or by a null
     * userId and an equal remoteRef for a landed one.
     */
    private void toggle(UUID messageId, UUID userId, String remoteRef, String remoteOrg, String emoji, boolean remove) {
        List<MessageReaction> mine = reactions.findByMessageIdOrderByCreatedAtAsc(messageId).stream()
                .filter(r -> emoji.equals(r.getEmoji()))
                .filter(r -> userId != null ? userId.equals(r.getUserId())
                        : r.getUserId() == null && Objects.equals(remoteRef, r.getRemoteRef()))
                .toList();
        // Remove deletes every match, and add saves a row only when none exists, so repeating
        // either call, or a duplicate delivery, leaves the same result.
        if (remove) {
            reactions.deleteAll(mine);
        } else if (mine.isEmpty()) {
            reactions.save(MessageReaction.builder().id(UUID.randomUUID()).messageId(messageId).userId(userId)
                    .remoteRef(remoteRef).remoteOrg(remoteOrg).emoji(emoji).createdAt(new Date()).build());
        }
    }

    /**
     * by is the actor's ref: user:<id> for a local reaction, or the author ref for a landed one.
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

    /**
     * Example: a post made on node B with id X lands here with clientMessageId X, so its wire id
     * is X on every node; a post made here has its own row id as wire id.
     */
    private static String wireId(LiveKitChatMessage m) {
        return REMOTE_KIND.equals(m.getClientKind()) && m.getClientMessageId() != null
                ? m.getClientMessageId() : m.getId().toString();
    }

    private Optional<LiveKitChatMessage> byWireId(LiveKitRoom room, String wireId) {
        if (wireId == null || wireId.isBlank()) return Optional.empty();
        try {
            // First tries the wire id as a row id here, skipping landed rows so a landed row's
            // local id is never taken for a wire id. The author's own node finds its original
            // message this way.
            Optional<LiveKitChatMessage> own = messages.findById(UUID.fromString(wireId.trim()))
                    .filter(m -> room.getId().equals(m.getRoomId()) && !m.isDeleted()
                            && !REMOTE_KIND.equals(m.getClientKind()));
            if (own.isPresent()) return own;
        } catch (IllegalArgumentException ignored) {
            // not one of our ids
        }
        // Otherwise looks for a landed row with that clientMessageId, which is how the home and
        // other mirrors find a post authored elsewhere.
        return messages.findFirstByRoomIdAndClientMessageId(room.getId(), cut(wireId.trim(), 128))
                .filter(m -> !m.isDeleted());
    }

    private void publishToMembers(String type, LiveKitRoom room, Map<String, Object> data) {
        // Events go only to this node's GroupMembers; invitees are not notified.
        for (UUID memberId : groupMembers.findMemberUserIdsByRoomId(room.getId())) {
            if (memberId == null) continue;
            eventBus.publish(new LiveKitEventBus.Event(type, null, memberId, room.getId(), data));
        }
    }

    private LiveKitRoom channel(UUID roomId) {
        return rooms.findById(roomId)
                .filter(r -> !r.isDeleted() && r.getType() == LiveKitRoomType.NETWORK_CHANNEL)
                .orElseThrow(() -> ContactException.notFound("канал не найден"));
    }

    private LiveKitRoom homeRoomAdministeredBy(UUID userId, UUID roomId) {
        LiveKitRoom room = channel(roomId);
        if (!isHome(room)) {
            throw ContactException.forbidden("участниками управляет узел, где канал создан");
        }
        GroupMemberRole role = groupMembers.findByRoomIdAndUserId(room.getId(), userId)
                .map(GroupMember::getRole).orElse(null);
        // A caller with no GroupMember row gets a null role and fails the same check.
        if (role != GroupMemberRole.OWNER && role != GroupMemberRole.ADMIN) {
            throw ContactException.forbidden("управлять участниками может владелец или администратор канала");
        }
        return room;
    }

    private void requireMember(LiveKitRoom room, UUID userId) {
        if (!groupMembers.existsByRoomIdAndUserId(room.getId(), userId)) {
            throw ContactException.forbidden("вы не участник этого канала");
        }
    }

    /** A member, or a user of this node holding an open invite. */
    private void requireSeen(LiveKitRoom room, UUID userId) {
        if (groupMembers.existsByRoomIdAndUserId(room.getId(), userId)) return;
        boolean invited = members.findByRoomIdAndMemberNodeIdAndMemberRef(room.getId(), identity.nodeId(), "user:" + userId)
                .filter(m -> m.getDeletedAt() == null && INVITED.equals(m.getState())).isPresent();
        // A non-member without an open invite gets not found rather than forbidden.
        if (!invited) throw ContactException.notFound("канал не найден");
    }

    private boolean isHome(LiveKitRoom room) {
        // This node is home exactly when its id equals the room's home node id.
        return identity.nodeId().equals(room.getChannelHomeNodeId());
    }

    private String channelRef(LiveKitRoom room) {
        return "channel:" + room.getChannelNetworkId();
    }

    /**
     * The sender JSON names the user and gives this node's display name as orgName; the home reads
     * displayName and orgName from it when relaying.
     */
    private String userJson(User me) {
        Map<String, Object> who = new LinkedHashMap<>();
        who.put("displayName", me.getName());
        who.put("username", me.getUsername());
        who.put("orgName", identity.displayName());
        try {
            return JSON.writeValueAsString(who);
        } catch (Exception e) {
            throw ContactException.invalid("не удалось описать отправителя");
        }
    }

    private User liveUser(UUID userId) {
        return users.findById(userId).filter(u -> !u.isDeletedOrAccessDisabled())
                .orElseThrow(() -> ContactException.notFound("пользователь не найден"));
    }

    private static UUID userId(String ref) {
        // Only refs of the form user:<uuid> yield an id: the text after the five-character prefix
        // is trimmed and parsed, and anything else returns null.
        if (ref == null || !ref.startsWith("user:")) return null;
        try {
            return UUID.fromString(ref.substring(5).trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readJson(String raw) {
        // Blank or unreadable JSON becomes an empty immutable map instead of an error.
        if (raw == null || raw.isBlank()) return Map.of();
        try {
            return JSON.readValue(raw, Map.class);
        } catch (Exception e) {
            return Map.of();
        }
    }

    private static String firstNonBlank(String... values) {
        // Returns the first value with non-whitespace text, or null when every value is null or
        // blank.
        for (String v : values) if (v != null && !v.isBlank()) return v;
        return null;
    }

    private static String str(Object o) {
        // Non-strings such as numbers or booleans become their text form.
        return o == null ? null : String.valueOf(o);
    }

    private static String cut(String s, int max) {
        if (s == null) return null;
        // Truncates by char count: a 300-char name cut to 255 keeps its first 255 chars, and null
        // stays null.
        return s.length() <= max ? s : s.substring(0, max);
    }
}
