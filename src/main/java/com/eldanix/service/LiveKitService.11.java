package com.eldanix.service;
import com.eldanix.confidentiality.ConfidentialityService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.GroupInvitation;
import com.eldanix.model.GroupInvitationStatus;
import com.eldanix.model.LiveKitCallSession;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.ParentType;
import com.eldanix.model.calendar.CalendarEvent;
import com.eldanix.repository.CalendarEventRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.GroupInvitationRepository;
import com.eldanix.repository.LiveKitCallSessionRepository;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import io.livekit.server.EgressServiceClient;
import io.livekit.server.EncodedOutputs;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import livekit.LivekitEgress;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import retrofit2.Response;

/**
 * Spring service for LiveKit rooms, group invitations, call history and Egress recordings. The
 * bean is not created when the "desktop" profile is active.
 */
@Service
@Profile("!desktop")
public class LiveKitService {

    /** Call session paired with its room, for the per-channel call history view. */
    public record ChannelCallLogEntry(LiveKitCallSession session, LiveKitRoom room) {}

    private final LiveKitRoomRepository roomRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final LiveKitChatMessageRepository chatMessageRepository;
    private final LiveKitCallSessionRepository callSessionRepository;
    private final LoggingService loggingService;
    private final EntityManager entityManager;
    /** Optional: may be absent; calendar-bound recordings then fail. */
    @Autowired(required = false)
    private CalendarEventRepository calendarEventRepository;

    /**
     * Optional: when absent, acceptGroupInvitation always returns empty.
     */
    @Autowired(required = false)
    private GroupInvitationRepository groupInvitationRepository;

    /** Whether room-composite recordings are audio-only. */
    @Value("${livekit.recording.audio-only:true}")
    private boolean recordingAudioOnly = true;

    /**
     * Base URL of a custom Egress web template. When set, room-composite recordings use this
     * layout instead of the built-in {@code grid}; the room title is appended as {@code ?title=}.
     */
    @Value("${livekit.recording.template-url:}")
    private String recordingTemplateUrl;

    /**
     * {@code room-composite} records the whole room with the configured layout/template.
     * {@code participant} records a single participant identity instead.
     */
    @Value("${livekit.recording.egress-mode:room-composite}")
    private String recordingEgressMode = "room-composite";

    /** Optional: confidentiality gates recordings when the module is present. */
    @Autowired(required = false)
    private ConfidentialityService confidentialityService;

    /** Optional: storage quota check for recordings when the module is present. */
    @Autowired(required = false)
    private WorkspaceQuotaService workspaceQuotaService;

    // ── Group invitation ──────────────────────────────────────────────────────

    @Transactional
    public Optional<LiveKitRoom> acceptGroupInvitation(String token, UUID userId) {
        // A missing argument or an absent invitation repository yields empty rather than an
        // exception.
        if (token == null || userId == null || groupInvitationRepository == null) return Optional.empty();
        GroupInvitation inv = groupInvitationRepository.findByToken(token).orElse(null);
        if (inv == null || inv.getStatus() != GroupInvitationStatus.PENDING) return Optional.empty();
        // An expired pending invitation is saved as EXPIRED before returning. Later calls with the
        // same token then stop at the PENDING check above.
        if (inv.getExpiresAt() != null && inv.getExpiresAt().before(new java.util.Date())) {
            inv.setStatus(GroupInvitationStatus.EXPIRED);
            groupInvitationRepository.save(inv);
            return Optional.empty();
        }
        LiveKitRoom room = roomRepository.findById(inv.getRoomId()).orElse(null);
        // A deleted or non-group room returns empty but leaves the invitation PENDING, so the
        // token can still be retried.
        if (room == null || room.isDeleted() || room.getType() != LiveKitRoomType.GROUP) return Optional.empty();
        // The inviter is passed as the adding user. A slug join below passes null instead.
        addGroupMembers(room.getId(), List.of(userId), inv.getInvitedBy());
        inv.setStatus(GroupInvitationStatus.ACCEPTED);
        inv.setDecidedAt(new java.util.Date());
        groupInvitationRepository.save(inv);
        return Optional.of(room);
    }

