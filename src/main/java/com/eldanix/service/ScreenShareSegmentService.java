package com.eldanix.service;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.ScreenShareSegment;
import com.eldanix.repository.ScreenShareSegmentRepository;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

/**
 * Records when participants start and stop their screen-share tracks inside a
 * recording, as time offsets from the start of the recording.
 *
 * The offsets are derived from {@code LiveKitRecording.startedAt} (falling back
 * to {@code createdAt}).
 *
 * Starting a share is idempotent: a repeated start never opens a second
 * interval for the same track.
 */
@Service
public class ScreenShareSegmentService {

    private static final Logger log = LoggerFactory.getLogger(ScreenShareSegmentService.class);

    private final ScreenShareSegmentRepository repository;

    public ScreenShareSegmentService(ScreenShareSegmentRepository repository) {
        this.repository = repository;
    }

    /**
     * Opens a share interval. No-op if one is already open for this track.
     */
    public void onScreenShareStarted(LiveKitRecording recording,
                                     UUID roomId,
                                     UUID participantId,
                                     String speakerKey,
                                     String participantName,
                                     String trackSid,
                                     Date at) {
        // Events without a persisted recording or a non-blank track sid are dropped.
        if (recording == null || recording.getId() == null) return;
        if (trackSid == null || trackSid.isBlank()) return;

        // Only an interval with endMs still null blocks a start. After a stop, the same track sid
        // can open a new segment.
        Optional<ScreenShareSegment> open = repository
                .findFirstByRecordingIdAndTrackSidAndEndMsIsNullOrderByStartMsDesc(
                        recording.getId(), trackSid);
        if (open.isPresent()) {
            // Already tracking this share.
            return;
        }

        // A null event time falls back to the current clock.
        Date now = at != null ? at : new Date();
        // Offset from the recording's zero point. A zero of 12:00:00.000 and now of 12:00:03.500
        // gives 3500.
        long startMs = offsetMs(recording, now);

        ScreenShareSegment segment = new ScreenShareSegment();
        segment.setId(UUID.randomUUID());
        segment.setRecordingId(recording.getId());
        segment.setVideoId(recording.getVideoId());
        segment.setRoomId(roomId);
        segment.setParticipantId(participantId);
        segment.setSpeakerKey(speakerKey);
        segment.setParticipantName(participantName);
        segment.setTrackSid(trackSid);
        segment.setStartMs(startMs);
        segment.setStartedAt(now);
        segment.setCreatedAt(now);
        segment.setUpdatedAt(now);

        // The lookup above and this insert are not atomic. A DataIntegrityViolationException is
        // taken to mean another event opened the interval first, so the method returns without the
        // info log.
        try {
            repository.save(segment);
        } catch (DataIntegrityViolationException race) {
            // A concurrent event opened the same interval between our existence
            // check and this insert.
            log.debug("Screen share interval already opened by a concurrent event. " +
                            "recordingId={} trackSid={}",
                    recording.getId(), trackSid);
            return;
        }
        log.info("Screen share started. recordingId={} trackSid={} startMs={}",
                recording.getId(), trackSid, startMs);
    }

    /**
     * Closes the open interval for this track, if any. No-op when there is no
     * open interval.
     */
    public void onScreenShareStopped(LiveKitRecording recording, String trackSid, Date at) {
        if (recording == null || recording.getId() == null) return;
        if (trackSid == null || trackSid.isBlank()) return;

        repository.findFirstByRecordingIdAndTrackSidAndEndMsIsNullOrderByStartMsDesc(
                        recording.getId(), trackSid)
                .ifPresent(segment -> {
                    Date now = at != null ? at : new Date();
                    // Clamped so the end never precedes the start. A start of 5000 with a computed
                    // offset of 4800 ends at 5000.
                    long endMs = Math.max(segment.getStartMs(), offsetMs(recording, now));
                    segment.setEndMs(endMs);
                    segment.setEndedAt(now);
                    segment.setUpdatedAt(now);
                    // Backfills videoId when the recording had none at start time.
                    if (segment.getVideoId() == null) {
                        segment.setVideoId(recording.getVideoId());
                    }
                    repository.save(segment);
                    log.info("Screen share stopped. recordingId={} trackSid={} endMs={}",
                            recording.getId(), trackSid, endMs);
                });
    }

    /**
     * Closes every interval still open at the end of the meeting, ending each
     * at the recording length (never before its own start).
     */
    public void closeOpenSegments(LiveKitRecording recording, long durationMs) {
        if (recording == null || recording.getId() == null) return;

        // Each open segment ends at max(startMs, durationMs). A start of 70000 with a duration of
        // 60000 ends at 70000.
        List<ScreenShareSegment> open = repository.findByRecordingIdAndEndMsIsNull(recording.getId());
        if (open.isEmpty()) return;

        // endedAt records the wall-clock time of this close, not the offset.
        Date now = new Date();
        for (ScreenShareSegment segment : open) {
            segment.setEndMs(Math.max(segment.getStartMs(), durationMs));
            segment.setEndedAt(now);
            segment.setUpdatedAt(now);
            if (segment.getVideoId() == null) {
                segment.setVideoId(recording.getVideoId());
            }
            repository.save(segment);
        }
        log.info("Closed {} open screen share segments at meeting end. recordingId={}",
                open.size(), recording.getId());
    }

    public List<ScreenShareSegment> forRecording(UUID recordingId) {
        // A null id returns an empty list. Otherwise segments come back in ascending startMs
        // order.
        if (recordingId == null) return List.of();
        return repository.findByRecordingIdOrderByStartMsAsc(recordingId);
    }

    /**
     * Uses startedAt, else createdAt, and returns 0 when neither is set. Times before the zero
     * point clamp to 0 instead of going negative.
     */
    private static long offsetMs(LiveKitRecording recording, Date at) {
        Date zero = recording.getStartedAt() != null ? recording.getStartedAt() : recording.getCreatedAt();
        if (zero == null) return 0L;
        return Math.max(0L, at.getTime() - zero.getTime());
    }
}
