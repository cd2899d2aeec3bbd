/*
 * Builds a user's recording library. It collects the ids of every recording the user may see:
 * their rooms and private conversations, calls they attended or started, and files shared with
 * them by name or opened to their workspace. It then narrows those ids with the request's filters,
 * sorts them, and pages them with an id cursor. Each page becomes DTOs carrying participants,
 * analysis status and manage rights, with related rows loaded once per entity type. During id
 * collection, a per-request map of recordings is filled as a side effect, so later steps can reuse
 * those rows. Rename and delete pass through the same manage check that decides whether an item
 * exposes its source attachment id.
 */
package com.eldanix.service;

import com.eldanix.dto.recording.RecordingLibraryItemDto;
import com.eldanix.dto.recording.RecordingLibraryPageDto;
import com.eldanix.dto.recording.RecordingLibraryPersonDto;
import com.eldanix.model.Attachment;
import com.eldanix.model.AttachmentPermission;
import com.eldanix.model.LiveKitParticipantEvent;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.heavyanalysis.MeetingHeavyAnalysisState;
import com.eldanix.repository.AttachmentPermissionRepository;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.GroupMemberRepository;
import com.eldanix.repository.LiveKitParticipantEventRepository;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.heavyanalysis.MeetingHeavyAnalysisStateRepository;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The library of in-call recordings a user may see: recordings of their rooms and private
 * conversations, calls they attended or started, and recordings whose source file was shared with
 * them by name or opened to their workspace.
 *
 * <p>Participant/date/duration filters intersect the selected scope instead of replacing it, so they
 * can never widen what the caller sees.
 */
@Service
@RequiredArgsConstructor
public class RecordingsLibraryService {

    /**
     * Page size used when the request's limit is zero or negative.
     */
    private static final int DEFAULT_LIMIT = 30;
    /**
     * Upper bound on a page; larger requested limits are cut down to this.
     */
    private static final int MAX_LIMIT = 100;
    /**
     * How far before a recording's start presence events are read, so someone who joined earlier and
     * is still connected counts as present, without scanning the complete presence history.
     */
    private static final long PRESENCE_LOOKBACK_MS = Duration.ofHours(24).toMillis();
    /**
     * Number of attachment ids per permission query in workspaceOpenRecordingIds; 1200 ids become
     * windows of 500, 500 and 200.
     */
    private static final int PERMISSION_LOOKUP_CHUNK = 500;

    private final LiveKitRecordingRepository recordingRepository;
    private final LiveKitParticipantRecordingRepository participantRecordingRepository;
    private final LiveKitParticipantEventRepository participantEventRepository;
    private final UserWorkspaceMembershipRepository membershipRepository;
    /**
     * Used only through hasPermissionNoPublicNoPin, which decides whether a workspace membership
     * is strong enough to see files opened to that workspace.
     */
    private final AccessManager accessManager;
    private final LiveKitRoomRepository roomRepository;
    /**
     * Room memberships that make every recording of that room count as the user's own.
     */
    private final GroupMemberRepository groupMemberRepository;
    private final AttachmentRepository attachmentRepository;
    private final AttachmentPermissionRepository attachmentPermissionRepository;
    private final UserRepository userRepository;
    /**
     * Analysis state is looked up by video id; a video with no state row is reported as
     * NOT_STARTED.
     */
    private final MeetingHeavyAnalysisStateRepository heavyAnalysisStateRepository;
    /**
     * Video assets give ownership (an owner may manage the recording) and carry a file name that
     * rename keeps in step with the attachment.
     */
    private final VideoAssetRepository videoAssetRepository;
    /**
     * Resolved lazily; when {@link LiveKitService} is not available, room moderation grants nothing.
     */
    private final ObjectProvider<LiveKitService> liveKitServiceProvider;

