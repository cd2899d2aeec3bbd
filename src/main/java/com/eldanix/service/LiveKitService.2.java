package com.eldanix.service;
import com.eldanix.config.ExternalConfig;
import com.eldanix.device.ClientKind;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.model.ChannelJoinRequest;
import com.eldanix.model.LiveKitCallMode;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.repository.CalendarEventInviteeRepository;
import com.eldanix.repository.CalendarEventRepository;
import com.eldanix.repository.ChannelJoinRequestRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.UserRepository;
import io.livekit.server.RoomServiceClient;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import livekit.LivekitModels;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import retrofit2.Response;

/**
 * Spring service that creates LiveKit rooms and keeps their rows, invite links and guest-call
 * links in step. Under the "desktop" profile the bean is not created.
 */
@Service
@Profile("!desktop")
public class LiveKitService {

    private final ExternalConfig config;
    private final LiveKitRoomRepository roomRepository;
    private final LoggingService loggingService;
    private final ChannelJoinRequestRepository joinRequestRepository;
    private final ConnectMetrics connectMetrics;
    private final UserRepository userRepository;

    /** Optional: left null when no calendar repository bean is available. */
    @Autowired(required = false)
    private CalendarEventRepository calendarEventRepository;

    /**
     * Also optional. When either calendar repository is missing, calendar invitees cannot skip the
     * invite lobby.
     */
    @Autowired(required = false)
    private CalendarEventInviteeRepository calendarEventInviteeRepository;

