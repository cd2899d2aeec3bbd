package com.eldanix.service;

import com.eldanix.ai.OpenAiAudioTranscriptionClient;
import com.eldanix.ai.OpenAiKeyResolver;
import com.eldanix.cluster.DbLeaseService;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.transcriptionlanguage.RoomTranscriptionLanguage;
import com.eldanix.transcriptionlanguage.RoomTranscriptionLanguageRepository;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import livekit.LivekitEgress;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Transcribes participant tracks with a retryable state machine:
 * {@code TRANSCRIPTION_PENDING -> TRANSCRIBING -> TRANSCRIBED|TRANSCRIPTION_RETRY|TRANSCRIPTION_FAILED}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
@Profile("!desktop")
public class LiveKitParticipantRecordingProcessor {

  /**
   * Rows in either status are skipped by recovery, and reaching either one is what triggers
   * onParticipantTerminal.
   */
  private static final Set<String> TERMINAL_STATUSES =
      Set.of("TRANSCRIBED", "TRANSCRIPTION_FAILED");
  /** Intermediate statuses a row can sit in while transcription work is in flight or queued. */
  private static final List<String> RECOVERABLE_NON_TERMINAL =
      List.of("TRANSCRIBING", "TRANSCRIPTION_PENDING", "TRANSCRIPTION_RETRY");

  private final LiveKitParticipantRecordingRepository participantRecordingRepository;
  private final LiveKitRecordingRepository recordingRepository;
  private final OpenAiAudioTranscriptionClient transcriptionClient;
  private final OpenAiKeyResolver openAiKeyResolver;
  private final ContentStorageService contentStorageService;
  private final ExternalConfig config;
  private final MeetingFinalizationCoordinator meetingFinalizationCoordinator;
  /** DB lease so a recovery pass never touches a row another replica currently holds. */
  private final DbLeaseService leaseService;

  @Autowired(required = false)
  private MeetingVoiceprintService voiceprintService;

  @Autowired(required = false)
  private RoomTranscriptionLanguageRepository roomLanguages;

  // The transcript pipeline has its own retry budget. Retries back off so an outage is not
  // hammered.
  @Value("${video.subtitles.transcription.retry.maxAttempts:5}")
  private int maxAttempts;

  /**
   * Only used through attemptCeiling, which takes the larger of this and maxAttempts; with the
   * defaults the ceiling is 16.
   */
  @Value("${video.subtitles.transcription.retry.maxTransientAttempts:16}")
  private int maxTransientAttempts;

  /**
   * retryDelayMs raises anything below 10 seconds to 10 seconds.
   */
  @Value("${video.subtitles.transcription.retry.baseDelayMs:60000}")
  private long retryBaseDelayMs;

  /** Setters for the optional collaborators. */
  void setVoiceprintService(MeetingVoiceprintService voiceprintService) {
    this.voiceprintService = voiceprintService;
  }

  void setRoomLanguages(RoomTranscriptionLanguageRepository roomLanguages) {
    this.roomLanguages = roomLanguages;
  }

  /** The room's transcription language, or {@code null} when none is set or it cannot be read. */
  private String roomLanguage(LiveKitRecording recording) {
    if (roomLanguages == null || recording == null || recording.getRoomId() == null) {
      return null;
    }
    try {
      return roomLanguages
          .findById(recording.getRoomId())
          .map(RoomTranscriptionLanguage::getLanguage)
          .orElse(null);
    } catch (RuntimeException e) {
      log.warn("room transcription language unreadable recordingId={}", recording.getId());
      return null;
    }
  }

  /**
   * A missing row is ignored. Any existing status is overwritten, and the row becomes due
   * immediately.
   */
  public void enqueue(UUID participantRecordingId) {
    LiveKitParticipantRecording participant =
        participantRecordingRepository.findById(participantRecordingId).orElse(null);
    if (participant == null) {
      return;
    }
    participant.setStatus("TRANSCRIPTION_PENDING");
    participant.setTranscriptionNextAttemptAt(new Date());
    participant.setUpdatedAt(new Date());
    participantRecordingRepository.save(participant);
  }

  /**
   * The file info is not used; the work only gets queued.
   */
  public void transcribe(UUID participantRecordingId, LivekitEgress.FileInfo ignoredFileInfo) {
    enqueue(participantRecordingId);
  }

