package com.eldanix.repository;

import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The native queries name the tables livekit_participant_recordings and livekit_recordings
 * directly, so table renames must be made here too. findClosestRecordingForTrack returns a
 * LiveKitRecording, not a track row. For a track started at 10:00 it accepts recordings started by
 * 10:02 that are open or ended at or after 10:00. Recording A (09:30 to 10:05) and recording B
 * (started 10:01, still open) both qualify, and B wins as the later start. findDueForTranscription
 * and findExhaustedNonTerminal split rows by attempts. With maxAttempts 3, a row at 2 attempts is
 * due while one at 3 counts as exhausted. The stale-row queries treat a null updatedAt as stale.
 * Ordering by updatedAt asc leaves where those null rows land to the database.
 */
@Repository
public interface LiveKitParticipantRecordingRepository extends JpaRepository<LiveKitParticipantRecording, UUID> {

    /**
     * Looks up a track row by its egress id alone.
     */
    Optional<LiveKitParticipantRecording> findByEgressId(String egressId);

    /**
     * Записи, у которых {@code recording_id} указывает на несуществующий
     * {@code livekit_recordings.id}. Отсортировано по {@code started_at desc},
     * не больше {@code limit} строк.
     */
    @Query(value = """
            select pr.* from livekit_participant_recordings pr
             where pr.recording_id is not null
               and not exists (select 1 from livekit_recordings r where r.id = pr.recording_id)
             order by pr.started_at desc
             limit :limit
            """, nativeQuery = true)
    List<LiveKitParticipantRecording> findWithMissingRecording(@Param("limit") int limit);

    /**
     * Ближайшая запись комнаты для трека: начата не позже чем через 2 минуты
     * после {@code trackStartedAt} и не закончена раньше него. Из подходящих
     * берётся самая поздняя по {@code started_at}.
     */
    @Query(value = "select r.* from livekit_recordings r\n" +
            " -- Идентификаторы хранятся строками: параметр приводится явно, иначе Postgres не найдёт\n" +
            " -- сравнения текста с uuid и запрос упадёт уже на живом узле, а не на сборке.\n" +
            " where r.room_id = cast(:roomId as varchar)\n" +
            "   -- Время тоже приводится явно. Без приведения Postgres считает параметр интервалом,\n" +
            "   -- складывает два интервала и сравнивает время с интервалом — запрос падает на живом\n" +
            "   -- узле каждую минуту, а сторож дорожек молча не работает.\n" +
            "   and r.started_at <= cast(:trackStartedAt as timestamp) + interval '2 minutes'\n" +
            "   and (r.ended_at is null or r.ended_at >= :trackStartedAt)\n" +
            " order by r.started_at desc\n" +
            " limit 1\n",
            nativeQuery = true)
    Optional<LiveKitRecording> findClosestRecordingForTrack(
            @Param("roomId") String roomId,
            @Param("trackStartedAt") java.util.Date trackStartedAt);

    // Whether the track is already attached to the recording.
    boolean existsByRecordingIdAndTrackSid(UUID recordingId, String trackSid);

    // Rows for a track in a room, filtered by status.
    java.util.List<LiveKitParticipantRecording> findByRoomIdAndTrackSidAndStatusIn(
            UUID roomId, String trackSid, java.util.Collection<String> statuses);

    // Whether the user has a track row under the given recording.
    boolean existsByRecordingIdAndParticipantUserId(UUID recordingId, UUID participantUserId);

    // Track rows of one recording, oldest first.
    List<LiveKitParticipantRecording> findByRecordingIdOrderByStartedAtAsc(UUID recordingId);

    // Batched variant across several recordings.
    List<LiveKitParticipantRecording> findByRecordingIdIn(java.util.Collection<UUID> recordingIds);

    // Distinct recording ids under which the user has at least one track row.
    @org.springframework.data.jpa.repository.Query(
            "select distinct participant.recordingId from LiveKitParticipantRecording participant "
          + "where participant.participantUserId = :userId")
    List<UUID> findRecordingIdsByParticipant(@org.springframework.data.repository.query.Param("userId") UUID userId);

    /**
     * Track rows stuck in TRANSCRIBING with no update since {@code cutoff}
     * (or never updated), oldest first.
     */
    @org.springframework.data.jpa.repository.Query(
            "select p from LiveKitParticipantRecording p "
          + "where p.status = 'TRANSCRIBING' "
          + "and (p.updatedAt is null or p.updatedAt <= :cutoff) "
          + "order by p.updatedAt asc")
    List<LiveKitParticipantRecording> findStuckTranscribing(
            @org.springframework.data.repository.query.Param("cutoff") java.util.Date cutoff,
            org.springframework.data.domain.Pageable pageable);

    /**
     * Rows in one of the given {@code statuses} with no update since
     * {@code cutoff} (or never updated), oldest first by {@code updatedAt}.
     */
    @org.springframework.data.jpa.repository.Query(
            "select p from LiveKitParticipantRecording p "
          + "where p.status in :statuses "
          + "and (p.updatedAt is null or p.updatedAt <= :cutoff) "
          + "order by p.updatedAt asc")
    List<LiveKitParticipantRecording> findStrandedEgress(
            @org.springframework.data.repository.query.Param("statuses") List<String> statuses,
            @org.springframework.data.repository.query.Param("cutoff") java.util.Date cutoff,
            org.springframework.data.domain.Pageable pageable);

    /**
     * Rows in {@code statuses} whose {@code transcriptionAttempts} has already
     * reached {@code maxAttempts}, oldest first by {@code updatedAt}.
     */
    @org.springframework.data.jpa.repository.Query(
            "select p from LiveKitParticipantRecording p "
          + "where p.status in :statuses "
          + "and p.transcriptionAttempts >= :maxAttempts "
          + "order by p.updatedAt asc")
    List<LiveKitParticipantRecording> findExhaustedNonTerminal(
            @org.springframework.data.repository.query.Param("statuses") List<String> statuses,
            @org.springframework.data.repository.query.Param("maxAttempts") int maxAttempts,
            org.springframework.data.domain.Pageable pageable);

    /**
     * Rows ready to be (re)transcribed — in one of {@code statuses}, with
     * attempts left, and with a next-attempt time that is unset or not after
     * {@code now}.
     *
     * <p>Rows not in TRANSCRIPTION_RETRY come first (CASE 0 vs 1), then by
     * {@code createdAt} within each bucket.
     */
    @org.springframework.data.jpa.repository.Query(
            "select p from LiveKitParticipantRecording p "
          + "where p.status in :statuses "
          + "and p.transcriptionAttempts < :maxAttempts "
          + "and (p.transcriptionNextAttemptAt is null or p.transcriptionNextAttemptAt <= :now) "
          + "order by case when p.status = 'TRANSCRIPTION_RETRY' then 1 else 0 end, "
          + "        p.createdAt asc")
    List<LiveKitParticipantRecording> findDueForTranscription(
            @org.springframework.data.repository.query.Param("statuses") List<String> statuses,
            @org.springframework.data.repository.query.Param("now") java.util.Date now,
            @org.springframework.data.repository.query.Param("maxAttempts") int maxAttempts,
            org.springframework.data.domain.Pageable pageable);

    /**
     * Rows in {@code status} with fewer than {@code maxAttempts}
     * transcription attempts.
     */
    List<LiveKitParticipantRecording> findByStatusAndTranscriptionAttemptsLessThan(
            String status, int maxAttempts);
}