    /** Which recordings a listing covers; unknown values fall back to MINE. */
    public enum Scope { MINE, PARTICIPATED, SHARED, ALL;
        /**
         * Trims and upper-cases before matching, so " shared " resolves to SHARED; null, blank or
         * unknown text resolves to MINE rather than failing.
         */
        public static Scope parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return MINE;
            }
            try {
                return valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                return MINE;
            }
        }
    }

    /**
     * Order of a listing by start time, falling back to creation time; ties are broken by id.
     */
    public enum Sort {
        NEWEST,
        OLDEST;
        /**
         * Same lenient parsing as Scope.parse, with NEWEST as the fallback for null, blank or
         * unknown input.
         */
        public static Sort parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return NEWEST;
            }
            try {
                return valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                return NEWEST;
            }
        }
    }

    /**
     * Request parameters as received. A null scope means MINE. Null or empty collections mean no
     * filter. A limit of zero or less means the default. The cursor is the opaque value returned
     * as the next cursor of the previous page.
     */
    public record Query(
            Scope scope,
            Sort sort,
            String text,
            Date from,
            Date to,
            Collection<UUID> roomIds,
            Collection<UUID> participantIds,
            Long minDurationSec,
            Long maxDurationSec,
            int limit,
            String cursor) {
    }

    /**
     * One filtered, sorted page of the recordings in the requested scope.
     */
    @Transactional(readOnly = true)
    public RecordingLibraryPageDto list(final UUID userId, final Query query) {
        // A null user sees nothing, so the page is empty with no next cursor.
        if (userId == null) {
            return new RecordingLibraryPageDto(List.of(), null, false);
        }
        // The record can carry a null scope, so it is defaulted here as well as in Scope.parse.
        var scope = query.scope() == null ? Scope.MINE : query.scope();
        // Shared by the id collectors below, which store every recording row they load so the page
        // can be built without fetching those rows again.
        var recordingCache = new LinkedHashMap<UUID, LiveKitRecording>();
        // Attended ids are computed first because mineRecordingIds folds them into the caller's
        // own set.
        var attended = attendedRecordingIds(userId, recordingCache);
        var mine = mineRecordingIds(userId, recordingCache, attended);
        var scopeIds = switch (scope) {
            case MINE -> mine;
            case PARTICIPATED -> attended;
            // sharedRecordingIds leaves out ids already in mine, so SHARED never repeats an own
            // recording.
            case SHARED -> sharedRecordingIds(userId, mine);
            case ALL -> union(mine, sharedRecordingIds(userId, mine));
        };
        /*
         * Each selected person narrows the scope to recordings that person attended, so the filter can
         * never add a recording outside the caller's scope.
         */
        var visibleIds = new LinkedHashSet<>(scopeIds);
        // Each participant lookup also adds that person's rooms' recordings to the cache; those
        // rows stay out of the result only because of the visibility filter below.
        if (query.participantIds() != null && !query.participantIds().isEmpty()) {
            for (var participantId : query.participantIds()) {
                visibleIds.retainAll(attendedRecordingIds(participantId, recordingCache));
            }
        }
        // Returns early to skip loading rows, rooms and attachments when no id survives the scope
        // and participant filters.
        if (visibleIds.isEmpty()) {
            return new RecordingLibraryPageDto(List.of(), null, false);
        }
        // Starts from every cached row, which can include recordings outside the visible set. Only
        // ids never cached are fetched one by one.
        var loaded = new ArrayList<LiveKitRecording>(recordingCache.values());
        for (var recordingId : visibleIds) {
            if (!recordingCache.containsKey(recordingId)) {
                recordingRepository.findById(recordingId).ifPresent(loaded::add);
            }
        }
        // The visibility filter runs first and removes cached rows outside the scope. Soft-deleted
        // recordings and those without a video drop out next, whichever collector found them. The
        // room, date and duration filters come last.
        var recordings = loaded.stream()
                .filter(recording -> visibleIds.contains(recording.getId()))
                .filter(recording -> recording != null && !recording.isDeleted() && recording.getVideoId() != null)
                .filter(recording -> matchesRooms(recording, query.roomIds()))
                .filter(recording -> withinRange(recording, query.from(), query.to()))
                .filter(recording -> withinDuration(recording, query.minDurationSec(), query.maxDurationSec()))
                .sorted(query.sort() == Sort.OLDEST ? byOldest() : byNewest())
                .toList();
        // Rooms and attachments are loaded for the whole filtered list, not just the page, because
        // text matching needs them before paging.
        var rooms = roomsById(recordings);
        var attachments = attachmentsById(recordings);
        /*
         * Text matches the shown title, and the room name only for the caller's own recordings.
         */
        var textMatched = recordings.stream()
                .filter(recording -> matchesText(recording, rooms, attachments, query.text(), mine.contains(recording.getId())))
                .toList();
        // Paging example: with a limit of 30 and 45 items after the cursor, hasMore is true, the
        // page is the first 30, and the next cursor names the 30th item.
        var safeLimit = normalizeLimit(query.limit());
        var afterCursor = afterCursor(textMatched, query.cursor());
        var hasMore = afterCursor.size() > safeLimit;
        var page = hasMore ? afterCursor.subList(0, safeLimit) : afterCursor;
        // Only the page is turned into DTOs, so the participant, presence, analysis and user
        // queries are bounded by the page size.
        var items = toItems(page, rooms, attachments, scope, mine, userId);
        // The cursor is the last item's id; afterCursor resumes right after it on the next call.
        var next = hasMore ? encodeCursor(page.get(page.size() - 1)) : null;
        return new RecordingLibraryPageDto(items, next, hasMore);
    }

    /**
     * Every recording the caller may see (their own and shared ones), without filters or paging.
     */
    @Transactional(readOnly = true)
    public List<LiveKitRecording> visibleRecordings(final UUID userId) {
        // Same visibility as Scope.ALL in list, but without participant, room, date, duration or
        // text filters.
        if (userId == null) {
            return List.of();
        }
        var recordingCache = new LinkedHashMap<UUID, LiveKitRecording>();
        var attended = attendedRecordingIds(userId, recordingCache);
        var mine = mineRecordingIds(userId, recordingCache, attended);
        // mine already includes attended and started recordings, so this union covers every scope.
        var visibleIds = union(mine, sharedRecordingIds(userId, mine));
        var recordings = new ArrayList<LiveKitRecording>();
        // Results follow the insertion order of the id sets, not a time sort.
        for (var recordingId : visibleIds) {
            var cached = recordingCache.get(recordingId);
            if (cached != null) {
                recordings.add(cached);
                continue;
            }
            // Ids the collectors never cached, which are the shared ones, are fetched
            // individually.
            recordingRepository.findById(recordingId).ifPresent(recordings::add);
        }
        // Deleted recordings and recordings without a video are dropped here, as in list.
        return recordings.stream()
                .filter(recording -> !recording.isDeleted() && recording.getVideoId() != null)
                .toList();
    }

    /**
     * One recording by id, if it is the caller's own or shared with them; otherwise null.
     */
    @Transactional(readOnly = true)
    public RecordingLibraryItemDto one(final UUID recordingId, final UUID userId) {
        // Null ids, and missing, deleted or video-less recordings, all give null, so the caller
        // cannot tell which case applied.
        if (recordingId == null || userId == null) {
            return null;
        }
        var recording = recordingRepository.findById(recordingId).orElse(null);
        if (recording == null || recording.isDeleted() || recording.getVideoId() == null) {
            return null;
        }
        // Recomputes the caller's whole own set with a throwaway cache; that set also decides
        // below whether room details are shown.
        var mine = mineRecordingIds(userId);
        // The shared check runs only for recordings that are not the caller's own, and it checks
        // this single recording instead of sweeping all shared files.
        if (!mine.contains(recordingId) && !sharedWith(userId, recording)) {
            return null;
        }
        // Uses the same item builder as list, so manage rights and the room-detail rule match the
        // listing.
        var items = toItems(List.of(recording), roomsById(List.of(recording)), attachmentsById(List.of(recording)), Scope.ALL, mine, userId);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Renames the recording's source attachment and video asset.
     */
    @Transactional
    public boolean rename(final UUID recordingId, final UUID userId, final String title) {
        // Returns false before any write when the caller may not manage the recording or the title
        // is null or blank.
        var recording = manageable(recordingId, userId);
        if (recording == null || title == null || title.isBlank()) {
            return false;
        }
        // The stored title is trimmed, so " Demo " is saved as "Demo".
        var newTitle = title.trim();
        var renamed = false;
        if (recording.getSourceAttachmentId() != null) {
            attachmentRepository.findById(recording.getSourceAttachmentId()).ifPresent(attachment -> {
                attachment.setOriginalFileName(newTitle);
                attachmentRepository.save(attachment);
            });
            // The result reports whether the attachment row exists, which is re-read after the
            // save.
            renamed = attachmentRepository.findById(recording.getSourceAttachmentId()).isPresent();
        }
        if (recording.getVideoId() != null) {
            // The video asset gets the same name, so the title stays consistent wherever it is
            // read from.
            videoAssetRepository.findById(recording.getVideoId()).ifPresent(video -> {
                video.setOriginalFileName(newTitle);
                videoAssetRepository.save(video);
            });
            // True when either the attachment or the video asset was found, so a recording with
            // only one of them still reports success.
            renamed = renamed || videoAssetRepository.findById(recording.getVideoId()).isPresent();
        }
        return renamed;
    }

    /**
     * Soft-deletes the recording; deleting an already deleted one succeeds.
     */
    @Transactional
    public boolean remove(final UUID recordingId, final UUID userId) {
        // Permission is checked before the deleted flag, so an already deleted recording reports
        // success only to someone who may manage it.
        var recording = manageable(recordingId, userId);
        if (recording == null) {
            return false;
        }
        if (recording.isDeleted()) {
            return true;
        }
        // Soft delete: the row stays, and the listing methods skip it through the isDeleted
        // filters.
        recording.setDeleted(true);
        recording.setDeletedAt(new Date());
        recording.setDeletedBy(userId);
        recordingRepository.save(recording);
        return true;
    }

    /**
     * The recording, if the caller may manage it; otherwise null.
     */
    private LiveKitRecording manageable(final UUID recordingId, final UUID userId) {
        // Null ids and missing rows both give null, which rename and remove turn into false.
        if (recordingId == null || userId == null) {
            return null;
        }
        var recording = recordingRepository.findById(recordingId).orElse(null);
        if (recording == null) {
            return null;
        }
        return canManage(recording, userId) ? recording : null;
    }

    /** The organizer, the owner of the video, or a moderator of the recording's room. */
    public boolean canManage(final LiveKitRecording recording, final UUID userId) {
        // The checks go from cheapest to dearest: organizer needs no query, video owner needs one
        // lookup, and room moderation needs the room and LiveKitService.
        if (recording == null || userId == null) {
            return false;
        }
        if (recording.isOrganizer(userId)) {
            return true;
        }
        // An asset without an owner yields null, which never equals the caller's id.
        if (recording.getVideoId() != null) {
            var videoOwner = videoAssetRepository.findById(recording.getVideoId())
                    .map(VideoAsset::getOwnerId)
                    .orElse(null);
            if (userId.equals(videoOwner)) {
                return true;
            }
        }
        if (recording.getRoomId() == null) {
            return false;
        }
        // When LiveKitService is not available, or the room row is missing, moderation grants
        // nothing.
        var liveKitService = liveKitServiceProvider.getIfAvailable();
        var room = roomRepository.findById(recording.getRoomId()).orElse(null);
        return liveKitService != null && room != null && liveKitService.canModerateRoom(userId, room);
    }

    /** The caller's own recording ids, using a throwaway cache. */
    private Set<UUID> mineRecordingIds(final UUID userId) {
        // The throwaway cache is only needed because the three-argument form fills one; its
        // contents are discarded.
        var recordingCache = new LinkedHashMap<UUID, LiveKitRecording>();
        return mineRecordingIds(userId, recordingCache, attendedRecordingIds(userId, recordingCache));
    }

    /**
     * Recordings of the caller's group rooms and private conversations, the ones they attended, and
     * the ones they started.
     */
    private Set<UUID> mineRecordingIds(
            final UUID userId,
            final Map<UUID, LiveKitRecording> recordingCache,
            final Set<UUID> attendedRecordingIds) {
        // Rooms that make a recording the caller's own: every group room they belong to, plus
        // non-deleted private conversations in which they are one of the pair.
        var roomIds = new LinkedHashSet<UUID>();
        for (var membership : groupMemberRepository.findByUserId(userId)) {
            if (membership.getRoomId() != null) {
                roomIds.add(membership.getRoomId());
            }
        }
        for (var type : List.of(LiveKitRoomType.DM, LiveKitRoomType.SELF, LiveKitRoomType.NETWORK_DM)) {
            for (var room : roomRepository.findByTypeAndUserInPairAndDeletedFalse(type, userId)) {
                roomIds.add(room.getId());
            }
        }
        var ids = new LinkedHashSet<UUID>();
        // The room query is skipped when there are no rooms, which avoids an empty IN list.
        if (!roomIds.isEmpty()) {
            for (var recording : recordingRepository.findByRoomIdInOrderByCreatedAtDesc(roomIds)) {
                ids.add(recording.getId());
                recordingCache.put(recording.getId(), recording);
            }
        }
        // Attended recordings count as the caller's own, so they get room details and appear under
        // MINE.
        ids.addAll(attendedRecordingIds);
        // Recordings the caller started count as their own even when the room is not theirs.
        for (var recording : recordingRepository.findByStartedByOrderByCreatedAtDesc(userId)) {
            ids.add(recording.getId());
            recordingCache.put(recording.getId(), recording);
        }
        return ids;
    }

    /**
     * Recordings the user has a participant track in, plus recordings of rooms the user has presence
     * events in, when those events show them present during the recording.
     */
    private Set<UUID> attendedRecordingIds(
            final UUID userId,
            final Map<UUID, LiveKitRecording> recordingCache) {
        // Recordings with a media track of this user count as attended without any presence check.
        var ids = new LinkedHashSet<>(participantRecordingRepository.findRecordingIdsByParticipant(userId));
        // Rooms where the user has any presence event; only recordings of those rooms can be
        // attended through presence.
        var roomIds = participantEventRepository.findRoomIdsByUserId(userId);
        if (roomIds.isEmpty()) {
            return ids;
        }
        // Recordings of those rooms, without soft-deleted ones; presence is checked against each
        // one's own time span.
        var recordings = recordingRepository.findByRoomIdInOrderByCreatedAtDesc(roomIds).stream()
                .filter(recording -> !recording.isDeleted())
                .toList();
        if (recordings.isEmpty()) {
            return ids;
        }
        // A single event query covers all these recordings, looking back from the earliest start.
        var presenceByRoom = presenceEvents(recordings);
        for (var recording : recordings) {
            // Every candidate is cached, attended or not, so later loading can reuse the row.
            recordingCache.putIfAbsent(recording.getId(), recording);
            // Recordings already found through a track are not checked again.
            if (ids.contains(recording.getId())
                    || !attended(userId, byKey(presenceByRoom, recording.getRoomId()), recording)) {
                continue;
            }
            ids.add(recording.getId());
        }
        return ids;
    }

    /**
     * Present at any time during the recording, not merely at one instant.
     */
    private static boolean attended(
            final UUID userId,
            final List<LiveKitParticipantEvent> roomEvents,
            final LiveKitRecording recording) {
        // Matches by account id only, so a presence entry that carries just a LiveKit identity
        // never counts as the user's attendance.
        return presentDuring(roomEvents, recording).stream()
                .anyMatch(event -> userId.equals(event.getUserId()));
    }

    /**
     * Recordings whose source file grants the caller a view right by name, plus those open to the
     * caller's workspaces. The caller's own recordings are left out.
     */
    private Set<UUID> sharedRecordingIds(final UUID userId, final Set<UUID> mine) {
        // Only non-deleted entries naming the caller are read; group entries are not consulted
        // here.
        var callerPermissions = attachmentPermissionRepository.findByUserIdAndDeletedFalse(userId);
        // An attachment qualifies when one of the caller's entries grants view and none of their
        // entries withholds it. An entry with a null or unrecognised right withholds view even
        // when another entry grants VIEW.
        var attachmentIds = callerPermissions.stream()
                .filter(permission -> grantsView(permission.getAccessRight()))
                .map(AttachmentPermission::getAttachmentId)
                .filter(Objects::nonNull)
                // Same rule as in sharedWith: a revoking entry for the caller beats a personal grant.
                .filter(attachmentId -> callerPermissions.stream()
                        .noneMatch(permission -> attachmentId.equals(permission.getAttachmentId())
                                && !grantsView(permission.getAccessRight())))
                .distinct()
                .toList();
        var ids = new LinkedHashSet<UUID>();
        if (!attachmentIds.isEmpty()) {
            // Personal grants are not checked against private conversations here, which matches
            // sharedWith, where a personal grant counts in any room.
            for (var recording : recordingRepository.findBySourceAttachmentIdIn(attachmentIds)) {
                /* Own recordings are already listed under MINE. */
                if (!mine.contains(recording.getId())) {
                    ids.add(recording.getId());
                }
            }
        }
        // Workspace-opened recordings follow their own rules, including the exclusion of private
        // conversations.
        ids.addAll(workspaceOpenRecordingIds(userId, mine));
        return ids;
    }

    /** Single-recording form of the same rule, for the per-id resolver: one recording, not a sweep. */
    private boolean sharedWith(final UUID userId, final LiveKitRecording recording) {
        // A recording without a source file cannot be shared, because every grant hangs off the
        // attachment.
        var attachmentId = recording.getSourceAttachmentId();
        if (attachmentId == null) {
            return false;
        }
        // All non-deleted entries for the file are read, not just the caller's, because the
        // open-to-workspace test needs entries that name nobody.
        var permissions = attachmentPermissionRepository.findByAttachmentIdIn(List.of(attachmentId))
                .stream()
                .filter(permission -> permission != null && !permission.isDeleted())
                .toList();
        // A withholding entry for the caller is checked first, so it overrides both a personal
        // grant and an open grant.
        if (revokedFor(userId, permissions)) {
            return false;
        }
        /*
         * A personal grant counts even for a private conversation; only open grants are refused there.
         */
        if (permissions.stream().anyMatch(permission -> userId.equals(permission.getUserId())
                && grantsView(permission.getAccessRight()))) {
            return true;
        }
        // Without a personal grant, only an entry that names neither user nor group can share;
        // group-only grants never do.
        if (!openToWorkspace(permissions)) {
            return false;
        }
        if (recording.getRoomId() != null) {
            var room = roomRepository.findById(recording.getRoomId()).orElse(null);
            // A missing room row is not treated as private, so the workspace check still applies.
            if (room != null && isPrivateConversation(room.getType())) {
                return false;
            }
        }
        var workspaceId = recording.getWorkspaceId();
        // The open grant only works for members whose workspace permission passes; a recording
        // without a workspace stays unshared.
        return workspaceId != null && accessManager.hasPermissionNoPublicNoPin(userId, workspaceId);
    }

    /**
     * Recordings in the caller's workspaces whose source file has an open view grant and no revoking
     * entry for the caller, excluding private conversations and the caller's own recordings.
     */
    private Set<UUID> workspaceOpenRecordingIds(final UUID userId, final Set<UUID> mine) {
        // Workspaces come from non-deleted memberships that also pass the access manager's
        // permission check.
        var workspaceIds = membershipRepository.findByUserIdAndDeletedFalse(userId).stream()
                .map(UserWorkspaceMembership::getWorkspaceId)
                .filter(Objects::nonNull)
                .distinct()
                .filter(workspaceId -> accessManager.hasPermissionNoPublicNoPin(userId, workspaceId))
                .toList();
        if (workspaceIds.isEmpty()) {
            return Set.of();
        }
        // Only non-deleted recordings with a source file and a video are candidates, minus the
        // caller's own.
        var candidates = recordingRepository.findByWorkspaceIdInAndDeletedFalse(workspaceIds).stream()
                .filter(recording -> recording.getSourceAttachmentId() != null)
                .filter(recording -> recording.getVideoId() != null)
                .filter(recording -> !mine.contains(recording.getId()))
                .toList();
        if (candidates.isEmpty()) {
            return Set.of();
        }
        /*
         * Private conversations are never opened by a workspace-wide grant.
         */
        var privateRoomIds = privateConversationRoomIds(candidates);
        // A room id with no row found is absent from privateRoomIds, so its recording stays a
        // candidate.
        candidates = candidates.stream()
                .filter(recording -> recording.getRoomId() == null || !privateRoomIds.contains(recording.getRoomId()))
                .toList();
        if (candidates.isEmpty()) {
            return Set.of();
        }
        var attachmentIds = candidates.stream()
                .map(LiveKitRecording::getSourceAttachmentId)
                .distinct()
                .toList();
        /*
         * Permissions are fetched in chunks so each IN clause stays bounded.
         */
        var permissionsByAttachment = new LinkedHashMap<UUID, List<AttachmentPermission>>();
        // Windows of PERMISSION_LOOKUP_CHUNK ids; Math.min keeps the last window inside the list.
        for (int offset = 0; offset < attachmentIds.size(); offset += PERMISSION_LOOKUP_CHUNK) {
            var window = attachmentIds.subList(offset,
                    Math.min(offset + PERMISSION_LOOKUP_CHUNK, attachmentIds.size()));
            for (var permission : attachmentPermissionRepository.findByAttachmentIdIn(window)) {
                // Deleted entries are dropped, so they can neither open nor withhold a file.
                if (permission == null || permission.isDeleted()) {
                    continue;
                }
                permissionsByAttachment.computeIfAbsent(permission.getAttachmentId(), key -> new ArrayList<>())
                        .add(permission);
            }
        }
        var ids = new LinkedHashSet<UUID>();
        for (var recording : candidates) {
            // A file with no live entries is neither open nor withheld, so openToWorkspace fails
            // and the recording is skipped.
            var permissions = permissionsByAttachment.getOrDefault(recording.getSourceAttachmentId(), List.of());
            // Same ordering as sharedWith: an entry withholding view from the caller beats the
            // open grant.
            if (revokedFor(userId, permissions) || !openToWorkspace(permissions)) {
                continue;
            }
            ids.add(recording.getId());
        }
        return ids;
    }

    /**
     * Loads all candidate rooms in one query and keeps the ids of DM, SELF and NETWORK_DM rooms.
     */
    private Set<UUID> privateConversationRoomIds(final List<LiveKitRecording> candidates) {
        var roomIds = candidates.stream()
                .map(LiveKitRecording::getRoomId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (roomIds.isEmpty()) {
            return Set.of();
        }
        var ids = new LinkedHashSet<UUID>();
        for (var room : roomRepository.findAllById(roomIds)) {
            if (isPrivateConversation(room.getType())) {
                ids.add(room.getId());
            }
        }
        return ids;
    }

    /**
     * A conversation between specific people (DM, self-chat, network DM), which a workspace-wide share
     * must never open.
     */
    static boolean isPrivateConversation(final LiveKitRoomType type) {
        // A null type is not private.
        return type == LiveKitRoomType.DM
                || type == LiveKitRoomType.SELF
                || type == LiveKitRoomType.NETWORK_DM;
    }

    /**
     * A view grant that names neither a user nor a group.
     */
    static boolean openToWorkspace(final List<AttachmentPermission> permissions) {
        // An empty list gives false. An entry naming a group does not count, even with a view
        // right.
        return permissions.stream().anyMatch(permission -> permission.getUserId() == null
                && permission.getGroupId() == null
                && grantsView(permission.getAccessRight()));
    }

    /**
     * An entry for the caller that grants no view right; it overrides every grant on the file.
     */
    static boolean revokedFor(final UUID userId, final List<AttachmentPermission> permissions) {
        // The userId must be non-null, since it is dereferenced; all callers check this first. A
        // null or unrecognised right on the caller's entry also counts as withholding.
        return permissions.stream().anyMatch(permission -> userId.equals(permission.getUserId())
                && !grantsView(permission.getAccessRight()));
    }

    /**
     * Exact match on the access rights that allow viewing.
     */
    private static boolean grantsView(final Object accessRight) {
        // String.valueOf lets this accept an enum or a string. The match is case-sensitive, so
        // "view" grants nothing.
        if (accessRight == null) {
            return false;
        }
        var right = String.valueOf(accessRight);
        return "VIEW".equals(right) || "EDIT".equals(right) || "DELETE".equals(right) || "PUBLISH".equals(right);
    }

    /**
     * Keeps the first set's order, then appends new ids from the second; duplicates collapse.
     */
    private static Set<UUID> union(final Set<UUID> first, final Set<UUID> second) {
        var all = new LinkedHashSet<>(first);
        all.addAll(second);
        return all;
    }

    /**
     * Builds one DTO per recording, in page order, from maps loaded once for the whole page.
     */
    private List<RecordingLibraryItemDto> toItems(
            final List<LiveKitRecording> page,
            final Map<UUID, LiveKitRoom> rooms,
            final Map<UUID, Attachment> attachments,
            final Scope scope,
            final Set<UUID> mine,
            final UUID viewerId) {
        /* Related rows are loaded per entity type, not one query per row. */
        var recordingIds = page.stream().map(LiveKitRecording::getId).toList();
        // Tracks, presence events, analysis states, users and manage rights are each fetched in
        // bulk before the loop, so query count does not grow with page size.
        var tracksByRecording = participantTracks(recordingIds);
        var eventsByRoom = presenceEvents(page);
        var analysisByVideo = analysisByVideo(page);
        var usersById = usersFor(page, tracksByRecording, eventsByRoom);
        var manageable = manageableIds(page, rooms, viewerId);
        var items = new ArrayList<RecordingLibraryItemDto>(page.size());
        for (var recording : page) {
            // A null room or attachment id gives null through byKey, and title then falls back
            // further.
            var room = byKey(rooms, recording.getRoomId());
            var attachment = byKey(attachments, recording.getSourceAttachmentId());
            /*
             * Room details are only exposed for the caller's own recordings.
             */
            var isMine = mine.contains(recording.getId());
            // The room's events cover the span of the whole page; presentDuring narrows them to
            // this recording.
            var participantEvents = byKey(eventsByRoom, recording.getRoomId());
            var participants = participants(
                    byKey(tracksByRecording, recording.getId()),
                    participantEvents,
                    recording,
                    usersById);
            var state = byKey(analysisByVideo, recording.getVideoId());
            items.add(new RecordingLibraryItemDto(
                    recording.getId(),
                    recording.getVideoId(),
                    title(recording, attachment, isMine ? room : null),
                    isMine ? recording.getRoomId() : null,
                    isMine && room != null && room.getType() != null ? room.getType().name() : null,
                    isMine && room != null ? room.getName() : null,
                    recording.getStartedAt(),
                    recording.getEndedAt(),
                    recording.getDurationSec(),
                    recording.getFileSizeBytes(),
                    person(byKey(usersById, recording.getStartedBy()), recording.getStartedBy(), null),
                    participants,
                    recording.getSummaryPageState(),
                    recording.getSummaryPageId(),
                    state == null ? "NOT_STARTED" : state.getStatus(),
                    /*
                     * The source attachment id is only given to callers who may manage the recording.
                     */
                    manageable.contains(recording.getId()) ? recording.getSourceAttachmentId() : null));
        }
        return items;
    }

    /**
     * The recordings the caller may rename or delete: those they organized, those whose video they
     * own, and those of rooms they moderate.
     */
    private Set<UUID> manageableIds(
            final List<LiveKitRecording> page,
            final Map<UUID, LiveKitRoom> rooms,
            final UUID viewerId) {
        // Without a viewer no recording is manageable, so every source attachment id is withheld.
        var ids = new LinkedHashSet<UUID>();
        if (viewerId == null) {
            return ids;
        }
        var videoIds = page.stream()
                .map(LiveKitRecording::getVideoId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        // Video owners for the whole page come from one query; assets without an owner are left
        // out.
        var owners = new LinkedHashMap<UUID, UUID>();
        if (!videoIds.isEmpty()) {
            for (var asset : videoAssetRepository.findAllById(videoIds)) {
                if (asset.getOwnerId() != null) {
                    owners.put(asset.getId(), asset.getOwnerId());
                }
            }
        }
        var liveKitService = liveKitServiceProvider.getIfAvailable();
        // Memoises the moderation check per room, so canModerateRoom runs at most once per room
        // per page.
        var moderated = new LinkedHashMap<UUID, Boolean>();
        for (var recording : page) {
            // Organizer or video owner short-circuits, and the moderation check is skipped.
            if (recording.isOrganizer(viewerId) || viewerId.equals(byKey(owners, recording.getVideoId()))) {
                ids.add(recording.getId());
                continue;
            }
            var roomId = recording.getRoomId();
            // A room missing from the preloaded map, or an unavailable LiveKitService, grants
            // nothing.
            if (roomId != null && liveKitService != null && moderated.computeIfAbsent(roomId, key -> {
                var room = byKey(rooms, key);
                return room != null && liveKitService.canModerateRoom(viewerId, room);
            })) {
                ids.add(recording.getId());
            }
        }
        return ids;
    }

    /**
     * Groups all participant tracks of the page by recording id in one query; an empty id list
     * skips the query.
     */
    private Map<UUID, List<LiveKitParticipantRecording>> participantTracks(final List<UUID> recordingIds) {
        if (recordingIds.isEmpty()) {
            return new LinkedHashMap<>();
        }
        var result = new LinkedHashMap<UUID, List<LiveKitParticipantRecording>>();
        for (var track : participantRecordingRepository.findByRecordingIdIn(recordingIds)) {
            result.computeIfAbsent(track.getRecordingId(), ignored -> new ArrayList<>()).add(track);
        }
        return result;
    }

    /**
     * States are fetched by primary key using the video ids, then keyed by their video id for
     * lookup per recording.
     */
    private Map<UUID, MeetingHeavyAnalysisState> analysisByVideo(final List<LiveKitRecording> page) {
        var videoIds = page.stream().map(LiveKitRecording::getVideoId).filter(Objects::nonNull).toList();
        if (videoIds.isEmpty()) {
            return new LinkedHashMap<>();
        }
        var result = new LinkedHashMap<UUID, MeetingHeavyAnalysisState>();
        for (var state : heavyAnalysisStateRepository.findAllById(videoIds)) {
            result.put(state.getVideoId(), state);
        }
        return result;
    }

    /**
     * Collects every user id the page's DTOs may show, so names come from one query; ids with no
     * row are simply absent.
     */
    private Map<UUID, User> usersFor(
            final List<LiveKitRecording> page,
            final Map<UUID, List<LiveKitParticipantRecording>> tracksByRecording,
            final Map<UUID, List<LiveKitParticipantEvent>> eventsByRoom) {
        /*
         * Starters, track owners and presence users, loaded in a single query.
         */
        var ids = new LinkedHashSet<UUID>();
        for (var recording : page) {
            if (recording.getStartedBy() != null) {
                ids.add(recording.getStartedBy());
            }
        }
        for (var tracks : tracksByRecording.values()) {
            for (var track : tracks) {
                if (track.getParticipantUserId() != null) {
                    ids.add(track.getParticipantUserId());
                }
            }
        }
        for (var events : eventsByRoom.values()) {
            for (var event : events) {
                if (event.getUserId() != null) {
                    ids.add(event.getUserId());
                }
            }
        }
        if (ids.isEmpty()) {
            return new LinkedHashMap<>();
        }
        var result = new LinkedHashMap<UUID, User>();
        for (var user : userRepository.findAllById(ids)) {
            result.put(user.getId(), user);
        }
        return result;
    }

    /**
     * Keys people by account id when one is known, otherwise by LiveKit identity. An event with
     * only identity "a" and a track with identity "a" and user U therefore merge into one entry
     * keyed by U.
     */
    private List<RecordingLibraryPersonDto> participants(
            final List<LiveKitParticipantRecording> tracks,
            final List<LiveKitParticipantEvent> eventsInRoom,
            final LiveKitRecording recording,
            final Map<UUID, User> usersById) {
        var identityAccounts = accountsByIdentity(tracks, eventsInRoom);
        var participants = new LinkedHashMap<String, RecordingLibraryPersonDto>();
        /*
         * Presence comes first since it also covers participants who published no media; tracks then
         * add anyone presence misses.
         */
        for (var event : presentDuring(eventsInRoom, recording)) {
            // An event without an account id borrows one from any track or event that paired the
            // same identity with an account.
            var identityUserId = event.getUserId() != null
                    ? event.getUserId()
                    : identityAccounts.get(event.getIdentity());
            // Entries with neither account nor identity cannot be told apart and are skipped.
            var key = identityUserId != null ? identityUserId.toString() : event.getIdentity();
            if (key == null) {
                continue;
            }
            // The first entry for a key wins, so a presence display name takes precedence over a
            // later track name when no user row is found.
            participants.computeIfAbsent(key, ignored ->
                    person(byKey(usersById, identityUserId), identityUserId, event.getDisplayName()));
        }
        if (tracks != null) {
            for (var track : tracks) {
                var identityUserId = track.getParticipantUserId() != null
                        ? track.getParticipantUserId()
                        : identityAccounts.get(track.getParticipantIdentity());
                var key = identityUserId != null ? identityUserId.toString() : track.getParticipantIdentity();
                if (key == null) {
                    continue;
                }
                participants.computeIfAbsent(key, ignored ->
                        person(byKey(usersById, identityUserId), identityUserId, track.getParticipantName()));
            }
        }
        // The order is presence order first, then people found only through tracks.
        return List.copyOf(participants.values());
    }

    /** Maps LiveKit identities to accounts, learned from either tracks or events; the first mapping wins. */
    static Map<String, UUID> accountsByIdentity(
            final List<LiveKitParticipantRecording> tracks,
            final List<LiveKitParticipantEvent> eventsInRoom) {
        // Tracks are read before events, so when both pair an identity with an account, the
        // track's pairing is kept.
        var result = new LinkedHashMap<String, UUID>();
        if (tracks != null) {
            for (var track : tracks) {
                if (track.getParticipantIdentity() != null && track.getParticipantUserId() != null) {
                    result.putIfAbsent(track.getParticipantIdentity(), track.getParticipantUserId());
                }
            }
        }
        if (eventsInRoom != null) {
            for (var event : eventsInRoom) {
                if (event.getIdentity() != null && event.getUserId() != null) {
                    result.putIfAbsent(event.getIdentity(), event.getUserId());
                }
            }
        }
        return result;
    }

    /**
     * A reconnect reopens presence just as a first join does.
     */
    private static boolean opensPresence(final LiveKitParticipantEvent event) {
        return "JOINED".equals(event.getEventType()) || "RECONNECTED".equals(event.getEventType());
    }

    /**
     * People who were in the room at any time between the recording's start and its end (or now).
     */
    static List<LiveKitParticipantEvent> presentDuring(
            final List<LiveKitParticipantEvent> eventsInRoom,
            final LiveKitRecording recording) {
        // A recording with neither a start nor a creation time has no span, so nobody counts as
        // present.
        var from = presenceFrom(recording);
        if (from == Long.MIN_VALUE) {
            return List.of();
        }
        return presentBetween(eventsInRoom, from, presenceTo(recording));
    }

    /**
     * One event per person whose presence interval overlaps [from, to]. A LEFT without a preceding
     * opening event counts as present since the beginning; an opening without a LEFT is still open.
     */
    static List<LiveKitParticipantEvent> presentBetween(
            final List<LiveKitParticipantEvent> eventsInRoom,
            final long from,
            final long to) {
        // Expects events in ascending creation order, as presenceEvents loads them; each LEFT
        // closes the earliest opening still pending for that person.
        if (eventsInRoom == null || eventsInRoom.isEmpty()) {
            return List.of();
        }
        var present = new LinkedHashMap<String, LiveKitParticipantEvent>();
        var openingByIdentity = new LinkedHashMap<String, LiveKitParticipantEvent>();
        for (var event : eventsInRoom) {
            if (event.getCreatedAt() == null) {
                continue;
            }
            // Identity is the key only when the event has no account id, so one person can appear
            // under two keys here; participants merges them afterwards.
            var key = event.getUserId() != null ? event.getUserId().toString() : event.getIdentity();
            if (key == null) {
                continue;
            }
            // Repeated openings without a LEFT keep the first one, so the interval starts at the
            // earliest join.
            if (opensPresence(event)) {
                openingByIdentity.putIfAbsent(key, event);
                continue;
            }
            // Event types other than JOINED, RECONNECTED and LEFT are ignored.
            if (!"LEFT".equals(event.getEventType())) {
                continue;
            }
            var opened = openingByIdentity.remove(key);
            // A LEFT with no opening in the loaded window gets an opening of Long.MIN_VALUE.
            // Example: someone who joined more than 24 hours before the start and left during the
            // recording still counts.
            var openedAt = opened == null ? Long.MIN_VALUE : opened.getCreatedAt().getTime();
            // Interval overlap test. With from=100 and to=200, JOINED 50 and LEFT 120 overlap, but
            // JOINED 50 and LEFT 90 do not.
            if (openedAt <= to && event.getCreatedAt().getTime() >= from) {
                // The opening event represents the person when there is one; otherwise the LEFT
                // event does.
                present.putIfAbsent(key, opened == null ? event : opened);
            }
        }
        // Openings never closed mean the person is still connected; they count when they began no
        // later than the recording's end.
        for (var still : openingByIdentity.entrySet()) {
            if (still.getValue().getCreatedAt().getTime() <= to) {
                present.putIfAbsent(still.getKey(), still.getValue());
            }
        }
        return List.copyOf(present.values());
    }

    /**
     * Long.MIN_VALUE is a sentinel for "no known start", which callers test for.
     */
    private static long presenceFrom(final LiveKitRecording recording) {
        var at = recording.getStartedAt() != null ? recording.getStartedAt() : recording.getCreatedAt();
        return at == null ? Long.MIN_VALUE : at.getTime();
    }

    private static long presenceTo(final LiveKitRecording recording) {
        /*
         * A recording that has not ended is read up to now.
         */
        var endedAt = recording.getEndedAt();
        return endedAt == null ? System.currentTimeMillis() : endedAt.getTime();
    }

    /**
     * Participant events for every room the recordings touch, fetched in a single query bounded by
     * their time span.
     */
    private Map<UUID, List<LiveKitParticipantEvent>> presenceEvents(final List<LiveKitRecording> page) {
        // Builds one window covering every recording of the page that has a room and a start.
        var rooms = new LinkedHashSet<UUID>();
        var earliest = Long.MAX_VALUE;
        var latest = Long.MIN_VALUE;
        for (var recording : page) {
            if (recording.getRoomId() == null) {
                continue;
            }
            var from = presenceFrom(recording);
            if (from == Long.MIN_VALUE) {
                continue;
            }
            rooms.add(recording.getRoomId());
            earliest = Math.min(earliest, from);
            // A recording still running extends the window up to now.
            latest = Math.max(latest, presenceTo(recording));
        }
        if (rooms.isEmpty() || earliest == Long.MAX_VALUE) {
            return new LinkedHashMap<>();
        }
        /* Look back so people who joined before a recording started are seen as present. */
        var from = new Date(earliest - PRESENCE_LOOKBACK_MS);
        // Math.max keeps the window's end from falling before its start when every end time
        // precedes the earliest start.
        var to = new Date(Math.max(latest, earliest));
        var result = new LinkedHashMap<UUID, List<LiveKitParticipantEvent>>();
        // Example: recordings from 10:00 to 11:00 and 14:00 to 15:00 read events from 10:00 the
        // day before through 15:00, including the gap between them.
        for (var event : participantEventRepository.findByRoomIdInAndCreatedAtBetweenOrderByCreatedAtAsc(rooms, from, to)) {
            result.computeIfAbsent(event.getRoomId(), ignored -> new ArrayList<>()).add(event);
        }
        return result;
    }

    /**
     * Without a user row, the DTO keeps the raw id (possibly null) and the fallback name.
     */
    private RecordingLibraryPersonDto person(final User user, final UUID userId, final String fallbackName) {
        if (user == null) {
            return new RecordingLibraryPersonDto(userId, fallbackName);
        }
        var displayName = displayName(user, fallbackName);
        return new RecordingLibraryPersonDto(user.getId(), displayName);
    }

    /**
     * Display name, then first and last name, then nickname, then the fallback.
     */
    private String displayName(final User user, final String fallbackName) {
        if (notBlank(user.getDisplayName())) {
            return user.getDisplayName().trim();
        }
        // Joins trimmed first and last names and trims the result, so first "Ana" with no last
        // name gives "Ana".
        var fullName = ((user.getFirstName() == null ? "" : user.getFirstName().trim())
                + " "
                + (user.getLastName() == null ? "" : user.getLastName().trim())).trim();
        if (!fullName.isEmpty()) {
            return fullName;
        }
        if (notBlank(user.getNickname())) {
            return user.getNickname().trim();
        }
        return fallbackName;
    }

    /**
     * The attachment's file name comes first, then the room name, then the egress id; callers pass
     * a null room to keep room names out.
     */
    private String title(
            final LiveKitRecording recording,
            final Attachment attachment,
            final LiveKitRoom room) {
        if (attachment != null && notBlank(attachment.getOriginalFileName())) {
            return attachment.getOriginalFileName();
        }
        if (room != null && notBlank(room.getName())) {
            return room.getName();
        }
        return recording.getEgressId();
    }

    /**
     * Loads every referenced room in one query; rooms not found are absent from the map.
     */
    private Map<UUID, LiveKitRoom> roomsById(final List<LiveKitRecording> page) {
        var roomIds = page.stream()
                .map(LiveKitRecording::getRoomId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (roomIds.isEmpty()) {
            return new LinkedHashMap<>();
        }
        var result = new LinkedHashMap<UUID, LiveKitRoom>();
        for (var room : roomRepository.findAllById(roomIds)) {
            result.put(room.getId(), room);
        }
        return result;
    }

    /**
     * Loads every referenced source attachment in one query; ids with no row are absent.
     */
    private Map<UUID, Attachment> attachmentsById(final List<LiveKitRecording> page) {
        var ids = page.stream()
                .map(LiveKitRecording::getSourceAttachmentId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (ids.isEmpty()) {
            return new LinkedHashMap<>();
        }
        var result = new LinkedHashMap<UUID, Attachment>();
        for (var attachment : attachmentRepository.findAllById(ids)) {
            result.put(attachment.getId(), attachment);
        }
        return result;
    }

    /**
     * A null or empty room filter matches everything; otherwise the recording's room id must be in
     * the collection.
     */
    private static boolean matchesRooms(final LiveKitRecording recording, final Collection<UUID> roomIds) {
        return roomIds == null || roomIds.isEmpty() || roomIds.contains(recording.getRoomId());
    }

    /** A recording without a duration only matches when no bound is set. */
    private static boolean withinDuration(final LiveKitRecording recording, final Long min, final Long max) {
        // Both bounds are inclusive. With min 60 and no max, a 45-second recording fails and a
        // 60-second one passes.
        if (min == null && max == null) {
            return true;
        }
        final var duration = recording.getDurationSec();
        if (duration == null) {
            return false;
        }
        return (min == null || duration >= min) && (max == null || duration <= max);
    }

    /** Case-insensitive match on the shown title, and on the room name for the caller's own recordings. */
    private boolean matchesText(
            final LiveKitRecording recording,
            final Map<UUID, LiveKitRoom> rooms,
            final Map<UUID, Attachment> attachments,
            final String text,
            final boolean isMine) {
        if (text == null || text.isBlank()) {
            return true;
        }
        // Trimmed and lower-cased with Locale.ROOT, so the match does not depend on the server's
        // locale.
        var needle = text.trim().toLowerCase(Locale.ROOT);
        /* A room outside MINE is never serialised, so it must not be searchable either. */
        var room = isMine ? byKey(rooms, recording.getRoomId()) : null;
        /* The title a viewer is shown is the one to be able to find, even for an item that carries no room. */
        var attachment = byKey(attachments, recording.getSourceAttachmentId());
        // Built the same way as the DTO's title, so a shared item is found by the title its viewer
        // actually sees.
        var title = title(recording, attachment, room);
        if (title != null && title.toLowerCase(Locale.ROOT).contains(needle)) {
            return true;
        }
        // For own recordings the room name is also searched, since an attachment name can hide it
        // from the title.
        return room != null && room.getName() != null && room.getName().toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Id tie-break gives a stable order across calls, which the id cursor relies on.
     */
    private static Comparator<LiveKitRecording> byOldest() {
        return Comparator.comparing(RecordingsLibraryService::sortKey)
                .thenComparing(recording -> recording.getId().toString());
    }

    private static Comparator<LiveKitRecording> byNewest() {
        // reversed() applies to the date only, so ties stay in ascending id order under NEWEST
        // too.
        return Comparator.comparing(RecordingsLibraryService::sortKey).reversed()
                .thenComparing(recording -> recording.getId().toString());
    }

    /** Start time, else creation time, else the epoch. */
    private static java.util.Date sortKey(final LiveKitRecording recording) {
        // The epoch fallback puts recordings without times at the oldest end.
        if (recording.getStartedAt() != null) {
            return recording.getStartedAt();
        }
        if (recording.getCreatedAt() != null) {
            return recording.getCreatedAt();
        }
        return new java.util.Date(0L);
    }

    /** Inclusive on both ends. */
    private static boolean withinRange(final LiveKitRecording recording, final Date from, final Date to) {
        // Uses the sort key, so a recording with no start or creation time is dated at the epoch
        // and fails any from bound after it.
        final var at = sortKey(recording);
        if (from != null && at.before(from)) {
            return false;
        }
        return to == null || !at.after(to);
    }

    /**
     * For example, 0 gives 30, 250 gives 100 and 20 stays 20.
     */
    private static int normalizeLimit(final int requested) {
        if (requested <= 0) {
            return DEFAULT_LIMIT;
        }
        return Math.min(requested, MAX_LIMIT);
    }

    /**
     * The cursor names the last recording seen; paging continues after it in the already-sorted list,
     * so rows sharing a timestamp are not skipped. An unknown cursor restarts from the top.
     */
    private List<LiveKitRecording> afterCursor(final List<LiveKitRecording> sorted, final String cursor) {
        // Runs on the fully filtered and sorted list. If the cursor's recording is no longer
        // present, for example after deletion or a changed text filter, listing restarts from the
        // top.
        var lastSeen = decodeCursor(cursor);
        if (lastSeen == null) {
            return sorted;
        }
        // Linear scan by id; the page starts right after the matched item.
        for (var index = 0; index < sorted.size(); index++) {
            if (sorted.get(index).getId().equals(lastSeen)) {
                return sorted.subList(index + 1, sorted.size());
            }
        }
        return sorted;
    }

    /**
     * URL-safe Base64 of the UUID's text form, without padding, so the cursor can travel in a
     * query string.
     */
    private static String encodeCursor(final LiveKitRecording last) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(last.getId().toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null or blank cursor means the first page.
     */
    private static UUID decodeCursor(final String cursor) {
        if (cursor == null || cursor.isBlank()) {
            return null;
        }
        try {
            // Both a bad Base64 string and text that is not a UUID throw, and both land in the
            // catch below.
            return UUID.fromString(new String(
                    Base64.getUrlDecoder().decode(cursor.trim()),
                    StandardCharsets.UTF_8));
        } catch (Exception unreadable) {
            /* A stale or tampered cursor restarts the list instead of turning into a paging error. */
            return null;
        }
    }

    /**
     * A null key gives null without consulting the map.
     */
    private static <V> V byKey(final Map<UUID, V> map, final UUID key) {
        return key == null ? null : map.get(key);
    }

    /**
     * True only when the value contains at least one non-whitespace character.
     */
    private static boolean notBlank(final String value) {
        return value != null && !value.isBlank();
    }
}