  /**
   * Rescue participant-track transcriptions stranded in an intermediate status: flag them back to
   * {@code TRANSCRIPTION_RETRY} with {@code next_attempt_at = now} so they are picked up again. A
   * row that already burned through its attempt budget is instead moved to the terminal
   * {@code TRANSCRIPTION_FAILED} so it no longer blocks meeting finalization.
   */
  public int recoverAbandoned(Date stuckCutoff, int batchSize) {
    int recovered = 0;
    // A zero or negative batch size still reads one row. Both queries use this page, so up to
    // twice batchSize candidates come back.
    Pageable page = PageRequest.of(0, Math.max(1, batchSize));
    // Besides stuck TRANSCRIBING rows, also take in-flight rows that reached the attempt ceiling.
    List<LiveKitParticipantRecording> candidates =
        new ArrayList<>(participantRecordingRepository.findStuckTranscribing(stuckCutoff, page));
    candidates.addAll(
        participantRecordingRepository.findExhaustedNonTerminal(
            RECOVERABLE_NON_TERMINAL, attemptCeiling(), page));
    for (LiveKitParticipantRecording participant : candidates) {
      if (participant == null || participant.getId() == null) {
        continue;
      }
      // The lease is per row and lasts one minute. A row whose lease another replica holds is left
      // for a later pass.
      Optional<DbLeaseService.Lease> lease =
          leaseService.tryAcquire("participant-transcription:" + participant.getId(), Duration.ofMinutes(1));
      if (lease.isEmpty()) {
        continue;
      }
      try {
        // Re-read under the lease because the candidate list may be stale. A row returned by both
        // queries then sees the status written on its first visit.
        LiveKitParticipantRecording fresh =
            participantRecordingRepository.findById(participant.getId()).orElse(null);
        if (fresh == null || TERMINAL_STATUSES.contains(fresh.getStatus())) {
          continue;
        }
        // Compared against the outage ceiling, not maxAttempts, so only rows past the largest
        // budget are failed here.
        boolean attemptsLeft = fresh.getTranscriptionAttempts() < attemptCeiling();
        Date now = new Date();
        if (attemptsLeft) {
          fresh.setStatus("TRANSCRIPTION_RETRY");
          fresh.setTranscriptionNextAttemptAt(now);
          fresh.setTranscriptionLastError("RECOVERED_ABANDONED_ATTEMPT");
        } else {
          fresh.setStatus("TRANSCRIPTION_FAILED");
          fresh.setTranscriptionNextAttemptAt(null);
          fresh.setTranscriptionLastError("TRANSCRIPTION_ATTEMPTS_EXHAUSTED");
        }
        fresh.setUpdatedAt(now);
        participantRecordingRepository.save(fresh);
        recovered++;
        log.warn(
            "Recovered abandoned participant transcription. participantRecordingId={} attempts={} newStatus={}",
            fresh.getId(),
            fresh.getTranscriptionAttempts(),
            fresh.getStatus());
        // Only a move to TRANSCRIPTION_FAILED notifies the coordinator; a retry will notify later
        // when it ends.
        if (TERMINAL_STATUSES.contains(fresh.getStatus())) {
          meetingFinalizationCoordinator.onParticipantTerminal(fresh.getRecordingId());
        }
      } finally {
        // Runs on every path, including the continue statements above.
        lease.ifPresent(leaseService::release);
      }
    }
    return recovered;
  }

