/*
 * Records, per camera track, the intervals during which a participant's camera was on, as
 * millisecond offsets from the recording's start, and answers queries over them. onCameraOn opens
 * a segment for a track unless one with no end already exists; onCameraOff closes the newest open
 * segment for that track; closeOpenSegments closes any still open at the recording's duration. All
 * offsets come from offsetMs, and state lives only in the repository. onThroughout filters
 * forRecording's results down to segments that span a whole interval.
 */
package com.eldanix.service;

import com.eldanix.model.CameraOnSegment;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.repository.CameraOnSegmentRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

/**
 * Ведёт по встрече отрезки включённой камеры.
 * <p>
 * Каждый отрезок — пара моментов (открытие и закрытие в миллисекундах от
 * начала записи), между которыми у участника была включена камера.
 * <p>
 * Сервис фиксирует момент включения и выключения отдельно по каждому
 * треку камеры участника.
 */
@Service
public class CameraOnSegmentService {

    private static final Logger log = LoggerFactory.getLogger(CameraOnSegmentService.class);

    private final CameraOnSegmentRepository repository;

    public CameraOnSegmentService(CameraOnSegmentRepository repository) {
        this.repository = repository;
    }

    /**
     * Фиксирует начало отрезка включённой камеры. Если такой трек уже
     * открыт, повторно ничего не заводит.
     */
    public void onCameraOn(LiveKitRecording recording, UUID roomId, UUID participantId,
                            String speakerKey, String participantName,
                            String trackSid, Date at) {
        // A recording without an id is ignored, because every segment and lookup is keyed by
        // recording id.
        if (recording == null || recording.getId() == null) {
            return;
        }
        if (trackSid == null || trackSid.isBlank()) {
            return;
        }
        // Repeated on-events for the same track find the open segment here and change nothing.
        Optional<CameraOnSegment> existing = repository
                .findFirstByRecordingIdAndTrackSidAndEndMsIsNullOrderByStartMsDesc(
                        recording.getId(), trackSid);
        if (existing.isPresent()) {
            // Отрезок уже открыт — оставляем как есть.
            return;
        }
        // A null event time falls back to the current time.
        Date now = at != null ? at : new Date();
        long startMs = offsetMs(recording, now);
        CameraOnSegment segment = new CameraOnSegment();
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
        try {
            repository.save(segment);
        } catch (DataIntegrityViolationException race) {
            log.debug("Отрезок включённой камеры уже открыт параллельным событием. recordingId={} trackSid={}",
                    recording.getId(), trackSid);
            return;
        }
        log.info("Камера включена. recordingId={} trackSid={} startMs={}",
                recording.getId(), trackSid, startMs);
    }

    /**
     * Закрывает отрезок включённой камеры. Если для такого trackSid нет
     * открытой записи, ничего не делает и молча отдаёт управление
     * дальше.
     */
    public void onCameraOff(LiveKitRecording recording, String trackSid, Date at) {
        if (recording == null || recording.getId() == null) {
            return;
        }
        if (trackSid == null || trackSid.isBlank()) {
            return;
        }
        // With no open segment for the track, an off-event is a no-op, so a duplicate off is
        // harmless.
        Optional<CameraOnSegment> open = repository
                .findFirstByRecordingIdAndTrackSidAndEndMsIsNullOrderByStartMsDesc(
                        recording.getId(), trackSid);
        if (open.isEmpty()) {
            return;
        }
        CameraOnSegment segment = open.get();
        Date now = at != null ? at : new Date();
        // Clamps the end so it never precedes the start. For example, start 5000 and computed
        // offset 4000 give endMs 5000.
        long endMs = Math.max(segment.getStartMs(), offsetMs(recording, now));
        segment.setEndMs(endMs);
        segment.setEndedAt(now);
        segment.setUpdatedAt(now);
        // Fills in the video id if it was still null when the segment was opened.
        if (segment.getVideoId() == null) {
            segment.setVideoId(recording.getVideoId());
        }
        repository.save(segment);
        log.info("Камера выключена. recordingId={} trackSid={} endMs={}",
                recording.getId(), trackSid, endMs);
    }

    /**
     * Закрывает все ещё открытые отрезки на моменте конца записи, чтобы
     * на таймлайнах они не «висели» бесконечно.
     */
    public void closeOpenSegments(LiveKitRecording recording, long durationMs) {
        if (recording == null || recording.getId() == null) {
            return;
        }
        List<CameraOnSegment> open = repository.findByRecordingIdAndEndMsIsNull(recording.getId());
        if (open.isEmpty()) {
            return;
        }
        // Every segment closed in one call gets the same end timestamp.
        Date now = new Date();
        for (CameraOnSegment segment : open) {
            // The duration is clamped the same way. A segment started at 7000 with durationMs 6500
            // ends at 7000.
            segment.setEndMs(Math.max(segment.getStartMs(), durationMs));
            segment.setEndedAt(now);
            segment.setUpdatedAt(now);
            if (segment.getVideoId() == null) {
                segment.setVideoId(recording.getVideoId());
            }
            repository.save(segment);
        }
        log.info("Закрыто {} отрезков включённой камеры на конце встречи. recordingId={}",
                open.size(), recording.getId());
    }

    /**
     * A null id gives an empty list; otherwise segments come sorted by start ascending.
     */
    public List<CameraOnSegment> forRecording(UUID recordingId) {
        if (recordingId == null) {
            return List.of();
        }
        return repository.findByRecordingIdOrderByStartMsAsc(recordingId);
    }

    /**
     * Возвращает все отрезки включённой камеры, которые полностью покрывают
     * указанный интервал [fromSeconds, toSeconds].
     *
     * @param openEndMs миллисекунды от старта записи, используемые как
     *                  конец для ещё открытых отрезков.
     */
    public List<CameraOnSegment> onThroughout(UUID recordingId, double fromSeconds,
                                               double toSeconds, double openEndMs) {
        // An empty or inverted interval matches nothing.
        if (recordingId == null || toSeconds <= fromSeconds) {
            return List.of();
        }
        // Floor and ceil widen the interval to whole milliseconds. For example, 1.2345 s becomes
        // 1234 and 2.0001 s becomes 2001.
        long from = (long) Math.floor(fromSeconds * 1000.0);
        long to = (long) Math.ceil(toSeconds * 1000.0);
        List<CameraOnSegment> out = new ArrayList<>();
        for (CameraOnSegment s : forRecording(recordingId)) {
            long start = s.getStartMs();
            // An open segment is treated as ending at openEndMs, with its fraction truncated.
            long end = s.getEndMs() != null ? s.getEndMs() : (long) openEndMs;
            // The segment must cover the whole interval. A segment from 1000 to 3000 matches 1234
            // to 2001, but one starting at 1500 does not.
            if (start <= from && end >= to) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Measures from startedAt, then createdAt, and returns 0 if both are null. Times before that
     * zero point are clamped to 0, so an event 200 ms early gives offset 0.
     */
    private static long offsetMs(LiveKitRecording recording, Date at) {
        Date zero = recording.getStartedAt();
        if (zero == null) {
            zero = recording.getCreatedAt();
        }
        if (zero == null) {
            return 0L;
        }
        return Math.max(0L, at.getTime() - zero.getTime());
    }
}
