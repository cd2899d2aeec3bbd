/*
 * Reports whether a room's active primary recording exists, and whether an account user or a guest
 * has acknowledged it. It also stores new acknowledgements. Both notice and acknowledge start from
 * the recording that LiveKitService reports as active for the room. An acknowledgement is looked
 * up across every recording of the same meeting when MeetingSegments is available. acknowledge
 * writes the acknowledgement row and, for an account user, a MEETING_RECORDING consent row, both
 * inside one transaction. Every free-text input passes through clip, which trims it and cuts it to
 * the column caps below.
 */
package com.eldanix.recordingconsent;

import com.eldanix.consent.ConsentType;
import com.eldanix.consent.UserConsent;
import com.eldanix.consent.UserConsentRepository;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.recordingpause.MeetingSegments;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.service.LiveKitService;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each participant acknowledges the "this call is being recorded" notice. Keyed on the
 * recording, so a participant who joins mid-recording still gets the prompt, and a re-join
 * does not re-prompt.
 */
@Profile("!desktop")
@Service
@RequiredArgsConstructor
public class MeetingRecordingConsentService {

    /**
     * Column caps applied by clip. A longer value is cut to the cap, never rejected.
     */
    static final int NAME_MAX = 255;
    static final int GUEST_KEY_MAX = 64;
    static final int IP_MAX = 64;
    static final int USER_AGENT_MAX = 512;

    /**
     * When recording is false, recordingId and startedAt are null and acknowledged is false.
     */
    public record Notice(boolean recording, UUID recordingId, Date startedAt,
                         boolean acknowledged) {}

    private final MeetingRecordingAckRepository acks;
    private final UserConsentRepository consents;
    private final LiveKitRoomRepository rooms;
    private final LiveKitService liveKitService;

    /** Optional; without it only the recording itself is checked. */
    @Autowired(required = false)
    private MeetingSegments meetingSegments;

    /**
     * A null or blank slug yields empty without a lookup. The slug is trimmed first, and deleted
     * rooms or rooms of any type other than INVITE are filtered out.
     */
    public Optional<LiveKitRoom> inviteRoom(String slug) {
        if (slug == null || slug.isBlank()) return Optional.empty();
        return rooms.findByInviteSlug(slug.trim())
            .filter(r -> !r.isDeleted() && r.getType() == LiveKitRoomType.INVITE);
    }

    /**
     * acknowledged goes through alreadyAcknowledged, so an acknowledgement given for an earlier
     * segment of the same meeting also counts for the current one.
     */
    public Notice notice(LiveKitRoom room, UUID userId, String guestKey) {
        Optional<LiveKitRecording> active = liveKitService.activePrimaryRecording(room.getId());
        if (active.isEmpty()) return new Notice(false, null, null, false);

        LiveKitRecording r = active.get();
        return new Notice(true, r.getId(), r.getStartedAt(),
            alreadyAcknowledged(r.getId(), userId, guestKey).isPresent());
    }

    /**
     * Looks under the SAME meeting, not just this segment, so an acknowledgement given
     * before a pause still counts for the segments after it.
     */
    private Optional<MeetingRecordingAck> alreadyAcknowledged(UUID recordingId, UUID userId, String guestKey) {
        // Without MeetingSegments, only the given recording is searched.
        if (meetingSegments == null) return existing(recordingId, userId, guestKey);

        // idsOf lists the root first and then the segments by ordinal, so the first match in
        // meeting order is the one returned.
        for (UUID id : meetingSegments.idsOf(meetingSegments.rootOf(recordingId))) {
            Optional<MeetingRecordingAck> ack = existing(id, userId, guestKey);
            if (ack.isPresent()) return ack;
        }
        // A last direct lookup on the recording itself. It is empty when nothing matched.
        return existing(recordingId, userId, guestKey);
    }

    /**
     * Records the acknowledgement, and — for an account user only — the central consent
     * row. A guest has no account to grant against; their acknowledgement alone is the record.
     */
    @Transactional
    public Optional<MeetingRecordingAck> acknowledge(LiveKitRoom room, UUID userId, String guestKey,
                                                    String displayName, HttpServletRequest request) {
        // With no active recording there is nothing to acknowledge, so the result is empty rather
        // than an exception.
        Optional<LiveKitRecording> active = liveKitService.activePrimaryRecording(room.getId());
        if (active.isEmpty()) return Optional.empty();

        UUID recordingId = active.get().getId();
        // The guest key is kept only for guests, and an account user's guestKey is stored as null.
        // For a guest, a null or whitespace-only key clips to null and triggers the exception
        // below.
        String key = userId == null ? clip(guestKey, GUEST_KEY_MAX) : null;
        if (userId == null && key == null) {
            throw new IllegalArgumentException("guestKey is required for a guest");
        }

        // A repeat call returns the stored acknowledgement and writes no second row and no
        // consent.
        Optional<MeetingRecordingAck> already = alreadyAcknowledged(recordingId, userId, key);
        if (already.isPresent()) return already;

        String ip = clip(ClientIpResolver.resolve(request), IP_MAX);
        // request may be null. The header read is guarded, and a missing header is stored as null.
        String userAgent = clip(request == null ? null : request.getHeader("User-Agent"), USER_AGENT_MAX);
        Date now = new Date();

        MeetingRecordingAck ack = new MeetingRecordingAck();
        ack.setRecordingId(recordingId);
        ack.setRoomId(room.getId());
        ack.setUserId(userId);
        ack.setGuestKey(key);
        ack.setDisplayName(clip(displayName, NAME_MAX));
        ack.setIpAddress(ip);
        ack.setUserAgent(userAgent);
        ack.setAcknowledgedAt(now);
        // The acknowledgement is saved before the consent row. Because @Transactional rolls back
        // on an unchecked exception, a failure saving the consent also undoes this row.
        MeetingRecordingAck saved = acks.save(ack);

        if (userId != null) {
            UserConsent consent = new UserConsent();
            consent.setUserId(userId);
            consent.setConsentType(ConsentType.MEETING_RECORDING);
            consent.setAccepted(true);
            // A "version" for this one is really the recording it was given for.
            consent.setDocumentVersion("recording:" + recordingId);
            consent.setSource("MEETING_JOIN");
            consent.setIpAddress(ip);
            consent.setUserAgent(userAgent);
            consent.setRecordedAt(now);
            consents.save(consent);
        }

        return Optional.of(saved);
    }

    /**
     * Oldest acknowledgement first.
     */
    public List<MeetingRecordingAck> acksOf(UUID recordingId) {
        return acks.findByRecordingIdOrderByAcknowledgedAtAsc(recordingId);
    }

    /**
     * An account user is matched by userId alone. The guest key is consulted only when userId is
     * null, and it is clipped the same way as when stored so that the lookup matches.
     */
    private Optional<MeetingRecordingAck> existing(UUID recordingId, UUID userId, String guestKey) {
        if (userId != null) return acks.findFirstByRecordingIdAndUserId(recordingId, userId);
        String key = clip(guestKey, GUEST_KEY_MAX);
        if (key == null) return Optional.empty();
        return acks.findFirstByRecordingIdAndGuestKey(recordingId, key);
    }

    /**
     * For example, "  abcd  " with max 2 becomes "ab". A null or whitespace-only value becomes
     * null, which callers treat as absent.
     */
    private static String clip(String value, int max) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        return trimmed.length() <= max ? trimmed : trimmed.substring(0, max);
    }

}