    @Transactional
    public String ensureGroupInviteSlug(UUID roomId) {
        LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP) return null;
        // An existing slug is kept, so re-enabling after disableGroupInviteSlug hands out the same
        // link again.
        if (room.getPublicSlug() == null || room.getPublicSlug().isBlank()) {
            room.setPublicSlug(generateUniquePublicSlug());
        }
        // The link is enabled on every call, including when the slug already existed.
        room.setPublicLinkEnabled(true);
        room.setUpdatedAt(new Date());
        roomRepository.save(room);
        return room.getPublicSlug();
    }

    @Transactional
    public void disableGroupInviteSlug(UUID roomId) {
        // Only the enabled flag is cleared; the slug is kept for later re-enabling. Non-group or
        // missing rooms are ignored silently.
        roomRepository.findById(roomId).filter(r -> r.getType() == LiveKitRoomType.GROUP).ifPresent(room -> {
            room.setPublicLinkEnabled(false);
            room.setUpdatedAt(new Date());
            roomRepository.save(room);
        });
    }

    public Optional<LiveKitRoom> findGroupBySlug(String slug) {
        if (slug == null || slug.isBlank()) return Optional.empty();
        // A slug resolves only for a group room that is not deleted and has its link enabled.
        return roomRepository.findByPublicSlug(slug)
                .filter(r -> r.getType() == LiveKitRoomType.GROUP && !r.isDeleted() && r.isPublicLinkEnabled());
    }

    @Transactional
    public Optional<LiveKitRoom> joinGroupBySlug(String slug, UUID userId) {
        if (userId == null) return Optional.empty();
        Optional<LiveKitRoom> roomOpt = findGroupBySlug(slug);
        if (roomOpt.isEmpty()) return roomOpt;
        LiveKitRoom room = roomOpt.get();
        // The membership check keeps repeated joins through the same link from adding the user
        // twice.
        if (!isGroupMember(userId, room.getId())) {
            addGroupMembers(room.getId(), List.of(userId), null);
        }
        return roomOpt;
    }

    /**
     * Recent call event messages across the caller's DM rooms, limited to {@code limit}
     * (clamped to 1..100).
     */
    public List<LiveKitChatMessage> listRecentDmCallEventsForUser(UUID userId, int limit) {
        List<LiveKitRoom> rooms = listDmsForUser(userId);
        if (rooms == null || rooms.isEmpty()) return List.of();
        List<UUID> roomIds = rooms.stream().map(LiveKitRoom::getId).filter(Objects::nonNull).distinct().toList();
        if (roomIds.isEmpty()) return List.of();
        // Clamp example: a limit of 0 becomes 1, and 250 becomes 100.
        int safeLimit = Math.max(1, Math.min(limit, 100));
        return chatMessageRepository.findRecentCallEventsByRoomIds(roomIds, PageRequest.of(0, safeLimit));
    }

    /**
     * Per-channel call history: ended call sessions of the group rooms the caller belongs to,
     * newest first (ended_at). Each entry carries its room. Over-fetches a multiple of
     * {@code limit} before trimming to {@code limit}, since sessions of unknown rooms are skipped.
     */
    public List<ChannelCallLogEntry> listRecentGroupCallSessionsForUser(UUID userId, int limit) {
        if (userId == null) return List.of();
        int safeLimit = Math.max(1, Math.min(limit, 100));
        // Example: a limit of 20 fetches 100 sessions. A limit of 100 would fetch 500, which is
        // also the cap.
        int fetchLimit = Math.min(500, Math.max(safeLimit, safeLimit * 5));
        PageRequest page = PageRequest.of(0, fetchLimit);

        Map<UUID, LiveKitRoom> roomsById = new HashMap<>();
        for (LiveKitRoom room : listGroupsForUser(userId)) {
            if (room != null && room.getId() != null) roomsById.put(room.getId(), room);
        }
        if (roomsById.isEmpty()) return List.of();

        // Only sessions that have ended are listed.
        List<LiveKitCallSession> sessions =
                callSessionRepository.findByRoomIdInAndEndedAtIsNotNullOrderByEndedAtDesc(roomsById.keySet(), page);
        if (sessions == null || sessions.isEmpty()) return List.of();

        List<ChannelCallLogEntry> out = new ArrayList<>();
        for (LiveKitCallSession session : sessions) {
            if (session == null || session.getRoomId() == null) continue;
            LiveKitRoom room = roomsById.get(session.getRoomId());
            // Sessions whose room is not one of the caller's groups are skipped. This is why more
            // rows are fetched than returned.
            if (room == null) continue;
            out.add(new ChannelCallLogEntry(session, room));
            // Rows arrive newest first, so stopping here keeps the newest safeLimit entries.
            if (out.size() >= safeLimit) break;
        }
        return out;
    }

    /** Bulk-load call sessions by id. */
    public Map<UUID, LiveKitCallSession> findCallSessionsByIds(Collection<UUID> sessionIds) {
        if (sessionIds == null || sessionIds.isEmpty()) return Map.of();
        // Null ids are dropped and duplicates collapse. Ids with no stored session are simply
        // absent from the result.
        Set<UUID> ids = sessionIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (ids.isEmpty()) return Map.of();
        Map<UUID, LiveKitCallSession> out = new HashMap<>();
        for (LiveKitCallSession session : callSessionRepository.findAllById(ids)) {
            if (session != null && session.getId() != null) out.put(session.getId(), session);
        }
        return out;
    }

    public boolean hasMessagesFromSender(UUID roomId, UUID senderId) {
        if (roomId == null || senderId == null) {
            return false;
        }
        return chatMessageRepository.existsByRoomIdAndSenderIdAndDeletedFalse(roomId, senderId);
    }

    public boolean recordingAllowedByConfidentiality(UUID roomId) {
        // Without the confidentiality module, recording is always allowed.
        return confidentialityService == null
                || confidentialityService.allowsRecording(ParentType.ROOM, roomId);
    }

    public boolean workspaceStorageFull(UUID workspaceId) {
        // Without a workspace id or the quota module, storage never counts as full.
        if (workspaceId == null || workspaceQuotaService == null) return false;
        return entityManager.findWorkspaceById(workspaceId)
                .map(ws -> storageFull(ws.getStorageUsedBytes(),
                        workspaceQuotaService.resolveStorageLimitBytes(ws)))
                .orElse(false);
    }

    /** At or over the storage limit counts as full. */
    static boolean storageFull(long usedBytes, long limitBytes) {
        // Example: 10 bytes used against a 10-byte limit counts as full.
        return usedBytes >= limitBytes;
    }

    /**
     * Start LiveKit Egress recording without a calendar event.
     */
    @Transactional
    public com.eldanix.model.LiveKitRecording startRecording(UUID roomId, UUID workspaceId, UUID startedBy) {
        return startRecording(roomId, workspaceId, startedBy, null);
    }

    /**
     * Start LiveKit Egress recording, optionally bound to a calendar event. The caller is stored
     * as {@code startedBy} and used as participant identity; the reason is {@code manual}.
     */
    @Transactional
    public com.eldanix.model.LiveKitRecording startRecording(UUID roomId, UUID workspaceId, UUID startedBy, UUID calendarEventId) {
        // The caller's id as a string doubles as the participant identity for participant-mode
        // egress.
        return startRecording(roomId, workspaceId, startedBy, startedBy != null ? startedBy.toString() : null, "manual", calendarEventId);
    }

    /**
     * Start recording with explicit actor/reason metadata.
     */
    @Transactional
    public com.eldanix.model.LiveKitRecording startRecording(UUID roomId, UUID workspaceId, UUID startedBy, String participantIdentity, String startedReason) {
        return startRecording(roomId, workspaceId, startedBy, participantIdentity, startedReason, null);
    }

    /**
     * Start recording with explicit actor/reason metadata, optionally bound to a calendar event.
     * When a primary recording is already running, that recording is returned instead.
     */
    @Transactional
    public com.eldanix.model.LiveKitRecording startRecording(UUID roomId, UUID workspaceId, UUID startedBy,
                                                            String participantIdentity, String startedReason, UUID calendarEventId) {
        // A null workspaceId looks up the room without workspace scoping.
        Optional<LiveKitRoom> roomOpt = workspaceId == null
                ? roomRepository.findById(roomId)
                : roomRepository.findByIdAndWorkspaceId(roomId, workspaceId);
        if (roomOpt.isEmpty()) {
            throw new IllegalArgumentException("Room not found");
        }
        LiveKitRoom room = roomOpt.get();
        // Every check runs before any egress is started, so a rejected request leaves nothing
        // running and nothing saved.
        validateCalendarRecordingEvent(calendarEventId, roomId);
        if (!recordingAllowedByConfidentiality(roomId)) {
            throw new IllegalStateException("Уровень конфиденциальности разговора не допускает запись");
        }
        if (!recordingAllowedByRoomPolicy(roomId)) {
            throw new IllegalStateException("Организатор выключил запись в этой комнате");
        }
        // An already running primary recording is reused instead of starting a second egress.
        // Binding it to a different calendar event throws.
        Optional<com.eldanix.model.LiveKitRecording> activeRecording = findRunningPrimaryRecording(roomId);
        if (activeRecording.isPresent()) {
            bindCalendarRecordingEvent(activeRecording.get(), calendarEventId);
            loggingService.logInfo("[livekit-egress] reuse active recording roomId=" + roomId
                    + " egressId=" + activeRecording.get().getEgressId()
                    + " status=" + activeRecording.get().getStatus());
            return activeRecording.get();
        }

        try {
            var client = getEgressClient();
            LivekitEgress.EncodedFileOutput fileOutput = buildRecordingFileOutput(room);
            Response<LivekitEgress.EgressInfo> response = startRecordingEgress(
                    client,
                    room,
                    fileOutput,
                    participantIdentity);
            // A non-2xx response or an empty body throws before any row is written.
            if (!response.isSuccessful() || response.body() == null) {
                throw new RuntimeException("LiveKit startEgress failed: " + response.code() + " " + response.message());
            }
            LivekitEgress.EgressInfo info = response.body();
            Date now = new Date();
            // An existing row with the same egress id is reused (oldest first), so a repeated
            // start does not create a new row.
            com.eldanix.model.LiveKitRecording recording = recordingRepository.findFirstByEgressIdOrderByCreatedAtAsc(info.getEgressId())
                    .orElseGet(() -> LiveKitRecording.builder()
                            .id(UUID.randomUUID())
                            .roomId(roomId)
                            .egressId(info.getEgressId())
                            .createdAt(now)
                            .build());
            recording.setRoomId(roomId);
            // Status holds the egress enum name. statusRank accepts names both with and without
            // the EGRESS_ prefix.
            recording.setStatus(info.getStatus().name());
            recording.setStartedBy(startedBy);
            recording.setStartedReason(startedReason);
            bindCalendarRecordingEvent(recording, calendarEventId);
            // The first start time is kept when an existing row is reused.
            if (recording.getStartedAt() == null) {
                recording.setStartedAt(now);
            }
            if (recording.getCreatedAt() == null) {
                recording.setCreatedAt(now);
            }
            // Saving can race with another writer on the same egress id, so duplicates are folded
            // right after the save.
            return saveAndConsolidateRecording(recording);
        } catch (IOException e) {
            throw new RuntimeException("LiveKit egress IO error", e);
        }
    }

    private void validateCalendarRecordingEvent(UUID calendarEventId, UUID roomId) {
        if (calendarEventId == null) return;
        // Without the calendar module, any calendar-bound recording request fails.
        if (calendarEventRepository == null) throw new IllegalStateException("Calendar is unavailable");
        CalendarEvent event = calendarEventRepository.findById(calendarEventId)
                .orElseThrow(() -> new IllegalArgumentException("Calendar event not found"));
        // The event must belong to this room and must be neither deleted nor cancelled.
        if (!roomId.equals(event.getRoomId()) || event.getDeletedAt() != null || event.getCancelledAt() != null) {
            throw new IllegalArgumentException("Calendar event does not belong to the room");
        }
    }

    private void bindCalendarRecordingEvent(com.eldanix.model.LiveKitRecording recording, UUID calendarEventId) {
        if (calendarEventId == null) return;
        // A recording is bound to at most one calendar event and is never rebound.
        if (recording.getCalendarEventId() != null && !calendarEventId.equals(recording.getCalendarEventId())) {
            throw new IllegalStateException("Active recording belongs to another calendar event");
        }
        if (recording.getCalendarEventId() == null) {
            recording.setCalendarEventId(calendarEventId);
            // The row is saved only when the binding is new.
            recordingRepository.save(recording);
        }
    }

    private Response<LivekitEgress.EgressInfo> startRecordingEgress(
            EgressServiceClient client,
            LiveKitRoom room,
            LivekitEgress.EncodedFileOutput fileOutput,
            String participantIdentity) throws IOException {
        String mode = normalizeRecordingEgressMode(recordingEgressMode);
        // Participant mode needs an identity. A null or blank identity falls through to
        // room-composite below.
        if ("participant".equals(mode)) {
            if (participantIdentity == null || participantIdentity.isBlank()) {
                loggingService.logInfo("[livekit-egress] participant mode requested without participant identity; falling back to room-composite roomId="
                        + room.getId() + " livekitRoom=" + room.getLivekitRoomName());
            } else {
                loggingService.logInfo("[livekit-egress] starting participant egress roomId=" + room.getId()
                        + " livekitRoom=" + room.getLivekitRoomName()
                        + " participantIdentity=" + participantIdentity);
                return client.startParticipantEgress(
                        room.getLivekitRoomName(),
                        participantIdentity,
                        new EncodedOutputs(fileOutput, null, null, null),
                        false,
                        null,
                        null
                ).execute();
            }
        }
        String templateUrl = templateUrlFor(recordingTemplateUrl, room.getName());
        loggingService.logInfo("[livekit-egress] starting room-composite egress roomId=" + room.getId()
                + " livekitRoom=" + room.getLivekitRoomName()
                + " audioOnly=" + recordingAudioOnly
                + " template=" + (templateUrl == null ? "grid" : templateUrl));
        // With a template, the request is built directly so the custom base URL and the audio-only
        // flag go out together. The plain grid case uses the client's positional overload below.
        if (templateUrl != null) {
            LivekitEgress.RoomCompositeEgressRequest req = compositeRequest(
                    room.getLivekitRoomName(), fileOutput, templateUrl, recordingAudioOnly);
            return getEgressService().startRoomCompositeEgress(req, egressAuthHeader()).execute();
        }
        return client.startRoomCompositeEgress(
                room.getLivekitRoomName(),
                fileOutput,
                "grid",
                null,
                null,
                recordingAudioOnly,
                false
        ).execute();
    }

    /**
     * Resolve the configured template base URL with the room title appended as {@code ?title=}.
     * Returns {@code null} (→ Egress {@code grid} default) when no template is configured; a
     * trailing slash is resolved to {@code index.html}.
     */
    static String templateUrlFor(String configuredUrl, String roomTitle) {
        if (configuredUrl == null || configuredUrl.isBlank()) return null;
        String base = configuredUrl.trim();
        // Example: "/tpl/" with title "Team A" gives "/tpl/index.html?title=Team+A".
        if (base.endsWith("/")) base = base + "index.html";
        if (roomTitle == null || roomTitle.isBlank()) return base;
        // A base that already has a query string gets the title appended with "&".
        String separator = base.contains("?") ? "&" : "?";
        return base + separator + "title=" + URLEncoder.encode(roomTitle.trim(), StandardCharsets.UTF_8);
    }

    /**
     * RoomCompositeEgress carries both the audio-only flag and the custom web template.
     */
    static LivekitEgress.RoomCompositeEgressRequest compositeRequest(
            String livekitRoomName, LivekitEgress.EncodedFileOutput fileOutput,
            String templateUrl, boolean audioOnly) {
        return LivekitEgress.RoomCompositeEgressRequest.newBuilder()
                .setRoomName(livekitRoomName)
                .setCustomBaseUrl(templateUrl)
                .setAudioOnly(audioOnly)
                .addFileOutputs(fileOutput)
                .build();
    }

    static String normalizeRecordingEgressMode(String mode) {
        if (mode == null || mode.isBlank()) return "room-composite";
        // Example: " PARTICIPANT " becomes "participant". Any other value, including
        // "room_composite", resolves to room-composite.
        String normalized = mode.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        return switch (normalized) {
            case "participant" -> "participant";
            default -> "room-composite";
        };
    }

    private com.eldanix.model.LiveKitRecording saveAndConsolidateRecording(com.eldanix.model.LiveKitRecording recording) {
        com.eldanix.model.LiveKitRecording saved = recordingRepository.save(recording);
        String egressId = saved.getEgressId();
        // Rows without an egress id cannot be matched, so they are never consolidated.
        if (!hasText(egressId)) {
            return saved;
        }
        List<com.eldanix.model.LiveKitRecording> duplicates = recordingRepository.findAllByEgressIdOrderByCreatedAtAsc(egressId);
        if (duplicates.size() <= 1) {
            return saved;
        }
        // The row just saved is kept when it is among the duplicates; otherwise the oldest row is
        // kept.
        com.eldanix.model.LiveKitRecording keeper = duplicates.stream()
                .filter(r -> saved.getId() != null && saved.getId().equals(r.getId()))
                .findFirst()
                .orElse(duplicates.get(0));
        for (com.eldanix.model.LiveKitRecording duplicate : duplicates) {
            if (keeper.getId().equals(duplicate.getId())) {
                continue;
            }
            // Gaps in the keeper are filled from each duplicate before that duplicate is deleted.
            mergeRecording(keeper, duplicate);
            recordingRepository.delete(duplicate);
        }
        loggingService.logInfo("[livekit-egress] consolidated duplicate recording rows egressId=" + egressId
                + " count=" + duplicates.size()
                + " keeper=" + keeper.getId());
        // The keeper is saved again so the merged fields are persisted.
        return recordingRepository.save(keeper);
    }

    /**
     * Folds rows sharing an egress id in memory and leaves storage untouched. Null or
     * single-element input is returned as is.
     */
    private List<com.eldanix.model.LiveKitRecording> dedupeRecordings(List<com.eldanix.model.LiveKitRecording> recordings) {
        if (recordings == null || recordings.size() < 2) {
            return recordings;
        }
        Map<String, com.eldanix.model.LiveKitRecording> byEgressId = new LinkedHashMap<>();
        List<com.eldanix.model.LiveKitRecording> withoutEgressId = new ArrayList<>();
        for (com.eldanix.model.LiveKitRecording recording : recordings) {
            if (!hasText(recording.getEgressId())) {
                withoutEgressId.add(recording);
                continue;
            }
            // The first row seen for an egress id stays; later ones are merged into it.
            byEgressId.merge(recording.getEgressId(), recording, (left, right) -> {
                mergeRecording(left, right);
                return left;
            });
        }
        List<com.eldanix.model.LiveKitRecording> out = new ArrayList<>(byEgressId.values());
        out.addAll(withoutEgressId);
        // Newest first. Because reversed() also flips nullsLast, rows with no createdAt end up at
        // the front.
        out.sort(Comparator.comparing(com.eldanix.model.LiveKitRecording::getCreatedAt,
                Comparator.nullsLast(Comparator.naturalOrder())).reversed());
        return out;
    }

    /**
     * Only missing fields of the target are filled. A size or duration of zero or less counts as
     * missing. Status moves only to a higher rank.
     */
    private static void mergeRecording(com.eldanix.model.LiveKitRecording target, com.eldanix.model.LiveKitRecording source) {
        if (target.getRoomId() == null) target.setRoomId(source.getRoomId());
        if (target.getStartedBy() == null) target.setStartedBy(source.getStartedBy());
        if (target.getStartedAt() == null) target.setStartedAt(source.getStartedAt());
        if (target.getCreatedAt() == null) target.setCreatedAt(source.getCreatedAt());
        if (target.getEndedAt() == null) target.setEndedAt(source.getEndedAt());
        if (!hasText(target.getFileUrl())) target.setFileUrl(source.getFileUrl());
        if (target.getFileSizeBytes() == null || target.getFileSizeBytes() <= 0) {
            target.setFileSizeBytes(source.getFileSizeBytes());
        }
        if (target.getDurationSec() == null || target.getDurationSec() <= 0) {
            target.setDurationSec(source.getDurationSec());
        }
        if (statusRank(source.getStatus()) > statusRank(target.getStatus())) {
            target.setStatus(source.getStatus());
        }
    }

    /**
     * Terminal states rank highest, so a merge never moves a status backwards. COMPLETE outranks
     * FAILED. Unknown names rank 1 and null ranks 0.
     */
    private static int statusRank(String status) {
        if (status == null) return 0;
        return switch (status) {
            case "COMPLETE" -> 7;
            case "FAILED", "ABORTED", "EGRESS_FAILED", "EGRESS_ABORTED" -> 6;
            case "ENDING", "EGRESS_ENDING" -> 5;
            case "ACTIVE", "EGRESS_ACTIVE" -> 4;
            case "STARTING", "EGRESS_STARTING" -> 3;
            default -> 1;
        };
    }

}