    /**
     * Creates the LiveKit room first and saves the row only if that succeeds. A LiveKit failure
     * therefore leaves no row, but a failed save leaves the LiveKit room behind.
     */
    public LiveKitRoom createRoom(UUID workspaceId, String name, UUID createdBy,
                                  UUID linkedItemId, String linkedItemType,
                                  Integer maxParticipants, Integer emptyTimeoutSec,
                                  LiveKitRoomType type, LiveKitCallMode callMode) {
        // Takes 8 hex chars of the workspace id and 8 of a fresh random UUID, e.g.
        // "ws_3f2a9c1e_7b04d2aa". The row's own id is a separate UUID.
        String livekitRoomName = "ws_" + workspaceId.toString().substring(0, 8)
                + "_" + UUID.randomUUID().toString().substring(0, 8);

        try {
            RoomServiceClient client = getRoomClient();
            // The defaults 600 s and 100 participants are repeated on the builder below and must
            // stay equal to these.
            Response<LivekitModels.Room> response = client.createRoom(
                    livekitRoomName,
                    emptyTimeoutSec != null ? emptyTimeoutSec : 600,
                    maxParticipants != null ? maxParticipants : 100
            ).execute();
            if (!response.isSuccessful()) {
                throw new RuntimeException("LiveKit createRoom failed: " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            throw new RuntimeException("LiveKit createRoom IO error", e);
        }

        Date now = new Date();
        LiveKitRoom room = LiveKitRoom.builder()
                .id(UUID.randomUUID())
                .workspaceId(workspaceId)
                .name(name)
                .type(type != null ? type : LiveKitRoomType.GROUP)
                .callMode(LiveKitCallMode.orStandard(callMode))
                .livekitRoomName(livekitRoomName)
                .linkedItemId(linkedItemId)
                .linkedItemType(linkedItemType)
                .createdBy(createdBy)
                .maxParticipants(maxParticipants != null ? maxParticipants : 100)
                .emptyTimeoutSec(emptyTimeoutSec != null ? emptyTimeoutSec : 600)
                .active(true)
                .createdAt(now)
                .updatedAt(now)
                .build();

        return roomRepository.save(room);
    }

    /**
     * Deleted rooms are excluded in both modes. activeOnly also drops inactive ones.
     */
    public List<LiveKitRoom> listRooms(UUID workspaceId, boolean activeOnly) {
        return activeOnly
                ? roomRepository.findByWorkspaceIdAndActiveTrueAndDeletedFalse(workspaceId)
                : roomRepository.findByWorkspaceIdAndDeletedFalse(workspaceId);
    }

    // ============================================================
    // Invite call links
    // ============================================================

    private static final SecureRandom SLUG_RANDOM = new SecureRandom();

    /**
     * Grace window: a scheduled invite's link expires this long after {@code end}.
     */
    static final long SCHEDULED_INVITE_GRACE_MS = 24L * 60 * 60 * 1000;

    /** A schedule must start no more than one year ahead. */
    static final long SCHEDULED_INVITE_MAX_AHEAD_MS = 366L * 24 * 60 * 60 * 1000;

    /** A single schedule must not exceed 24h. */
    static final long SCHEDULED_INVITE_MAX_DURATION_MS = 24L * 60 * 60 * 1000;

    /** Error code: the invite's call is over. */
    public static final String CALL_ENDED = "CALL_ENDED";

    /** Error code for a revoked invite. */
    public static final String INVITE_REVOKED = "INVITE_REVOKED";

    /**
     * Each char is drawn from a 62-char alphanumeric set. At 16 chars that gives 62^16, about
     * 4.8e28, possible slugs.
     */
    private static String generateSlug(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                    .charAt(SLUG_RANDOM.nextInt("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                    .length())));
        }
        return sb.toString();
    }

    /** Length of a public-link slug. */
    private static final int PUBLIC_SLUG_LENGTH = 16;

    /** Retry ceiling for public-slug minting. */
    private static final int PUBLIC_SLUG_RETRIES = 5;

    public static final long JOIN_REQUEST_TTL_MS = 5L * 60 * 1000;

    public static final long JOIN_REQUEST_MAX_WAIT_MS = 60L * 60 * 1000;

    static final long JOIN_REQUEST_EXTEND_WHEN_LEFT_MS = 4L * 60 * 1000;

    public static final long JOIN_REQUEST_RETENTION_MS = 60L * 60 * 1000;

    private static final int JOIN_REQUEST_DISPLAY_NAME_MAX = 64;

    public static final long CALL_SESSION_GRACE_MS = 60_000L;

    @Transactional
    public LiveKitRoom createInvite(UUID workspaceId, UUID createdBy, Integer validForHours, String channelType) {
        // Generate a 16-char alphanumeric slug; retry up to 3 times on collision.
        String slug = null;
        // Invite slugs get 3 attempts, not PUBLIC_SLUG_RETRIES. The check is a read against invite
        // slugs only.
        for (int attempt = 0; attempt < 3; attempt++) {
            String candidate = generateSlug(16);
            if (roomRepository.findByInviteSlug(candidate).isEmpty()) {
                slug = candidate;
                break;
            }
        }
        if (slug == null) {
            throw new RuntimeException("failed to generate unique invite slug after 3 retries");
        }

        String livekitRoomName = "invite_" + slug;

        // Create the LiveKit room.
        try {
            RoomServiceClient client = getRoomClient();
            // Invite rooms use 600 s and 50 participants. The builder stores the same values, and
            // reopenCalendarRoom reads them back from there.
            Response<LivekitModels.Room> response = client.createRoom(livekitRoomName, 600, 50).execute();
            if (!response.isSuccessful()) {
                throw new RuntimeException("LiveKit createRoom failed: " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            throw new RuntimeException("LiveKit createRoom IO error", e);
        }

        Date now = new Date();
        // The int hours are widened to long before multiplying, e.g. 48 → 172,800,000 ms. Null or
        // ≤ 0 means no expiry, so the link never ends by time.
        Date expiresAt = (validForHours != null && validForHours > 0)
                ? new Date(now.getTime() + validForHours * 3_600_000L)
                : null;

        LiveKitRoom room = LiveKitRoom.builder()
                .id(UUID.randomUUID())
                .type(LiveKitRoomType.INVITE)
                .workspaceId(workspaceId)
                .name("Invite " + slug.substring(0, 8))
                .channelType(channelType != null && !channelType.isBlank() ? channelType : "VIDEO")
                .livekitRoomName(livekitRoomName)
                .createdBy(createdBy)
                .inviteCreatedBy(createdBy)
                .inviteSlug(slug)
                .inviteExpiresAt(expiresAt)
                .persistent(false)
                .active(true)
                .emptyTimeoutSec(600)
                .maxParticipants(50)
                .createdAt(now)
                .updatedAt(now)
                .build();

        return roomRepository.save(room);
    }

    /**
     * A scheduled invite's time window: end after start, end not already in the past, duration ≤ 24h, and the start no more than a year out.
     */
    public static void validateSchedule(Date startsAt, Date endsAt, Date now) {
        // Rejects a window that is null, reversed or empty, or already ended. One that has started
        // but not ended passes. Limits are inclusive: exactly 24 h of duration or exactly 366 days
        // ahead is accepted.
        if (startsAt == null || endsAt == null || !endsAt.after(startsAt) || !endsAt.after(now)
                || endsAt.getTime() - startsAt.getTime() > SCHEDULED_INVITE_MAX_DURATION_MS
                || startsAt.getTime() - now.getTime() > SCHEDULED_INVITE_MAX_AHEAD_MS) {
            throw new IllegalArgumentException("INVITE_SCHEDULE_INVALID");
        }
    }

    /**
     * Create a scheduled invite: the room starts inactive, and the link expires a grace period
     * after the scheduled end.
     */
    @Transactional
    public LiveKitRoom createScheduledInvite(UUID workspaceId, UUID createdBy, String channelType, String title, Date startsAt, Date endsAt) {
        Date now = new Date();
        validateSchedule(startsAt, endsAt, now);

        String slug = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            String candidate = generateSlug(16);
            if (roomRepository.findByInviteSlug(candidate).isEmpty()) {
                slug = candidate;
                break;
            }
        }
        if (slug == null) {
            throw new RuntimeException("failed to generate unique invite slug after 3 retries");
        }

        // The title is trimmed and cut to 200 chars. A blank title falls back to the first 8 slug
        // chars.
        String name = title != null && !title.isBlank()
                ? title.trim().substring(0, Math.min(title.trim().length(), 200))
                : "Invite " + slug.substring(0, 8);

        // No LiveKit room is created here. The row starts inactive and is reopened on join through
        // reopenInviteIfAllowed. Expiry is the end plus 24 h, e.g. an end at 18:00 keeps the link
        // until 18:00 the next day.
        LiveKitRoom room = LiveKitRoom.builder()
                .id(UUID.randomUUID())
                .type(LiveKitRoomType.INVITE)
                .workspaceId(workspaceId)
                .name(name)
                .channelType(channelType != null && !channelType.isBlank() ? channelType : "VIDEO")
                .livekitRoomName("invite_" + slug)
                .createdBy(createdBy)
                .inviteCreatedBy(createdBy)
                .inviteSlug(slug)
                .inviteStartsAt(startsAt)
                .inviteEndsAt(endsAt)
                .inviteExpiresAt(new Date(endsAt.getTime() + SCHEDULED_INVITE_GRACE_MS))
                .persistent(false)
                .active(false)
                .emptyTimeoutSec(600)
                .maxParticipants(50)
                .createdAt(now)
                .updatedAt(now)
                .build();

        return roomRepository.save(room);
    }

    /**
     * Order matters. Expiry is checked before reopening, so an expired invite is never
     * reactivated. An expiry equal to now counts as ended. Revocation is not checked here; callers
     * use inviteRevokedFor.
     */
    public LiveKitRoom resolveInvite(String slug) {
        LiveKitRoom room = roomRepository.findByInviteSlug(slug)
                .orElseThrow(() -> new RuntimeException("INVITE_NOT_FOUND"));
        if (room.isDeleted()) {
            throw new RuntimeException("INVITE_NOT_FOUND");
        }
        if (room.getInviteExpiresAt() != null && !room.getInviteExpiresAt().after(new Date())) {
            throw new RuntimeException(CALL_ENDED);
        }
        // Reopening may save the room, so callers of this method can write.
        if (!room.isActive() && !reopenInviteIfAllowed(room)) {
            throw new RuntimeException(CALL_ENDED);
        }
        return room;
    }

    /**
     * Whether the invite link was revoked for this caller; moderators of the room are exempt.
     * An unknown slug yields false.
     */
    public boolean inviteRevokedFor(String slug, UUID userId) {
        // Does not check the room type. A revoked slug blocks everyone except moderators.
        LiveKitRoom room = slug == null || slug.isBlank() ? null : roomRepository.findByInviteSlug(slug).orElse(null);
        if (room == null || room.isDeleted() || room.getInviteRevokedAt() == null) return false;
        return !canModerateRoom(userId, room);
    }

    /**
     * Mark an invite link revoked. Only a moderator of the room may do so.
     */
    @Transactional
    public LiveKitRoom revokeInvite(String slug, UUID userId) {
        LiveKitRoom room = roomRepository.findByInviteSlug(slug)
                .filter(r -> !r.isDeleted() && r.getType() == LiveKitRoomType.INVITE)
                .orElseThrow(() -> new RuntimeException("INVITE_NOT_FOUND"));
        if (!canModerateRoom(userId, room)) {
            throw new RuntimeException("FORBIDDEN");
        }
        // Revoking twice keeps the first revocation time and skips the second write.
        if (room.getInviteRevokedAt() == null) {
            Date now = new Date();
            room.setInviteRevokedAt(now);
            room.setUpdatedAt(now);
            room = roomRepository.save(room);
        }
        return room;
    }

    /**
     * Whether an invite has a calendar event that is neither deleted nor cancelled and is recurring,
     * open-ended, or ended no more than 12 hours ago.
     */
    private boolean hasUpcomingCalendarEvent(LiveKitRoom room) {
        // Always false without the calendar repository or for non-INVITE rooms.
        if (calendarEventRepository == null || room.getType() != LiveKitRoomType.INVITE) {
            return false;
        }
        // The cutoff is 12 h (43,200,000 ms) before now. A recurring or open-ended event counts
        // however old it is.
        Date cutoff = new Date(System.currentTimeMillis() - 12L * 3_600_000L);
        return calendarEventRepository.findByRoomId(room.getId()).stream()
                .anyMatch(event -> event.getDeletedAt() == null
                        && event.getCancelledAt() == null
                        && (event.getRecurrenceRule() != null
                        || event.getEndAt() == null
                        || event.getEndAt().after(cutoff)));
    }

    /**
     * Reopen an inactive invite that is not past its expiry and either has an upcoming calendar
     * event or belongs to a workspace and carries an expiry.
     *
     * @return true when the invite is now joinable (already live, or just reopened)
     */
    public boolean reopenInviteIfAllowed(LiveKitRoom room) {
        if (room == null || room.isDeleted() || room.getType() != LiveKitRoomType.INVITE) {
            return false;
        }
        if (room.isActive()) {
            return true;
        }
        Date now = new Date();
        // Same inclusive expiry boundary as resolveInvite.
        if (room.getInviteExpiresAt() != null && !room.getInviteExpiresAt().after(now)) {
            return false; // past the join window
        }
        // An invite with no expiry and no qualifying calendar event can never be reopened once
        // inactive.
        boolean allowed = hasUpcomingCalendarEvent(room)
                || (room.getInviteExpiresAt() != null && room.getWorkspaceId() != null);
        if (!allowed) {
            return false;
        }
        reopenCalendarRoom(room);
        return true;
    }

    /**
     * Recreate the LiveKit room (a failure is only logged) and mark the room active again,
     * clearing {@code endedAt}.
     */
    private void reopenCalendarRoom(LiveKitRoom room) {
        try {
            // RuntimeException is caught as well, so a failing client setup does not stop the
            // reopen. The row is marked active either way.
            getRoomClient().createRoom(
                    room.getLivekitRoomName(),
                    room.getEmptyTimeoutSec() != null ? room.getEmptyTimeoutSec() : 600,
                    room.getMaxParticipants() != null ? room.getMaxParticipants() : 100).execute();
        } catch (IOException | RuntimeException e) {
            loggingService.logInfo("[invite] reopen createRoom failed room="
                    + room.getLivekitRoomName() + ": " + e.getMessage());
        }
        room.setActive(true);
        room.setEndedAt(null);
        room.setUpdatedAt(new Date());
        roomRepository.save(room);
    }

    /**
     * The client kind as a {@code ,"clientKind":"…"} JSON fragment for the token metadata,
     * or empty when there is none.
     */
    private static String clientKindMetadataField(ClientKind kind) {
        return kind == null ? "" : ",\"clientKind\":\"" + kind.getApiValue() + "\"";
    }

    public Map<String, Object> issueInviteToken(LiveKitRoom room, UUID userId, String displayName) {
        boolean guest = (userId == null);

        // The "guest-" prefix is what disconnectGuestParticipants matches. Renaming it would leave
        // guests connected after a link is revoked.
        String identity = guest
                ? "guest-" + UUID.randomUUID()
                : userId.toString();

        String effectiveName = (displayName != null && !displayName.isBlank())
                ? displayName
                : (guest ? "Guest" : "User");

        // Hand-built JSON. Quotes in the slug are escaped, though generated slugs never contain
        // them.
        String metadata = "{\"guest\":" + guest
                + ",\"inviteSlug\":\"" + (room.getInviteSlug() == null ? "" : room.getInviteSlug().replace("\"", "\\\"")) + "\""
                // The client kind is omitted for users whose device is hidden.
                + clientKindMetadataField(deviceHidden(userId) ? null : ClientKind.ofCurrentRequest())
                + "}";

        boolean canPublish = canPublishInRoom(room, userId);
        String token = createToken(room.getLivekitRoomName(), identity, effectiveName,
                canPublish, true, metadata, 6 * 3600, allowedPublishSources(room, userId));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("token", token);
        result.put("livekitUrl", config.getLivekitPublicUrl());
        result.put("roomName", room.getLivekitRoomName()); // LiveKit room name
        result.put("identity", identity);
        result.put("guest", guest);
        result.put("roomId", room.getId().toString());
        result.put("callMode", room.effectiveCallMode().name());
        result.put("canPublish", canPublish);
        // May be null when the room has no creator.
        result.put("createdBy", room.getCreatedBy() != null ? room.getCreatedBy().toString() : null);
        // Guests are not told which workspace the room belongs to.
        if (!guest && room.getWorkspaceId() != null) {
            result.put("workspaceId", room.getWorkspaceId().toString());
        }
        result.put("inviteSlug", room.getInviteSlug());
        result.put("requireApproval", room.isRequireApproval());
        return result;
    }

    // ============================================================
    // Group public guest-call links
    // ============================================================

    public LiveKitRoom requireGroupRoom(UUID roomId) {
        LiveKitRoom room = roomRepository.findById(roomId)
                .orElseThrow(() -> new RuntimeException("ROOM_NOT_FOUND"));
        if (room.isDeleted()) {
            throw new RuntimeException("ROOM_NOT_FOUND");
        }
        if (room.getType() != LiveKitRoomType.GROUP) {
            throw new RuntimeException("NOT_A_GROUP");
        }
        return room;
    }

    /**
     * Fetch a non-deleted GROUP or INVITE room by id.
     */
    public LiveKitRoom requireLobbyRoom(UUID roomId) {
        LiveKitRoom room = roomRepository.findById(roomId)
                .orElseThrow(() -> new RuntimeException("ROOM_NOT_FOUND"));
        if (room.isDeleted()) {
            throw new RuntimeException("ROOM_NOT_FOUND");
        }
        if (room.getType() != LiveKitRoomType.GROUP
                && room.getType() != LiveKitRoomType.INVITE) {
            throw new RuntimeException("NOT_A_GROUP");
        }
        return room;
    }

    /**
     * Whether the lobby is live: an INVITE room while it is active, any other room while it has
     * an active call session.
     */
    private boolean isLobbyLive(LiveKitRoom room) {
        return room.getType() == LiveKitRoomType.INVITE
                ? room.isActive()
                : room.getActiveCallSessionId() != null;
    }

    /**
     * A signed-in user skips the invite lobby when they can access the room, can view its
     * workspace, or are invited to one of its calendar events.
     */
    public boolean canSkipInviteLobby(UUID userId, LiveKitRoom room) {
        // A null user is a guest and never skips. Membership and workspace access are tried before
        // the calendar lookup.
        if (userId == null || room == null) return false;
        if (canAccessRoom(userId, room)) return true;
        if (room.getWorkspaceId() != null && hasViewAccess(userId, room.getWorkspaceId())) return true;
        return isCalendarInvitee(userId, room);
    }

    /**
     * Whether a visitor must wait for approval: the invite requires approval and the visitor
     * cannot skip the lobby.
     */
    public boolean inviteNeedsApproval(LiveKitRoom room, UUID userId) {
        return room.isRequireApproval() && !canSkipInviteLobby(userId, room);
    }

    /**
     * The state of an invite link for a visitor.
     */
    public enum InviteLinkState {
        /** Joinable right now. */
        LIVE,

        /** Scheduled but not open yet. */
        WAITING,

        /** Window over. */
        ENDED,

        /** Unknown, deleted, or not an invite. */
        NOT_FOUND
    }

    /**
     * Resolve an invite link's state for the given visitor.
     */
    public InviteLinkState inviteLinkState(String slug, UUID userId) {
        LiveKitRoom room = slug == null || slug.isBlank() ? null : roomRepository.findByInviteSlug(slug).orElse(null);
        // Unlike inviteRevokedFor, a non-INVITE room is reported as NOT_FOUND.
        if (room == null || room.isDeleted() || room.getType() != LiveKitRoomType.INVITE) return InviteLinkState.NOT_FOUND;

        Date now = new Date();
        // Checks run in order: expiry first, then live, then scheduled or calendar-backed (WAITING
        // for everyone), then the reopen rule.
        if (room.getInviteExpiresAt() != null && !room.getInviteExpiresAt().after(now)) return InviteLinkState.ENDED;
        if (room.isActive()) return InviteLinkState.LIVE;
        if (room.getInviteEndsAt() != null || hasUpcomingCalendarEvent(room)) return InviteLinkState.WAITING;
        // Same reopen condition as reopenInviteIfAllowed.
        boolean reopenable = room.getInviteExpiresAt() != null && room.getWorkspaceId() != null;
        // Only reports LIVE. Nothing is reopened here. Users who cannot skip the lobby see ENDED
        // for the same room.
        return reopenable && canSkipInviteLobby(userId, room) ? InviteLinkState.LIVE : InviteLinkState.ENDED;
    }

    private boolean isCalendarInvitee(UUID userId, LiveKitRoom room) {
        if (calendarEventRepository == null
                || calendarEventInviteeRepository == null) {
            return false;
        }
        // A missing user leaves email null, so only the user-id match applies. The email match
        // ignores case. Each live event costs up to two invitee queries.
        String email = userRepository.findById(userId).map(User::getEmail).orElse(null);
        return calendarEventRepository.findByRoomId(room.getId()).stream()
                .filter(event -> event.getDeletedAt() == null && event.getCancelledAt() == null)
                .anyMatch(event -> calendarEventInviteeRepository
                        .findByEventIdAndUserId(event.getId(), userId).isPresent()
                        || (email != null && calendarEventInviteeRepository
                                .findByEventIdAndEmailIgnoreCase(event.getId(), email).isPresent()));
    }

    /**
     * Set whether an invite's guest join requests need approval.
     */
    @Transactional
    public LiveKitRoom setInviteRequireApproval(UUID roomId, boolean requireApproval) {
        LiveKitRoom room = roomRepository.findById(roomId)
                .orElseThrow(() -> new RuntimeException("ROOM_NOT_FOUND"));
        if (room.isDeleted()) {
            throw new RuntimeException("ROOM_NOT_FOUND");
        }
        if (room.getType() != LiveKitRoomType.INVITE) {
            throw new RuntimeException("NOT_AN_INVITE");
        }
        room.setRequireApproval(requireApproval);
        room.setUpdatedAt(new Date());
        return roomRepository.save(room);
    }

    /**
     * Update a group room's guest-access settings in one write. Turning guest access off
     * (enabled→disabled) also revokes the guest-call link.
     */
    @Transactional
    public LiveKitRoom updateGuestAccessSettings(UUID roomId, Boolean guestAccess,
                                                  Boolean requireApproval) {
        // Null arguments leave the matching setting unchanged.
        LiveKitRoom room = requireGroupRoom(roomId);
        if (requireApproval != null) {
            room.setRequireApproval(requireApproval);
        }
        // Must be read before the setter below overwrites the old flag. Disabling an
        // already-disabled room revokes nothing.
        boolean closingTheDoor = Boolean.FALSE.equals(guestAccess) && room.isGuestAccessEnabled();
        if (guestAccess != null) {
            room.setGuestAccessEnabled(guestAccess);
        }
        room.setUpdatedAt(new Date());
        LiveKitRoom saved = roomRepository.save(room);
        if (closingTheDoor) {
            // Closing guest access revokes the link and removes connected guests.
            revokeGuestCallLink(roomId);
            // Re-reads the room so the returned copy reflects the slug cleared by
            // revokeGuestCallLink. Falls back to the saved copy if the lookup finds nothing.
            saved = roomRepository.findById(roomId).orElse(saved);
        }
        // Counted on every call, even when nothing changed.
        connectMetrics.publicLinkSettingsUpdatedCounter.increment();
        return saved;
    }

    /** Revoke the group's guest-call link (clear the slug). If a link existed, accepted join
     *  requests expire and connected guest participants are removed from LiveKit. */
    @Transactional
    public LiveKitRoom revokeGuestCallLink(UUID roomId) {
        LiveKitRoom room = requireGroupRoom(roomId);
        // Captured before the slug is cleared. Revoking with no link still bumps updatedAt but
        // skips expiry, disconnects and the metric.
        boolean wasMinted = room.getGuestCallSlug() != null;
        room.setGuestCallSlug(null);
        room.setUpdatedAt(new Date());
        LiveKitRoom saved = roomRepository.save(room);
        if (wasMinted) {
            // Accepted requests are expired before guests are disconnected.
            joinRequestRepository.expireAcceptedForRoom(roomId, new Date());
            disconnectGuestParticipants(saved);
            connectMetrics.publicLinkRotatedCounter.increment();
        }
        return saved;
    }

    /**
     * Remove every participant whose identity starts with {@code guest-} from the room's LiveKit
     * room. Signed-in members are not touched.
     */
    private void disconnectGuestParticipants(LiveKitRoom room) {
        if (room == null || room.getLivekitRoomName() == null) return;
        try {
            // One try spans the whole loop, so the first LiveKit error stops the remaining
            // removals.
            for (LivekitModels.ParticipantInfo p
                    : listLiveParticipants(room.getLivekitRoomName())) {
                String identity = p.getIdentity();
                if (identity != null && identity.startsWith("guest-")) {
                    getRoomClient().removeParticipant(room.getLivekitRoomName(), identity).execute();
                }
            }
        } catch (Exception e) {
            // Best effort: a LiveKit error here must not abort the revoke.
            loggingService.logException(e);
        }
    }

    /** Mint a fresh 16-char alphanumeric public slug (collision-checked); retry up to PUBLIC_SLUG_RETRIES. */
    private String generateUniquePublicSlug() {
        // Checked against public slugs only, with 5 attempts at 16 chars each.
        for (int attempt = 0; attempt < PUBLIC_SLUG_RETRIES; attempt++) {
            String candidate = generateSlug(PUBLIC_SLUG_LENGTH);
            if (roomRepository.findByPublicSlug(candidate).isEmpty()) {
                return candidate;
            }
        }
        throw new RuntimeException("failed to generate unique public slug after " + PUBLIC_SLUG_RETRIES + " retries");
    }

    /**
     * Public preview of a guest-call link: the group's name and icon, whether joins need approval,
     * and the live participant count when one is given in {@code liveCounts}. Throws
     * GROUP_INACTIVE when the group has no active call.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> previewGuestCallBySlug(String slug,
                                                      Map<String, Integer> liveCounts) {
        LiveKitRoom room = resolveGuestCallLink(slug);
        // The link resolves but the preview fails while the group has no active call session.
        if (room.getActiveCallSessionId() == null) {
            throw new RuntimeException("GROUP_INACTIVE");
        }
        // currentParticipants is null when no counts are passed or the room has no entry in them.
        Integer count = liveCounts != null && room.getLivekitRoomName() != null
                ? liveCounts.get(room.getLivekitRoomName()) : null;

        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("name", room.getName());
        dto.put("icon", room.getIcon());
        dto.put("requireApproval", room.isRequireApproval());
        dto.put("currentParticipants", count);
        return dto;
    }

    /**
     * File a guest join request on a group guest-call link.
     */
    @Transactional
    public ChannelJoinRequest createJoinRequest(String slug, UUID sessionId, String displayName, UUID requesterUserId) {
        return createJoinRequestInRoom(resolveGuestCallLink(slug), sessionId, displayName, requesterUserId);
    }

    /**
     * File a join request on an invite link, after the invite's expiry and reopen checks.
     */
    @Transactional
    public ChannelJoinRequest createInviteJoinRequest(String slug, UUID sessionId, String displayName,
                                                      UUID requesterUserId) {
        // Goes through resolveInvite, which may reopen and save the room, hence a writable
        // transaction.
        return createJoinRequestInRoom(resolveInvite(slug), sessionId, displayName, requesterUserId);
    }

}
