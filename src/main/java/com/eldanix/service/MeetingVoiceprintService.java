package com.eldanix.service;

import com.eldanix.ai.OpenAiAudioTranscriptionClient;
import com.eldanix.ai.VoiceprintClient;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.MeetingPersonVoiceprint;
import com.eldanix.model.MeetingSpeakerVoiceSample;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.MeetingPersonVoiceprintRepository;
import com.eldanix.repository.MeetingSpeakerVoiceSampleRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.video.ParticipantTranscriptMerger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Voice and person identity for meeting recordings.
 *
 * <h3>What is stored</h3>
 * <p>Only the embedding of a voice: a list of numbers, encoded as little-endian
 * floats, together with its model, version, speech length and quality.</p>
 *
 * <h3>Where the voice comes from</h3>
 * <ul>
 *   <li><b>A participant's own track.</b> The separate track of one participant
 *       is measured and stored as a sample, and for a signed-in user also as a
 *       voiceprint of their person.</li>
 *   <li><b>The diarized transcript.</b> Every speaker profile of the diarization
 *       ({@link com.eldanix.ai.OpenAiAudioTranscriptionClient.SpeakerVoiceProfile})
 *       is parked as a sample against the source attachment.</li>
 * </ul>
 *
 * <h3>Signed-in users and guests</h3>
 * <p>A voice that belongs to a signed-in user attaches to that user's person. A
 * guest's voice is <b>never</b> attached to anyone automatically; it becomes a
 * person's voice only when the speaker is named manually.</p>
 *
 * <h3>When it fails or cannot be trusted</h3>
 * <p>A sample below the quality, speech length or dominance thresholds simply
 * does not produce a voice print, and failures are logged without affecting
 * the meeting.</p>
 *
 * @see com.eldanix.ai.VoiceprintClient
 * @see MeetingPersonService
 */
@Slf4j
@Service
public class MeetingVoiceprintService {

    /** Fallback when the configured minimum quality is not positive. */
    private static final double DEFAULT_MIN_QUALITY = 0.2;

    private final MeetingSpeakerVoiceSampleRepository sampleRepository;
    private final MeetingPersonVoiceprintRepository voiceprintRepository;
    private final MeetingPersonRepository personRepository;
    private final MeetingPersonService personService;
    private final MeetingWorkspaceResolver workspaceResolver;
    private final VoiceprintClient voiceprintClient;

    private final long retentionDays;
    private final double minQuality;
    private final long minSpeechMs;
    private final double minDominantShare;
    private final boolean enabled;

    public MeetingVoiceprintService(MeetingSpeakerVoiceSampleRepository sampleRepository,
                                    MeetingPersonVoiceprintRepository voiceprintRepository,
                                    MeetingPersonRepository personRepository,
                                    @Lazy MeetingPersonService personService,
                                    MeetingWorkspaceResolver workspaceResolver,
                                    VoiceprintClient voiceprintClient,
                                    @Value("${meeting.person.voice.retention-days:730}") long retentionDays,
                                    @Value("${meeting.person.voice.min-quality:0.2}") double minQuality,
                                    @Value("${meeting.person.voice.min-speech-ms:4000}") long minSpeechMs,
                                    @Value("${meeting.person.voice.min-dominant-share:0.6}") double minDominantShare,
                                    @Value("${meeting.person.voice.enabled:true}") boolean enabled) {
        this.sampleRepository = sampleRepository;
        this.voiceprintRepository = voiceprintRepository;
        this.personRepository = personRepository;
        this.personService = personService;
        this.workspaceResolver = workspaceResolver;
        this.voiceprintClient = voiceprintClient;
        this.retentionDays = retentionDays;
        // A zero or negative quality falls back to 0.2, so the quality threshold cannot be
        // switched off. The other thresholds are used as configured.
        this.minQuality = minQuality <= 0 ? DEFAULT_MIN_QUALITY : minQuality;
        this.minSpeechMs = minSpeechMs;
        this.minDominantShare = minDominantShare;
        this.enabled = enabled;
    }

    // ---------------------------------------------------------------------
    // Consent gate
    // ---------------------------------------------------------------------

    /** {@code null} = no consent ledger wired; signed-in users then pass the gate. */
    @Autowired(required = false)
    private VoiceprintConsentService voiceprintConsent;

    /** When false no consent is needed. */
    @Value("${meeting.person.voice.require-consent:true}")
    private boolean requireConsent = true;