  public void process(UUID participantRecordingId) {
    LiveKitParticipantRecording participant =
        participantRecordingRepository.findById(participantRecordingId).orElse(null);
    // TRANSCRIPTION_FAILED is not skipped here; such a row is processed again while its attempts
    // are below the ceiling.
    if (participant == null || "TRANSCRIBED".equals(participant.getStatus())) {
      return;
    }
    // The status is left as it is, so the row keeps showing up in findExhaustedNonTerminal until
    // recovery fails it.
    if (participant.getTranscriptionAttempts() >= attemptCeiling()) {
      // Attempt budget is used up; recovery moves such rows to a terminal status.
      return;
    }

    // The attempt is counted and TRANSCRIBING is saved before any slow work. If the process dies
    // mid-call, recoverAbandoned finds the row after the stuck cutoff, with the attempt already
    // charged.
    participant.setStatus("TRANSCRIBING");
    participant.setTranscriptionAttempts(participant.getTranscriptionAttempts() + 1);
    participant.setTranscriptionNextAttemptAt(null);
    participant.setUpdatedAt(new Date());
    participantRecordingRepository.save(participant);

    Path temporaryFile = null;
    try {
      temporaryFile = materializeTemporaryAudio(participant.getFileUrl());
      LiveKitRecording recording =
          recordingRepository.findById(participant.getRecordingId()).orElse(null);
      UUID ownerId = (recording != null) ? recording.getStartedBy() : null;
      // When no key resolves, an empty key is passed on rather than skipping the call.
      String apiKey = openAiKeyResolver.resolve(ownerId, null).orElse("");
      String vtt = transcriptionClient.transcribeToVtt(temporaryFile, apiKey, roomLanguage(recording),
              new OpenAiAudioTranscriptionClient.Payer(recording != null ? recording.getWorkspaceId() : null, ownerId));

      participant.setTranscriptVtt(vtt);
      participant.setStatus("TRANSCRIBED");
      participant.setTranscriptionLastError(null);
      participant.setTranscriptionNextAttemptAt(null);
      participant.setUpdatedAt(new Date());
      participantRecordingRepository.save(participant);

      // The track is now terminal.
      meetingFinalizationCoordinator.onParticipantTerminal(participant.getRecordingId());

      log.info(
          "Participant transcript ready recordingId={} participantRecordingId={} participantUserId={}",
          participant.getRecordingId(),
          participant.getId(),
          participant.getParticipantUserId());
      // The transcript is already saved; now try to extract the speaker's voice print.
      captureVoice(participant, recording, temporaryFile);
    } catch (Exception e) {
      // This count already includes the current attempt, which was incremented before the call.
      int attempts = participant.getTranscriptionAttempts();
      String error = safeError(e);
      // An outage is not a model failure, so it does not get the short budget.
      int budget =
          VideoAiAutogenRetryState.isProviderOutage(error) ? attemptCeiling() : Math.max(1, maxAttempts);
      // With the defaults, the fifth ordinary failure is terminal. An outage failure becomes
      // terminal only at the sixteenth attempt.
      boolean terminal = attempts >= budget;
      participant.setStatus(terminal ? "TRANSCRIPTION_FAILED" : "TRANSCRIPTION_RETRY");
      participant.setTranscriptionLastError(error);
      participant.setTranscriptionNextAttemptAt(
          terminal ? null : new Date(System.currentTimeMillis() + retryDelayMs(attempts)));
      participant.setUpdatedAt(new Date());
      participantRecordingRepository.save(participant);
      if (terminal) {
        // A permanently failed track must not keep its meeting from finalizing.
        meetingFinalizationCoordinator.onParticipantTerminal(participant.getRecordingId());
      }
      log.warn(
          "Participant transcript failed recordingId={} participantRecordingId={} attempt={} terminal={} nextAttemptAt={} error={}",
          participant.getRecordingId(),
          participant.getId(),
          attempts,
          terminal,
          participant.getTranscriptionNextAttemptAt(),
          e.getClass().getSimpleName());
    } finally {
      // Deleted on success and on failure. materializeTemporaryAudio already removes its own file
      // when it throws.
      if (temporaryFile != null) {
        try {
          Files.deleteIfExists(temporaryFile);
        } catch (IOException e) {
          log.debug("Could not delete participant transcription temp file", e);
        }
      }
    }
  }

  /**
   * Write one speaker's voice print off the finished audio. Best effort: a failure is logged by id
   * only and never affects the saved transcript.
   */
  private void captureVoice(
      LiveKitParticipantRecording participant, LiveKitRecording recording, Path audio) {
    if (voiceprintService == null || recording == null || audio == null) {
      return;
    }
    try {
      voiceprintService.captureParticipantVoice(recording, participant, audio);
    } catch (Exception e) {
      log.warn(
          "No voice print was taken for a participant; the transcript is unaffected. participantRecordingId={} errorType={}",
          participant.getId(),
          e.getClass().getSimpleName());
    }
  }

