/*
 * Decides whether an account's content is visible to anyone besides that user, so callers can tell
 * shared material from private. Rooms are judged by type, membership or other participants,
 * messages by their room, and recordings by their room or other call participants. Attachments and
 * pages check their own permission audience, then walk up parent workspace items; an attachment on
 * a chat message uses that message's room instead. Lookups that find nothing count as not shared.
 */
package com.eldanix.accountretention;

import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EffectivePermissionRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.GroupMemberRepository;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.repository.LiveKitParticipantEventRepository;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRoomRepository;

import java.util.HashSet;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/** Decides whether an account's content is shared with others, guarding against parent loops. */
@Service
@Profile("server")
public class AccountRetentionScope {

  private final EffectivePermissionRepository permissions;
  private final EntityManager entities;
  private final LiveKitChatMessageRepository messages;
  private final LiveKitRoomRepository rooms;
  private final GroupMemberRepository groupMembers;
  private final LiveKitParticipantEventRepository participantEvents;
  private final LiveKitParticipantRecordingRepository participantRecordings;

  public AccountRetentionScope(EffectivePermissionRepository permissions,
      EntityManager entities,
      LiveKitChatMessageRepository messages, LiveKitRoomRepository rooms,
      GroupMemberRepository groupMembers,
      LiveKitParticipantEventRepository participantEvents,
      LiveKitParticipantRecordingRepository participantRecordings) {
    this.permissions = permissions;
    this.entities = entities;
    this.messages = messages;
    this.rooms = rooms;
    this.groupMembers = groupMembers;
    this.participantEvents = participantEvents;
    this.participantRecordings = participantRecordings;
  }

  public boolean messageIsShared(LiveKitChatMessage message, UUID userId) {
    return message != null && roomIsShared(message.getRoomId(), userId);
  }

  public boolean attachmentIsShared(Attachment attachment, UUID userId) {
    // A direct audience on the attachment decides before any parent is looked at.
    if (permissions.hasAudienceOtherThan(attachment.getId(), userId)) return true;
    UUID parentId = attachment.getParentId();
    if (parentId == null) return false;
    // Parent type is matched case-insensitively; a message that no longer exists counts as not
    // shared.
    if ("CHATMESSAGE".equalsIgnoreCase(attachment.getParentType())) {
      return messages.findById(parentId).map(m -> messageIsShared(m, userId)).orElse(false);
    }
    // An unparsable parent type becomes null, which the walk then resolves with detectParentType.
    return itemOrAncestorIsShared(parentId, parentType(attachment.getParentType()), userId);
  }

  public boolean pageIsShared(UUID pageId, UUID userId) {
    return itemOrAncestorIsShared(pageId, ParentType.PAGE, userId);
  }

  /**
   * A room recording is shared when the room is itself shared or the call had
   * another participant.
   */
  public boolean recordingIsShared(LiveKitRecording recording, UUID userId) {
    if (recording.getRoomId() != null && roomIsShared(recording.getRoomId(), userId)) return true;
    // Participant rows without a user id are ignored; any other user id makes the recording
    // shared.
    return participantRecordings.findByRecordingIdOrderByStartedAtAsc(recording.getId())
        .stream().map(row -> row.getParticipantUserId())
        .anyMatch(participant -> participant != null && !participant.equals(userId));
  }

  private boolean roomIsShared(UUID roomId, UUID userId) {
    if (roomId == null) return false;
    LiveKitRoom r = rooms.findById(roomId).orElse(null);
    if (r == null) return false;
    LiveKitRoomType t = r.getType();
    if (t == LiveKitRoomType.SELF) return false;
    // Network channels and DMs always count as shared.
    if (t == LiveKitRoomType.NETWORK_DM || t == LiveKitRoomType.NETWORK_CHANNEL) return true;
    if (t == LiveKitRoomType.DM) {
      return other(r.getDmUserA(), userId) || other(r.getDmUserB(), userId);
    }
    // With 3 members including the user, 3 - 1 = 2 > 0 is shared; with only the user, 1 - 1 = 0 is
    // not.
    if (t == LiveKitRoomType.GROUP) {
      long members = groupMembers.countByRoomId(roomId);
      long self = groupMembers.existsByRoomIdAndUserId(roomId, userId) ? 1 : 0;
      return members - self > 0;
    }
    // Other room types count as shared when another user created the room or has a participant
    // event in it.
    return other(r.getCreatedBy(), userId) || participantEvents.existsOtherUserInRoom(roomId, userId);
  }

  private boolean itemOrAncestorIsShared(UUID itemId, ParentType type, UUID userId) {
    HashSet<UUID> seen = new HashSet<>();
    UUID id = itemId; ParentType t = type;
    // The walk stops after 64 levels, at a null parent, or on revisiting an id, since seen.add
    // returns false; a loop A to B to A checks A and B once each and ends not shared.
    for (int depth = 0; depth < 64 && id != null && seen.add(id); depth++) {
      if (permissions.hasAudienceOtherThan(id, userId)) return true;
      // Item lookups need a concrete type; detect it when it is unknown.
      if (t == null || t == ParentType.NONE) t = entities.detectParentType(id);
      if (t == null || t == ParentType.NONE) return false;
      WorkspaceItem item = entities.findWorkspaceItemById(id, t).orElse(null);
      if (item == null) return false;
      // The next step uses the parent's own id and type.
      id = item.getParentId(); t = item.getParentType();
    }
    return false;
  }

  /**
   * Any runtime exception from fromJson becomes null instead of failing the whole check.
   */
  private static ParentType parentType(String raw) {
    try {
      return ParentType.fromJson(raw);
    } catch (RuntimeException ex) {
      return null;
    }
  }

  /**
   * Null never counts as another user.
   */
  private static boolean other(UUID value, UUID userId) {
    return value != null && !value.equals(userId);
  }
}