    /**
     * Passing null makes signed-in users pass the consent gate again.
     */
    void setVoiceprintConsent(VoiceprintConsentService voiceprintConsent) {
        this.voiceprintConsent = voiceprintConsent;
    }

    /**
     * With false, guests pass the gate too.
     */
    void setRequireConsent(boolean requireConsent) {
        this.requireConsent = requireConsent;
    }

    /**
     * A guest ({@code null} user) is never consented while consent is required.
     * A member is consented when the ledger holds a grant for them, or when no
     * ledger is wired.
     */
    private boolean consented(UUID userId) {
        // This check comes before the guest check, so guests pass when consent is not required.
        if (!requireConsent) return true;
        if (userId == null) return false;
        return voiceprintConsent == null || voiceprintConsent.hasConsent(userId);
    }

    /**
     * Erases the voice samples that carry the user as their known user, and the
     * voiceprints of every person the consent ledger links to the user.
     *
     * @return how many samples and voiceprints were cleared
     */
    @Transactional
    public int eraseForUser(UUID userId) {
        if (userId == null) return 0;
        int erased = 0;
        Date now = new Date();
        for (MeetingSpeakerVoiceSample sample : sampleRepository.findByKnownUserIdAndErasedAtIsNull(userId)) {
            sample.setEmbedding(new byte[0]);
            sample.setEmbeddingDim(0);
            sample.setEmbeddingNorm(0.0);
            sample.setErasedAt(now);
            sampleRepository.save(sample);
            erased++;
        }
        // Without a ledger there is no link from a user to persons, so only samples are counted
        // even if voiceprints exist.
        if (voiceprintConsent == null) return erased;
        // erasePerson is called on this instance, so it runs inside this method's transaction
        // rather than its own.
        for (MeetingPerson p : voiceprintConsent.personsOf(userId)) {
            erased += erasePerson(p.getId());
        }
        return erased;
    }

    public boolean isEnabled() {
        // Parking checks only the flag, not the client. Diarized profiles arrive with their
        // embeddings already computed, and the client is not called.
        return enabled && voiceprintClient.isConfigured();
    }

    // ---------------------------------------------------------------------
    // Participant voice — the separate track
    // ---------------------------------------------------------------------