  /** Ceiling applied to outage-caused failures, so an outage can never create an unbounded loop. */
  public int attemptCeiling() {
    // With both settings at zero or below, the ceiling is still 1.
    return Math.max(1, Math.max(maxAttempts, maxTransientAttempts));
  }

  /**
   * Give back participant tracks that a provider outage pushed to {@code TRANSCRIPTION_FAILED},
   * judged by the classification of their last error.
   */
  public int reviveProviderOutageFailures() {
    int revived = 0;
    int ceiling = attemptCeiling();
    // Only rows still below the ceiling qualify. The attempt count is kept, so a revived row can
    // fail at most up to the ceiling again.
    for (LiveKitParticipantRecording participant
        : participantRecordingRepository.findByStatusAndTranscriptionAttemptsLessThan(
                "TRANSCRIPTION_FAILED", ceiling)) {
      // The decision rests on the stored "ClassName: message" text written by safeError.
      if (!VideoAiAutogenRetryState.isProviderOutage(participant.getTranscriptionLastError())) {
        continue;
      }
      participant.setStatus("TRANSCRIPTION_RETRY");
      participant.setTranscriptionNextAttemptAt(new Date());
      participant.setUpdatedAt(new Date());
      participantRecordingRepository.save(participant);
      revived++;
    }
    if (revived > 0) {
      log.warn("Revived participant transcriptions lost to a provider outage. count={}", revived);
    }
    return revived;
  }

  /** Operator re-queue path: reset terminal failed tracks for a recording. */
  public int retryFailedTracks(UUID recordingId) {
    if (recordingId == null) {
      return 0;
    }
    int reset = 0;
    for (LiveKitParticipantRecording participant :
        participantRecordingRepository.findByRecordingIdOrderByStartedAtAsc(recordingId)) {
      if (!"TRANSCRIPTION_FAILED".equals(participant.getStatus())) {
        continue;
      }
      participant.setStatus("TRANSCRIPTION_RETRY");
      // Resetting the count gives the operator's retry a full budget again.
      participant.setTranscriptionAttempts(0);
      participant.setTranscriptionNextAttemptAt(new Date());
      participant.setTranscriptionLastError(null);
      participant.setUpdatedAt(new Date());
      participantRecordingRepository.save(participant);
      reset++;
    }
    return reset;
  }

  /** Capped exponential backoff, at most six hours between attempts. */
  private long retryDelayMs(int attempts) {
    long base = Math.max(10_000L, retryBaseDelayMs);
    // The exponent is attempts - 1, clamped to 0..6, so the delay grows at most 64-fold. The
    // six-hour cap only binds when the base exceeds 337.5 seconds; for example, a 10-minute base
    // gives 640 minutes, which is capped to 360.
    int exponent = Math.max(0, Math.min(6, attempts - 1));
    long delay = base * (1L << exponent);
    return Math.min(6 * 60L * 60L * 1000L, delay);
  }

  private static String safeError(Exception error) {
    String message = error.getMessage() == null ? "" : error.getMessage();
    String value = error.getClass().getSimpleName() + ": " + message;
    // Capped at 1024 characters to fit the VARCHAR(1024) transcription_last_error column.
    return value.length() <= 1024 ? value : value.substring(0, 1024);
  }

  private boolean deleteTechnicalParticipantAudio(String fileUrl) {
    try {
      FileStorageType storageType =
          isS3(fileUrl) || config.isUseAws() ? FileStorageType.S3 : FileStorageType.LOCAL;
      String storageKey = storageKey(fileUrl);
      if (storageKey == null || storageKey.isBlank()) {
        return false;
      }
      contentStorageService.permanentlyDeleteFileBytes(storageKey, storageType);
      log.info("Deleted technical participant audio storageType={} storageKey={}", storageType, storageKey);
      return true;
    } catch (Exception e) {
      log.warn(
          "Could not delete technical participant audio after transcript error={}",
          e.getClass().getSimpleName());
      return false;
    }
  }

  /**
   * The transcription client takes a {@link Path}, so copy the audio to a temporary file, streaming
   * it from storage when it is not a readable local file.
   */
  private Path materializeTemporaryAudio(String fileUrl) throws IOException {
    // handedOver marks that the caller now owns the file and must delete it.
    Path temp = Files.createTempFile("layers-participant-audio-", ".ogg");
    boolean handedOver = false;
    try {
      // A readable absolute local file is copied directly. Path.of can throw on URL shapes, and
      // the catch sends those to storage.
      if (fileUrl != null && !fileUrl.toLowerCase(Locale.ROOT).startsWith("s3://")) {
        try {
          Path local = Path.of(fileUrl);
          if (local.isAbsolute() && Files.isRegularFile(local) && Files.isReadable(local)) {
            Files.copy(local, temp, StandardCopyOption.REPLACE_EXISTING);
            handedOver = true;
            return temp;
          }
        } catch (RuntimeException ignored) {
          // Non-local URI shapes use the storage abstraction below.
        }
      }
      FileStorageType storageType =
          isS3(fileUrl) || config.isUseAws() ? FileStorageType.S3 : FileStorageType.LOCAL;
      String storageKey = storageKey(fileUrl);
      if (storageKey == null || storageKey.isBlank()) {
        throw new IOException("Participant recording storage key is missing");
      }
      StreamedContent content = open(storageKey, storageType);
      try (InputStream input = content.stream()) {
        Files.copy(input, temp, StandardCopyOption.REPLACE_EXISTING);
      }
      handedOver = true;
      return temp;
    } finally {
      // The temporary file is removed on every exit except a successful return.
      if (!handedOver) {
        try {
          Files.deleteIfExists(temp);
        } catch (IOException ignored) {
          // The failure being propagated is more useful than a cleanup error.
        }
      }
    }
  }

  private StreamedContent open(String storageKey, FileStorageType storageType) throws IOException {
    return contentStorageService
        .openFileStream(storageKey, storageType)
        .orElseThrow(() -> new IOException("Participant recording file is unavailable"));
  }

  private static boolean isS3(String value) {
    return value != null && value.toLowerCase(Locale.ROOT).startsWith("s3://");
  }

  /** Derive a storage key from either an S3 URI or the provider location path. */
  public static String storageKey(String value) {
    if (value == null || value.isBlank()) {
      return null;
    }
    String lower = value.toLowerCase(Locale.ROOT);
    if (lower.startsWith("s3://")) {
      String remainder = value.substring("s3://".length());
      int slash = remainder.indexOf('/');
      return slash >= 0 ? remainder.substring(slash + 1) : remainder;
    }
    if (lower.startsWith("http://") || lower.startsWith("https://")) {
      try {
        String path = URI.create(value).getPath();
        // Keep the path from the LiveKit recording namespace onward when it is present.
        String recordingPrefix = "livekit-recordings/";
        int recordingStart = path == null ? -1 : path.indexOf(recordingPrefix);
        if (recordingStart >= 0) {
          return path.substring(recordingStart);
        }
        if (path != null && !path.isBlank()) {
          return path.startsWith("/") ? path.substring(1) : path;
        }
      } catch (IllegalArgumentException ignored) {
        // Fall through to the plain-key handling below.
      }
    }
    // Relative values are treated as keys as they are.
    if (!value.startsWith("/")) {
      return value;
    }
    // Backslashes are normalized only for the prefix search. Without the prefix, only the file
    // name is kept, so "/tmp/x/p.ogg" gives "p.ogg".
    String normalized = value.replace('\\', '/');
    String recordingPrefix = "livekit-recordings/";
    int recordingStart = normalized.indexOf(recordingPrefix);
    if (recordingStart >= 0) {
      return normalized.substring(recordingStart);
    }
    try {
      return Path.of(value).getFileName().toString();
    } catch (RuntimeException ignored) {
      return value;
    }
  }

  static String storageKey(LivekitEgress.FileInfo fileInfo) {
    if (fileInfo == null) {
      return null;
    }
    // A relative filename is used as the object key directly.
    String filename = fileInfo.getFilename();
    if (filename != null && !filename.isBlank() && !filename.startsWith("/")) {
      return filename;
    }
    String location = fileInfo.getLocation();
    if (location != null && location.toLowerCase(java.util.Locale.ROOT).startsWith("s3://")) {
      return storageKey(location);
    }
    return storageKey(filename != null && !filename.isBlank() ? filename : location);
  }
}