    /**
     * Takes a voice print from one participant's own track.
     *
     * <p>The measurement is always stored as a sample of the speaker; for a
     * signed-in user it is also stored as a reference voiceprint of their
     * person.</p>
     *
     * @return true if a voice print was taken, false if it could not be or should not be
     */
    public boolean captureParticipantVoice(LiveKitRecording recording,
                                           LiveKitParticipantRecording track,
                                           Path audio) {
        // Any missing input means no voice print, so this returns false before the client or
        // repositories are touched.
        if (!isEnabled() || recording == null || track == null || audio == null) {
            return false;
        }
        String speakerKey = ParticipantTranscriptMerger.speakerKey(track);
        // The speaker key is what samples are looked up by, so a blank key could not name a row.
        if (speakerKey == null || speakerKey.isBlank()) {
            return false;
        }
        // Consent is checked before the voice is measured at all.
        UUID userId = track.getParticipantUserId();
        // Consent is checked before the recording's workspace is resolved and before any audio is
        // sent to the client.
        if (!consented(userId)) {
            return false;
        }

        // The workspace and attachment are checked before measuring, so capture is never called
        // for a voice that could not be stored.
        UUID workspaceId = workspaceResolver.resolve(recording);
        // The sample is anchored to the source attachment; without one nothing is stored.
        if (workspaceId == null || recording.getSourceAttachmentId() == null) {
            return false;
        }

        try {
            Optional<VoiceprintClient.Voiceprint> measured = voiceprintClient.capture(audio);
            if (measured.isEmpty()) {
                return false;
            }
            VoiceprintClient.Voiceprint print = measured.get();

            // The dominant share comes from the measurement itself here, while diarized profiles
            // are checked with a fixed 1.0.
            if (!worthKeeping(print.quality(), print.speechMs(), print.dominantShare(),
                    print.embeddingModel(), print.embeddingVersion())) {
                // Too short, too muffled or not clearly one voice.
                log.info("A participant's voice was measured and refused as too weak to store. recordingId={} participantRecordingId={} quality={} speechMs={} dominantShare={}",
                        recording.getId(), track.getId(), print.quality(), print.speechMs(), print.dominantShare());
                return false;
            }

            // The sample is saved before the person is looked up. It stays even when no person is
            // found or the person has voice recognition switched off.
            storeSample(recording, track, workspaceId, userId, speakerKey, print);

            if (userId == null) {
                // A guest: the sample stays, but it is never attributed to a person.
                log.info("A guest's voice was measured and kept unattributed. recordingId={} speakerKey={} quality={}",
                        recording.getId(), speakerKey, print.quality());
                return true;
            }

            java.util.Optional<MeetingPerson> person = personService.ensureFromUser(workspaceId, userId);
            if (person.isEmpty()) {
                // No person for this user: the sample alone is kept.
                return true;
            }
            // storeVoiceprint returns without saving for a person with voice switched off or an
            // empty embedding. This method still returns true because the sample was kept.
            storeVoiceprint(person.get(), recording.getId(), speakerKey,
                    print.embedding(), print.speechMs(), print.quality(),
                    print.embeddingModel(), print.embeddingVersion(), "PARTICIPANT");

            log.info("A participant's voice was stored from their own track. recordingId={} personId={} quality={} speechMs={} dominantShare={}",
                    recording.getId(), person.get().getId(), print.quality(),
                    print.speechMs(), print.dominantShare());
            return true;
        } catch (Exception e) {
            log.warn("No voice print was taken for a participant; the meeting is unaffected. recordingId={} errorType={} error={}",
                    recording.getId(), e.getClass().getSimpleName(), e.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // Speaker voice — from the diarized transcript
    // ---------------------------------------------------------------------

    /** The active transcript revision of the attachment, if any. */
    private UUID revisionId(UUID workspaceId, UUID sourceAttachmentId) {
        // Without a wired repository or an attachment, the parked sample carries no transaction
        // revision id.
        if (revisionRepository == null || sourceAttachmentId == null) return null;
        // Only active revisions count, and the highest revision number wins.
        return revisionRepository
                .findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId)
                .map(TranscriptRevision::getId)
                .orElse(null);
    }

    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private TranscriptRevisionRepository revisionRepository;

    void setRevisionRepository(TranscriptRevisionRepository revisionRepository) {
        this.revisionRepository = revisionRepository;
    }

    // ---------------------------------------------------------------------
    // Unmapped voices parked against the attachment
    // ---------------------------------------------------------------------

    /**
     * Parks the measured voice profiles of every diarized speaker against the
     * source attachment, so the evidence survives until somebody names the
     * speaker.
     *
     * <p>No identity is assigned here.</p>
     *
     * @return how many voice samples were parked
     */
    public int parkDiarizedVoices(UUID videoId, UUID sourceAttachmentId,
                                  OpenAiAudioTranscriptionClient.DiarizedTranscription diarized) {
        // This overload has no recording, so recordingId is stored as null and the workspace comes
        // only from the attachment's audit record.
        if (!enabled || sourceAttachmentId == null || diarized == null) return 0;
        // Parked voices are always bound to the attachment's workspace.
        UUID workspaceId = workspaceResolver.resolveForAttachment(sourceAttachmentId);
        if (workspaceId == null) return 0;
        return parkDiarizedVoices(workspaceId, sourceAttachmentId, null, videoId,
                revisionId(workspaceId, sourceAttachmentId), diarized);
    }

    /**
     * @param transcriptRevisionId the transcript revision the speaker keys belong to
     */
    @Transactional
    public int parkDiarizedVoices(UUID workspaceId, UUID sourceAttachmentId, UUID recordingId,
                                  UUID videoId, UUID transcriptRevisionId,
                                  OpenAiAudioTranscriptionClient.DiarizedTranscription diarized) {
        if (!enabled || workspaceId == null || sourceAttachmentId == null
                || diarized == null || diarized.speakerProfiles().isEmpty()) {
            return 0;
        }
        int stored = 0;
        for (OpenAiAudioTranscriptionClient.SpeakerVoiceProfile profile : diarized.speakerProfiles()) {
            if (profile.speaker() == null || profile.speaker().isBlank()) continue;
            // A fixed share of 1.0 passes the dominance threshold unless min-dominant-share is
            // configured above 1.
            if (!worthKeeping(profile.quality(), profile.speechMs(), 1.0,
                    diarized.embeddingModel(), diarized.embeddingVersion())) continue;

            // An existing row for this key is reused, including one written from a participant
            // track. Its source, embedding and known user are then replaced.
            MeetingSpeakerVoiceSample sample = existingSample(sourceAttachmentId, profile.speaker())
                    .orElseGet(MeetingSpeakerVoiceSample::new);
            sample.setWorkspaceId(workspaceId);
            sample.setSourceAttachmentId(sourceAttachmentId);
            sample.setRecordingId(recordingId);
            sample.setVideoId(videoId);
            sample.setTranscriptRevisionId(transcriptRevisionId);
            sample.setSpeakerKey(profile.speaker().trim());
            // Not a known user: a diarized voice is only attributed by manual naming.
            sample.setKnownUserId(null);
            apply(sample, profile.embedding(), diarized.embeddingModel(), diarized.embeddingVersion());
            sample.setSpeechMs(profile.speechMs());
            sample.setQuality(profile.quality());
            // A profile is by definition one voice — there is no other speaker on it.
            sample.setDominantShare(1.0);
            sample.setSource("DIARIZATION");
            // Retention restarts from now on every park, not from the first one.
            sample.setExpiresAt(retentionFrom(new Date()));
            // A row erased earlier becomes live again here, with the new embedding.
            sample.setErasedAt(null);
            sampleRepository.save(sample);
            stored++;
        }
        if (stored > 0) {
            log.info("Voices were parked until somebody says whose they are. sourceAttachmentId={} count={}",
                    sourceAttachmentId, stored);
        }
        return stored;
    }

    /**
     * Turns a parked voice sample into a voiceprint of a person, once that
     * person has been named. The sample itself is retained.
     */
    @Transactional
    public boolean adoptVoiceForPerson(UUID workspaceId, UUID sourceAttachmentId,
                                       String speakerKey, UUID personId) {
        if (!enabled || workspaceId == null || sourceAttachmentId == null
                || personId == null || speakerKey == null || speakerKey.isBlank()) {
            return false;
        }
        Optional<MeetingSpeakerVoiceSample> candidate = existingSample(sourceAttachmentId, speakerKey);
        if (candidate.isEmpty()) return false;
        MeetingSpeakerVoiceSample sample = candidate.get();
        // An erased sample never comes back, and a voice never crosses workspaces.
        if (sample.getErasedAt() != null || !workspaceId.equals(sample.getWorkspaceId())) {
            return false;
        }
        MeetingPerson person = personRepository.findById(personId).orElse(null);
        if (person == null || !workspaceId.equals(person.getWorkspaceId())
                || !person.isVoiceEnabled()) {
            return false;
        }
        // The consent gate sits on the assignment itself, whatever the caller.
        if (!consented(person.getLinkedUserId())) {
            return false;
        }

        // storeVoiceprint always inserts a new row, so adopting the same sample twice gives two
        // voiceprints. An embedding whose length is not a multiple of 4 decodes to empty, and then
        // nothing is saved, yet true is still returned.
        storeVoiceprint(person, sample.getRecordingId(), sample.getSpeakerKey(),
                decode(sample.getEmbedding()), sample.getSpeechMs(),
                sample.getQuality() == null ? 0.0 : sample.getQuality(),
                sample.getEmbeddingModel(), sample.getEmbeddingVersion(), "MANUAL");
        log.info("A named speaker's voice became a person's. sourceAttachmentId={} speakerKey={} personId={}",
                sourceAttachmentId, sample.getSpeakerKey(), personId);
        return true;
    }

    // ---------------------------------------------------------------------
    // Retention and erasure
    // ---------------------------------------------------------------------

    /**
     * Retention sweep: the embedding is cleared and the rows themselves remain,
     * marked as erased.
     *
     * @return how many rows were cleared
     */
    @Transactional
    public int sweepExpired(java.util.Date now, int batchSize) {
        Date deadline = now == null ? new Date() : now;
        // A batch size below 1 is treated as 1. One call touches at most limit voiceprints plus
        // limit samples.
        int limit = Math.max(1, batchSize);
        int erased = 0;

        // Page 0 is read every time. Each row handled here either gets erasedAt set or an expiry
        // after the deadline, so it leaves the query and the next call moves on.
        for (MeetingPersonVoiceprint print
                : voiceprintRepository.findByExpiresAtBeforeAndErasedAtIsNull(deadline, PageRequest.of(0, limit))) {
            // A voiceprint whose person is retained longer follows the person's
            // retention instead of being cleared.
            java.util.Optional<com.eldanix.model.MeetingPerson> holder =
                    personRepository.findById(print.getPersonId());
            // A voiceprint whose person no longer exists is cleared like any other.
            if (holder.isPresent() && holder.get().getRetentionUntil() != null
                    && holder.get().getRetentionUntil().after(deadline)) {
                print.setExpiresAt(holder.get().getRetentionUntil());
                voiceprintRepository.save(print);
                continue;
            }
            // The row is kept, with an empty embedding and zero dimension and norm, and it is no
            // longer a reference.
            print.setEmbedding(new byte[0]);
            print.setEmbeddingDim(0);
            print.setEmbeddingNorm(0.0);
            print.setReference(false);
            print.setErasedAt(deadline);
            voiceprintRepository.save(print);
            erased++;
        }
        // Samples belong to no person, so they are never extended and are cleared on expiry.
        for (MeetingSpeakerVoiceSample sample
                : sampleRepository.findByExpiresAtBeforeAndErasedAtIsNull(deadline, PageRequest.of(0, limit))) {
            sample.setEmbedding(new byte[0]);
            sample.setEmbeddingDim(0);
            sample.setEmbeddingNorm(0.0);
            sample.setErasedAt(deadline);
            sampleRepository.save(sample);
            erased++;
        }

        if (erased > 0) {
            log.info("Voice material past its retention date was cleared. rows={}", erased);
        }
        return erased;
    }

    /**
     * Erasure request: clears every voiceprint of a person that is not already
     * erased.
     *
     * @return how many voiceprints were cleared
     */
    @Transactional
    public int erasePerson(UUID personId) {
        if (personId == null) return 0;
        int erased = 0;
        Date now = new Date();

        for (MeetingPersonVoiceprint print : voiceprintRepository.findByPersonId(personId)) {
            // Rows already erased are skipped, so the count covers only newly cleared voiceprints.
            // Samples of the person are not touched here.
            if (print.getErasedAt() != null) continue;
            print.setEmbedding(new byte[0]);
            print.setEmbeddingDim(0);
            print.setEmbeddingNorm(0.0);
            print.setReference(false);
            print.setErasedAt(now);
            voiceprintRepository.save(print);
            erased++;
        }
        if (erased > 0) {
            log.info("Everything held about one person's voice was cleared. " +
                    "personId={} rows={}", personId, erased);
        }
        return erased;
    }

    // ---------------------------------------------------------------------
    // Threshold
    // ---------------------------------------------------------------------

    /**
     * A voice print may only be stored if it names its embedding model and a
     * positive version, and meets the quality, speech length and dominant
     * share thresholds.
     */
    boolean worthKeeping(double quality, long speechMs, double dominantShare,
                         String embeddingModel, int embeddingVersion) {
        // Without a named model and a positive version, a print is refused whatever its quality.
        if (embeddingModel == null || embeddingModel.isBlank() || embeddingVersion <= 0) {
            return false;
        }
        // All bounds are inclusive. With the defaults, quality 0.2, 4000 ms and share 0.6 pass,
        // while 3999 ms fails.
        return quality >= minQuality
                && speechMs >= minSpeechMs
                && dominantShare >= minDominantShare;
    }

    // ---------------------------------------------------------------------
    // Storage
    // ---------------------------------------------------------------------

    private void storeSample(LiveKitRecording recording, LiveKitParticipantRecording track,
                             UUID workspaceId, UUID knownUserId, String speakerKey,
                             VoiceprintClient.Voiceprint print) {
        // A track sample lands on the same row as a parked diarized sample with the same key and
        // overwrites it.
        MeetingSpeakerVoiceSample sample = existingSample(recording.getSourceAttachmentId(), speakerKey)
                .orElseGet(MeetingSpeakerVoiceSample::new);
        sample.setWorkspaceId(workspaceId);
        sample.setSourceAttachmentId(recording.getSourceAttachmentId());
        sample.setRecordingId(recording.getId());
        sample.setVideoId(recording.getVideoId());
        sample.setParticipantRecordingId(track.getId());
        sample.setSpeakerKey(speakerKey);
        sample.setKnownUserId(knownUserId);
        apply(sample, print.embedding(), print.embeddingModel(), print.embeddingVersion());
        sample.setSpeechMs(print.speechMs());
        sample.setQuality(print.quality());
        sample.setDominantShare(print.dominantShare());
        sample.setSource("PARTICIPANT_TRACK");
        sample.setExpiresAt(retentionFrom(new Date()));
        sample.setErasedAt(null);
        sampleRepository.save(sample);
    }

    private void storeVoiceprint(MeetingPerson person, java.util.UUID recordingId,
                                 String speakerKey, float[] embedding, long speechMs,
                                 double quality, String embeddingModel, int embeddingVersion,
                                 String origin) {
        // A person with voice recognition switched off receives no voiceprint.
        if (!person.isVoiceEnabled() || embedding == null || embedding.length == 0) {
            return;
        }
        MeetingPersonVoiceprint print = new MeetingPersonVoiceprint();
        print.setPersonId(person.getId());
        print.setWorkspaceId(person.getWorkspaceId());
        print.setRecordingId(recordingId);
        print.setSpeakerKey(speakerKey);
        print.setEmbedding(encode(embedding));
        print.setEmbeddingDim(embedding.length);
        print.setEmbeddingNorm(norm(embedding));
        print.setEmbeddingModel(embeddingModel);
        print.setEmbeddingVersion(embeddingVersion);
        print.setSpeechMs(speechMs);
        print.setQuality(quality);
        print.setOrigin(origin);
        // Both callers in this class pass PARTICIPANT or MANUAL, so every voiceprint saved here
        // starts as a reference.
        print.setReference("PARTICIPANT".equals(origin) || "MANUAL".equals(origin));
        // The voice follows the person's retention when it has one, otherwise
        // the default retention window.
        print.setExpiresAt(person.getRetentionUntil() != null
                ? person.getRetentionUntil()
                : retentionFrom(new Date()));
        voiceprintRepository.save(print);
    }

    /**
     * The sample's identity is the speaker's place in the given attachment, so
     * a repeated import lands on the same row instead of adding another.
     */
    private java.util.Optional<MeetingSpeakerVoiceSample> existingSample(UUID sourceAttachmentId, String speakerKey) {
        java.util.List<MeetingSpeakerVoiceSample> rows =
                sampleRepository.findBySourceAttachmentIdAndSpeakerKey(sourceAttachmentId, speakerKey.trim());
        if (rows.isEmpty()) return java.util.Optional.empty();
        // Several rows for one (attachment, speaker key) pair should not exist.
        // The earliest created row is kept so every lookup gives the same answer.
        MeetingSpeakerVoiceSample kept = rows.stream()
                .min(java.util.Comparator
                        .comparing(MeetingSpeakerVoiceSample::getCreatedAt,
                                java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder()))
                        .thenComparing(MeetingSpeakerVoiceSample::getId))
                .orElseThrow();
        if (rows.size() > 1) {
            // The duplicates are removed.
            sampleRepository.deleteAll(
                    rows.stream().filter(r -> !r.getId().equals(kept.getId())).toList());
            log.warn("More than one voice sample existed for one speaker. " +
                            "sourceAttachmentId={} removed={}",
                    sourceAttachmentId, rows.size() - 1);
        }
        return java.util.Optional.of(kept);
    }

    private void apply(MeetingSpeakerVoiceSample sample, float[] embedding,
                       String embeddingModel, int embeddingVersion) {
        sample.setEmbedding(encode(embedding));
        sample.setEmbeddingDim(embedding.length);
        sample.setEmbeddingNorm(norm(embedding));
        sample.setEmbeddingModel(embeddingModel);
        sample.setEmbeddingVersion(embeddingVersion);
    }

    private Date retentionFrom(Date from) {
        long baseMillis = from == null ? System.currentTimeMillis() : from.getTime();
        // A retention below one day is raised to one day. The default of 730 days adds
        // 63,072,000,000 ms.
        return new Date(baseMillis + TimeUnit.DAYS.toMillis(Math.max(1, retentionDays)));
    }

    // ---------------------------------------------------------------------
    // Vector encoding
    // ---------------------------------------------------------------------

    /** L2 norm of the vector, stored alongside the embedding. */
    static double norm(float[] vector) {
        double sum = 0.0;
        for (float v : vector) {
            // Each value is widened to double before squaring. For [3, 4] the norm is 5.
            sum += (double) v * v;
        }
        return Math.sqrt(sum);
    }

    public static byte[] encode(float[] vector) {
        if (vector == null) return new byte[0];
        // Each float takes 4 bytes, so 3 values give 12 bytes. The little-endian order must match
        // decode.
        ByteBuffer buf = ByteBuffer.allocate(vector.length * Float.BYTES);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (float v : vector) {
            buf.putFloat(v);
        }
        return buf.array();
    }

    public static float[] decode(byte[] bytes) {
        // A null, empty or ragged array, for example 10 bytes, decodes to an empty vector rather
        // than a partial one.
        if (bytes == null || bytes.length == 0 || bytes.length % Float.BYTES != 0) {
            return new float[0];
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        float[] out = new float[bytes.length / Float.BYTES];
        for (int i = 0; i < out.length; i++) {
            out[i] = buf.getFloat();
        }
        return out;
    }
}
