package com.eldanix.service;

import com.eldanix.model.MeetingPerson;
import com.eldanix.model.MeetingPersonPortrait;
import com.eldanix.model.MeetingSpeakerBinding;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.model.User;
import com.eldanix.repository.MeetingPersonPortraitRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.MeetingSpeakerBindingRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;
import com.eldanix.repository.UserRepository;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The catalogue of people as they appear in meetings.
 *
 * These are people rather than accounts: a person can be seen in meetings
 * without ever registering, and may later be linked to an account by hand,
 * by the call's own participant data, or through an invitation that the
 * registration answers.
 */
@Service
@Slf4j
public class MeetingPersonService {

    private final MeetingPersonRepository personRepository;
    private final MeetingSpeakerBindingRepository bindingRepository;
    private final UserRepository userRepository;

    /** Optional; without it no meeting portraits are kept or read. */
    @Autowired(required = false)
    private MeetingPersonPortraitRepository portraitRepository;

    /** Its voiceprint moves with the name when someone is bound to a card. */
    @Autowired(required = false)
    private MeetingVoiceprintService voiceprintService;

    /**
     * Sets retentionUntil on every card, counted from its latest sighting. The default is 730
     * days.
     */
    private final long voiceRetentionDays;

    /**
     * Optional. Reconciliation has nothing to compare a binding against
     * without the transcripts, and then does nothing.
     */
    @Autowired(required = false)
    private TranscriptRevisionRepository revisionRepository;

    @Autowired(required = false)
    private TranscriptSegmentRepository segmentRepository;

    public MeetingPersonService(MeetingPersonRepository personRepository,
                                MeetingSpeakerBindingRepository bindingRepository,
                                UserRepository userRepository,
                                @Value("${meeting.person.voice.retention-days:730}") long voiceRetentionDays) {
        this.personRepository = personRepository;
        this.bindingRepository = bindingRepository;
        this.userRepository = userRepository;
        this.voiceRetentionDays = voiceRetentionDays;
    }

    /**
     * Package-visible way to set an optional collaborator that injection leaves null when no bean
     * exists.
     */
    void setPortraitRepository(MeetingPersonPortraitRepository portraitRepository) {
        this.portraitRepository = portraitRepository;
    }

    void setTranscriptRepositories(TranscriptRevisionRepository revisionRepository,
                                   TranscriptSegmentRepository segmentRepository) {
        this.revisionRepository = revisionRepository;
        this.segmentRepository = segmentRepository;
    }

    void setVoiceprintService(MeetingVoiceprintService voiceprintService) {
        this.voiceprintService = voiceprintService;
    }

    /**
     * Find this name's card in the workspace, or start one.
     *
     * When several rows match, the oldest usable one is taken rather than
     * merging them.
     */
    @Transactional
    public Optional<MeetingPerson> ensurePerson(UUID workspaceId, String displayName) {
        String nameKey = NameKeys.nameKey(displayName);
        // A name whose key is empty makes no card.
        if (workspaceId == null || nameKey.isEmpty()) {
            return Optional.empty();
        }
        // Merged and ERASED rows are skipped. A name whose only rows are those gets a fresh card
        // below.
        Optional<MeetingPerson> existing = canonical(
                personRepository.findByWorkspaceIdAndNameKeyOrderByCreatedAtAscIdAsc(workspaceId, nameKey));
        if (existing.isPresent()) {
            return Optional.of(seenAgain(existing.get()));
        }
        MeetingPerson person = new MeetingPerson();
        person.setWorkspaceId(workspaceId);
        person.setDisplayName(displayName.trim());
        person.setNameKey(nameKey);
        person.setAppearanceCount(1);
        // A new card must already carry firstSeenAt; retentionFrom calls toInstant on it.
        person.setLastSeenAt(person.getFirstSeenAt());
        // With the default of 730 days, the card is kept until 730 days after it was first seen.
        // seenAgain restarts the count at every later sighting.
        person.setRetentionUntil(retentionFrom(person.getFirstSeenAt()));
        person.setConsentRecordedAt(person.getFirstSeenAt());
        MeetingPerson saved = personRepository.save(person);
        log.info("A person was seen in a meeting. workspaceId={} personId={}", workspaceId, saved.getId());
        return Optional.of(saved);
    }

    /**
     * Make sure the card of a registered account exists, named after the
     * account when it has a name.
     */
    @Transactional
    public Optional<MeetingPerson> ensureFromUser(UUID workspaceId, UUID userId) {
        if (workspaceId == null || userId == null) {
            return Optional.empty();
        }
        Optional<MeetingPerson> existing = canonical(
                personRepository.findByWorkspaceIdAndLinkedUserIdOrderByCreatedAtAscIdAsc(workspaceId, userId));
        if (existing.isPresent()) {
            return Optional.of(seenAgain(existing.get()));
        }
        // An account without a name gives a card with null name and name key. Name lookups never
        // find it; only its linked account does.
        String name = userRepository.findById(userId).map(User::getName).orElse(null);
        MeetingPerson person = new MeetingPerson();
        person.setWorkspaceId(workspaceId);
        person.setDisplayName(name);
        // A missing or empty key is stored as null.
        person.setNameKey(emptyToNull(NameKeys.nameKey(name)));
        person.setAppearanceCount(1);
        person.setLastSeenAt(person.getFirstSeenAt());
        person.setRetentionUntil(retentionFrom(person.getFirstSeenAt()));
        person.setConsentRecordedAt(person.getFirstSeenAt());
        person.setLinkedUserId(userId);
        person.setLinkedAt(new Date());
        person.setLinkOrigin("PARTICIPANT");
        return Optional.of(personRepository.save(person));
    }

    /**
     * Put a name to a speaker of one meeting as a human decision.
     */
    @Transactional
    public Optional<MeetingSpeakerBinding> bindSpeaker(UUID workspaceId, UUID recordingId,
                                                       UUID videoId, UUID sourceAttachmentId,
                                                       UUID transcriptRevisionId, String speakerKey,
                                                       UUID personId, UUID actorId) {
        if (workspaceId == null || sourceAttachmentId == null || personId == null
                || speakerKey == null || speakerKey.isBlank()) {
            return Optional.empty();
        }
        String key = speakerKey.trim();
        MeetingPerson person = personRepository.findById(personId).orElse(null);
        // A card from another workspace is treated as not found.
        if (person == null || !workspaceId.equals(person.getWorkspaceId())) {
            return Optional.empty();
        }
        // Keep the oldest binding for this speaker of this meeting and
        // delete any others. Scoped to this meeting: two different meetings
        // may both have a speaker 0, and those are different voices.
        List<MeetingSpeakerBinding> all =
                bindingRepository.findBySourceAttachmentIdAndSpeakerKey(sourceAttachmentId, key);
        // Reusing the oldest row keeps its id and createdAt stable across repeated binds. Rows
        // with no createdAt sort last.
        MeetingSpeakerBinding binding = all.stream()
                .min(java.util.Comparator.comparing(MeetingSpeakerBinding::getCreatedAt,
                                java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder()))
                        .thenComparing(MeetingSpeakerBinding::getId))
                .orElseGet(MeetingSpeakerBinding::new);
        // With a single row there is nothing to delete. With none, the new binding is created by
        // the save below.
        if (all.size() > 1) {
            List<MeetingSpeakerBinding> stale = all.stream()
                    .filter(b -> !b.getId().equals(binding.getId()))
                    .toList();
            bindingRepository.deleteAll(stale);
            log.warn("More than one binding existed for one speaker. sourceAttachmentId={} removed={}",
                    sourceAttachmentId, stale.size());
        }
        binding.setWorkspaceId(workspaceId);
        binding.setRecordingId(recordingId);
        binding.setVideoId(videoId);
        binding.setSourceAttachmentId(sourceAttachmentId);
        binding.setTranscriptRevisionId(transcriptRevisionId);
        binding.setSpeakerKey(key);
        binding.setPersonId(personId);
        binding.setOrigin("MANUAL");
        binding.setState("CONFIRMED");
        binding.setConfidence(1.0d);
        // actorId may be null. Origin MANUAL alone already keeps this binding out of the sweep.
        binding.setCreatedByUserId(actorId);
        // Rebinding a speaker the sweep had retired makes the name live again at once.
        binding.setRetiredAt(null);
        binding.setUpdatedAt(new Date());
        MeetingSpeakerBinding saved = bindingRepository.save(binding);
        person.setLastSeenAt(new Date());
        person.setUpdatedAt(new Date());
        personRepository.save(person);

        // The voice heard for this speaker now belongs to the named person.
        adoptVoice(workspaceId, sourceAttachmentId, key, personId);
        // And a portrait that was held for this speaker is now the person's.
        adoptPortrait(workspaceId, sourceAttachmentId, key, personId);
        return Optional.of(saved);
    }

    /**
     * Hand the voice heard for a speaker to the named person. A failure is
     * logged and does not undo the binding.
     */
    private void adoptVoice(UUID workspaceId, UUID sourceAttachmentId, String speakerKey, UUID personId) {
        if (voiceprintService == null) {
            return;
        }
        try {
            voiceprintService.adoptVoiceForPerson(workspaceId, sourceAttachmentId, speakerKey, personId);
        } catch (RuntimeException e) {
            // Only the exception type is logged.
            log.warn("A named speaker's voice was not adopted; the name itself is recorded. sourceAttachmentId={} errorType={}",
                    sourceAttachmentId, e.getClass().getSimpleName());
        }
    }

    /**
     * Give the named person the portrait that was held for that speaker.
     * A failure is logged and does not undo the binding.
     */
    private void adoptPortrait(UUID workspaceId, UUID sourceAttachmentId, String speakerKey, UUID personId) {
        // Every argument is checked again here because this also runs on its own, outside
        // bindSpeaker's checks.
        if (portraitRepository == null || workspaceId == null || sourceAttachmentId == null
                || personId == null || speakerKey == null || speakerKey.isBlank()) {
            return;
        }
        try {
            // A person who already has a portrait at this meeting keeps it.
            if (!portraitRepository.findBySourceAttachmentIdAndPersonId(sourceAttachmentId, personId).isEmpty()) {
                return;
            }
            for (MeetingPersonPortrait portrait :
                    portraitRepository.findBySourceAttachmentIdAndSpeakerKey(sourceAttachmentId, speakerKey.trim())) {
                // Skipped: rows with no image, rows already this person's, and rows from another
                // workspace.
                if (portrait.getAttachmentId() == null || personId.equals(portrait.getPersonId())
                        || !workspaceId.equals(portrait.getWorkspaceId())) {
                    continue;
                }
                portrait.setPersonId(personId);
                portrait.setUpdatedAt(new Date());
                portraitRepository.save(portrait);
                // The card takes the frame too, unless its photo was chosen by hand.
                setRecordingPortrait(personId, portrait.getAttachmentId(), portrait.getRecordingId());
                log.info("A named speaker's meeting portrait became a person's. sourceAttachmentId={} speakerKey={} personId={}",
                        sourceAttachmentId, speakerKey, personId);
            }
        } catch (RuntimeException e) {
            log.warn("A named speaker's portrait was not adopted; the name itself is recorded. sourceAttachmentId={} errorType={}",
                    sourceAttachmentId, e.getClass().getSimpleName());
        }
    }

    /**
     * Record who the speaker is because the call said so. Only done when
     * nothing is bound to that speaker yet.
     */
    @Transactional
    public Optional<MeetingSpeakerBinding> bindParticipantSpeaker(UUID workspaceId, UUID recordingId,
                                                                   UUID videoId, UUID sourceAttachmentId,
                                                                   String speakerKey, UUID personId) {
        if (workspaceId == null || sourceAttachmentId == null || personId == null
                || speakerKey == null || speakerKey.isBlank()) {
            return Optional.empty();
        }
        String key = speakerKey.trim();
        // Any row blocks this, including a REJECTED tombstone left by unbindSpeaker and a retired
        // row. A speaker someone un-named by hand therefore cannot be renamed from participant
        // data.
        if (!bindingRepository.findBySourceAttachmentIdAndSpeakerKey(sourceAttachmentId, key).isEmpty()) {
            // Someone already called that voice something, by hand or by an
            // earlier participant binding. Either way it is not ours to overwrite.
            return Optional.empty();
        }
        MeetingPerson person = personRepository.findById(personId).orElse(null);
        if (person == null || !workspaceId.equals(person.getWorkspaceId())) {
            return Optional.empty();
        }
        // With no author and origin PARTICIPANT, this binding passes isRetirable. The sweep may
        // retire it once the transcript loses the speaker.
        MeetingSpeakerBinding binding = new MeetingSpeakerBinding();
        binding.setWorkspaceId(workspaceId);
        binding.setRecordingId(recordingId);
        binding.setVideoId(videoId);
        binding.setSourceAttachmentId(sourceAttachmentId);
        binding.setSpeakerKey(key);
        binding.setPersonId(personId);
        binding.setOrigin("PARTICIPANT");
        binding.setState("CONFIRMED");
        binding.setConfidence(1.0d);
        binding.setUpdatedAt(new Date());
        MeetingSpeakerBinding saved = bindingRepository.save(binding);
        log.info("The call itself says who a speaker was. sourceAttachmentId={} personId={} origin={}",
                sourceAttachmentId, personId, "PARTICIPANT");
        return Optional.of(saved);
    }

    /**
     * Forget who a speaker is. One row is kept as a rejected tombstone so
     * the decision stays on record.
     *
     * Returns how many rows named this speaker before the call.
     */
    @Transactional
    public int unbindSpeaker(UUID sourceAttachmentId, String speakerKey) {
        if (sourceAttachmentId == null || speakerKey == null || speakerKey.isBlank()) {
            return 0;
        }
        // If more than one row names this speaker they are collapsed to a
        // single tombstone: the oldest is kept and marked rejected, the
        // others are deleted.
        List<MeetingSpeakerBinding> existing =
                bindingRepository.findBySourceAttachmentIdAndSpeakerKey(sourceAttachmentId, speakerKey.trim());
        if (existing.isEmpty()) {
            return 0;
        }
        // The oldest row survives as the tombstone and keeps its person id. speakerPersons reads
        // only CONFIRMED rows, so it names nobody.
        MeetingSpeakerBinding tombstone = existing.stream()
                .min(java.util.Comparator.comparing(MeetingSpeakerBinding::getCreatedAt,
                                java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder()))
                        .thenComparing(MeetingSpeakerBinding::getId))
                .orElseThrow();
        List<MeetingSpeakerBinding> stale = existing.stream()
                .filter(b -> !b.getId().equals(tombstone.getId()))
                .toList();
        if (!stale.isEmpty()) {
            bindingRepository.deleteAll(stale);
        }
        tombstone.setState("REJECTED");
        tombstone.setUpdatedAt(new Date());
        bindingRepository.save(tombstone);
        // Counts rows from before the collapse. Three rows give two deletions, one tombstone and a
        // return of 3.
        return existing.size();
    }

    /**
     * Retire the bindings that no longer describe anything, measured
     * against the newest active transcript revision.
     *
     * A binding whose speaker the transcript no longer has is set aside;
     * a retired binding whose speaker is back is restored. Nothing is
     * deleted.
     *
     * @return how many live bindings were retired
     */
    @Transactional
    public int reconcileMeeting(UUID sourceAttachmentId) {
        // Without both transcript repositories, nothing is compared and nothing changes.
        if (sourceAttachmentId == null || revisionRepository == null || segmentRepository == null) {
            return 0;
        }
        java.util.Optional<TranscriptRevision> active =
                revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId);
        if (active.isEmpty()) {
            return 0;
        }
        // Keys are trimmed on both sides, so " 0" in a binding matches "0" in a segment.
        Set<String> live = liveSpeakerKeys(active.get().getId());
        // A transcript with no speakers at all says nothing about who was
        // there, so nobody is retired on it.
        if (live.isEmpty()) {
            return 0;
        }

        int retired = 0;
        int revived = 0;
        Date now = new Date();
        // Reads every binding of the meeting, whatever its state, so tombstones are visited too.
        // isRetirable never selects them.
        for (MeetingSpeakerBinding binding : bindingRepository.findBySourceAttachmentId(sourceAttachmentId)) {
            String key = binding.getSpeakerKey() == null ? null : binding.getSpeakerKey().trim();
            boolean stillHasAVoice = key != null && live.contains(key);
            // Revival ignores isRetirable. Any retired binding whose speaker is back is restored,
            // whatever its origin or author.
            if (stillHasAVoice) {
                // A speaker that came back restores the name rather than forgetting it.
                if (binding.getRetiredAt() != null) {
                    binding.setRetiredAt(null);
                    binding.setUpdatedAt(now);
                    bindingRepository.save(binding);
                    revived++;
                }
                continue;
            }
            // Left alone, so its retiredAt keeps the time it was first retired.
            if (binding.getRetiredAt() != null) {
                continue; // already retired
            }
            if (isRetirable(binding)) {
                binding.setRetiredAt(now);
                binding.setUpdatedAt(now);
                bindingRepository.save(binding);
                retired++;
                log.info("A speaker binding named a voice this meeting no longer has. "
                                + "sourceAttachmentId={} speakerKey={} personId={} origin={}",
                        sourceAttachmentId, key, binding.getPersonId(), binding.getOrigin());
            }
        }
        if (retired > 0 || revived > 0) {
            log.info("Swept a meeting's speaker bindings against its transcript. sourceAttachmentId={} retired={} revived={} speakers={}",
                    sourceAttachmentId, retired, revived, live.size());
        }
        // Only retirements are counted; revived bindings show up in the log alone.
        return retired;
    }

    /**
     * Run {@link #reconcileMeeting} for every meeting of a workspace that
     * has bindings.
     *
     * @return how many bindings were retired
     */
    @Transactional
    public int reconcileWorkspace(UUID workspaceId) {
        if (workspaceId == null) {
            return 0;
        }
        int retired = 0;
        // reconcileMeeting is called on this instance, so it runs inside this method's transaction
        // rather than one of its own.
        for (UUID meeting : bindingRepository.findMeetingsWithBindings(workspaceId)) {
            retired += reconcileMeeting(meeting);
        }
        log.info("Swept a workspace's speaker bindings against its transcripts. workspaceId={} retired={}",
                workspaceId, retired);
        return retired;
    }

    private Set<String> liveSpeakerKeys(UUID revisionId) {
        Set<String> keys = new LinkedHashSet<>();
        for (TranscriptSegment segment : segmentRepository.findByRevisionIdOrderByOrdinalAsc(revisionId)) {
            String key = segment.getSpeakerKey() == null ? null : segment.getSpeakerKey().trim();
            if (key != null && !key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static boolean isRetirable(MeetingSpeakerBinding binding) {
        // Bindings made by hand, rejected ones, and ones with a recorded
        // author are never retired by the sweep.
        return !"MANUAL".equals(binding.getOrigin())
                && !"REJECTED".equals(binding.getState())
                && binding.getCreatedByUserId() == null;
    }

    /** Whether a binding has not been retired. */
    static boolean isLive(MeetingSpeakerBinding binding) {
        return binding != null && binding.getRetiredAt() == null;
    }

    /** Tie a card to an account that a human said was the same person. */
    @Transactional
    public Optional<MeetingPerson> linkAccount(UUID personId, UUID userId, UUID actorId, String origin) {
        if (personId == null || userId == null) {
            return Optional.empty();
        }
        // A card linked to a different account is left as it is and the result is empty. Linking
        // the same account again refreshes linkedAt, the actor and the origin.
        return personRepository.findById(personId)
                .filter(p -> p.getLinkedUserId() == null || p.getLinkedUserId().equals(userId))
                .map(p -> {
                    p.setLinkedUserId(userId);
                    p.setLinkedAt(new Date());
                    p.setLinkedByUserId(actorId);
                    // With no origin given, the link counts as a hand-made one.
                    p.setLinkOrigin(origin == null ? "MANUAL" : origin);
                    p.setUpdatedAt(new Date());
                    log.info("A person is an account now. personId={} userId={}", personId, userId);
                    return personRepository.save(p);
                });
    }

    /** Take the tie away without deleting the card. */
    @Transactional
    public Optional<MeetingPerson> unlinkAccount(UUID personId) {
        if (personId == null) {
            return Optional.empty();
        }
        return personRepository.findById(personId).map(p -> {
            // The invited email and invitation id stay on the card. A later bindOnRegistration for
            // that address can therefore link it again.
            p.setLinkedUserId(null);
            p.setLinkedAt(null);
            p.setLinkedByUserId(null);
            p.setLinkOrigin(null);
            p.setUpdatedAt(new Date());
            return personRepository.save(p);
        });
    }

    /** Record the email address a person was invited under. */
    @Transactional
    public Optional<MeetingPerson> invite(UUID personId, String email, UUID invitationId) {
        if (personId == null || email == null || email.isBlank()) {
            return Optional.empty();
        }
        return personRepository.findById(personId).map(p -> {
            p.setInvitedEmail(email.trim().toLowerCase(Locale.ROOT));
            // A null id keeps any invitation recorded earlier, while the address is always
            // replaced.
            if (invitationId != null) {
                p.setInvitationId(invitationId);
            }
            p.setUpdatedAt(new Date());
            return personRepository.save(p);
        });
    }

    /**
     * Edit a card. Every field is optional; a photo given here counts as
     * chosen by hand.
     */
    @Transactional
    public Optional<MeetingPerson> update(UUID personId, String displayName, UUID photoAttachmentId) {
        if (personId == null) {
            return Optional.empty();
        }
        return personRepository.findById(personId).map(person -> {
            if (displayName != null && !displayName.isBlank()) {
                person.setDisplayName(displayName.trim());
                // The key follows the new name, so byName and ensurePerson find the card under it
                // from now on. A name whose key is empty stores null.
                person.setNameKey(emptyToNull(NameKeys.nameKey(displayName)));
            }
            if (photoAttachmentId != null) {
                person.setPhotoAttachmentId(photoAttachmentId);
                // Once MANUAL, setRecordingPortrait leaves the photo alone. In this class, only
                // another photo given here changes it.
                person.setPhotoSource("MANUAL");
                // A chosen photo belongs to no recording, so portraitsOfMeeting does not treat it
                // as a frame from one.
                person.setPhotoRecordingId(null);
                person.setPhotoCapturedAt(new java.util.Date());
            }
            person.setUpdatedAt(new java.util.Date());
            return personRepository.save(person);
        });
    }

    /**
     * Give a card a portrait taken from a recording, unless its photo was
     * chosen by hand.
     */
    @Transactional
    public Optional<MeetingPerson> setRecordingPortrait(UUID personId, UUID photoAttachmentId, UUID recordingId) {
        // The filter below makes the result empty for a card whose photo was chosen by hand.
        if (personId == null || photoAttachmentId == null) {
            return Optional.empty();
        }
        return personRepository.findById(personId)
                // A photo somebody chose by hand is not replaced by a recording.
                .filter(person -> !"MANUAL".equals(person.getPhotoSource()))
                .map(person -> {
                    person.setPhotoAttachmentId(photoAttachmentId);
                    person.setPhotoSource("MEETING_RECORDING");
                    person.setPhotoRecordingId(recordingId);
                    person.setPhotoCapturedAt(new java.util.Date());
                    person.setUpdatedAt(new java.util.Date());
                    log.info("A person got a portrait from a recording. personId={} recordingId={}", personId, recordingId);
                    return personRepository.save(person);
                });
    }

    /**
     * Keep a portrait of a person at one meeting, with where in the grid
     * they sat. The card takes the portrait too unless its photo was chosen
     * by hand.
     */
    @Transactional
    public Optional<MeetingPersonPortrait> saveMeetingPortrait(UUID workspaceId, UUID recordingId,
                                                               UUID sourceAttachmentId, UUID personId,
                                                               UUID attachmentId, Double capturedAtSecond,
                                                               GridTile tile) {
        return saveMeetingPortrait(workspaceId, recordingId, sourceAttachmentId, personId,
                attachmentId, capturedAtSecond, tile, null);
    }

    @Transactional
    public Optional<MeetingPersonPortrait> saveMeetingPortrait(UUID workspaceId, UUID recordingId,
                                                               UUID sourceAttachmentId, UUID personId,
                                                               UUID attachmentId, Double capturedAtSecond,
                                                               GridTile tile, String speakerKey) {
        // Runs before the checks below. The card can take the frame even when no portrait row can
        // be kept, for example without a portrait repository or without a workspace or meeting.
        setRecordingPortrait(personId, attachmentId, recordingId);
        if (portraitRepository == null
                || workspaceId == null || sourceAttachmentId == null
                || personId == null || attachmentId == null) {
            return Optional.empty();
        }
        // One portrait per person per meeting: the oldest row is reused and
        // any extra rows are deleted.
        List<MeetingPersonPortrait> existing =
                portraitRepository.findBySourceAttachmentIdAndPersonId(sourceAttachmentId, personId);
        MeetingPersonPortrait portrait = existing.stream()
                .min(java.util.Comparator.comparing(MeetingPersonPortrait::getCreatedAt,
                                java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder()))
                        .thenComparing(MeetingPersonPortrait::getId))
                .orElseGet(MeetingPersonPortrait::new);
        if (existing.size() > 1) {
            List<MeetingPersonPortrait> stale = existing.stream()
                    .filter(r -> !r.getId().equals(portrait.getId()))
                    .toList();
            portraitRepository.deleteAll(stale);
            log.warn("More than one portrait existed for one person at one meeting. "
                    + "sourceAttachmentId={} personId={} removed={}",
                    sourceAttachmentId, personId, stale.size());
        }
        Date now = new Date();
        portrait.setWorkspaceId(workspaceId);
        portrait.setSourceAttachmentId(sourceAttachmentId);
        portrait.setRecordingId(recordingId);
        portrait.setPersonId(personId);
        portrait.setAttachmentId(attachmentId);
        portrait.setSource("MEETING_RECORDING");
        // A blank or missing speaker key keeps whatever key the reused row already had. A null
        // tile likewise keeps the earlier grid place.
        if (speakerKey != null && !speakerKey.isBlank()) {
            portrait.setSpeakerKey(speakerKey.trim());
        }
        // Always overwritten, even with null.
        portrait.setCapturedAtSecond(capturedAtSecond);
        if (tile != null) {
            portrait.setTileIndex(tile.index());
            portrait.setGridRows(tile.rows());
            portrait.setGridCols(tile.cols());
            portrait.setFaceCx(tile.faceX());
            portrait.setFaceCy(tile.faceY());
        }
        portrait.setCapturedAt(now);
        portrait.setUpdatedAt(now);
        return Optional.of(portraitRepository.save(portrait));
    }

    /**
     * Where somebody sat in one meeting's grid, with the face centre as
     * fractions of the tile when it is known.
     */
    public record GridTile(int index, int rows, int cols, Double faceX, Double faceY) {

        /** A place with no known face centre. */
        public GridTile(int index, int rows, int cols) {
            this(index, rows, cols, null, null);
        }

        /** Whether the grid has cells and the index falls inside it. */
        public boolean isReal() {
            // Rows 2 and cols 3 give indexes 0 to 5. Index 6, or any row or column count of 0, is
            // not a real place.
            return rows > 0 && cols > 0 && index >= 0 && index < rows * cols;
        }
    }

    /**
     * Where every person sat at one meeting, keyed by person. Rows without
     * a grid, and tiles outside their grid, are left out; a read failure
     * gives an empty map.
     */
    public Map<UUID, GridTile> tilesOfMeeting(UUID sourceAttachmentId) {
        if (portraitRepository == null || sourceAttachmentId == null) {
            return Map.of();
        }
        Map<UUID, GridTile> tiles = new LinkedHashMap<>();
        try {
            for (MeetingPersonPortrait row : portraitRepository.findBySourceAttachmentId(sourceAttachmentId)) {
                if (row.getPersonId() == null || row.getTileIndex() == null
                        || row.getGridRows() == null || row.getGridCols() == null) {
                    continue;
                }
                GridTile tile = new GridTile(row.getTileIndex(), row.getGridRows(), row.getGridCols(),
                        fraction(row.getFaceCx()), fraction(row.getFaceCy()));
                if (tile.isReal()) {
                    // The first usable row per person wins, in the order the repository returns
                    // them.
                    tiles.putIfAbsent(row.getPersonId(), tile);
                }
            }
        } catch (RuntimeException e) {
            log.warn("Could not read where people sat in a meeting's picture. sourceAttachmentId={} errorType={}",
                    sourceAttachmentId, e.getClass().getSimpleName());
            return Map.of();
        }
        return tiles;
    }

    /** A coordinate outside 0..1 is dropped. */
    private static Double fraction(Double value) {
        // The bounds are inclusive: 0 and 1 are kept, while 1.0001 and -0.01 are dropped.
        return value == null || value < 0 || value > 1 ? null : value;
    }

    /** A face, and where it came from. */
    public record MeetingPortrait(UUID attachmentId, String source) {}

    /**
     * The portraits of the given persons for one meeting.
     *
     * A portrait kept for this meeting wins; next the card's own photo if
     * it was taken from this recording; otherwise a photo chosen by hand.
     */
    public Map<UUID, MeetingPortrait> portraitsOfMeeting(UUID sourceAttachmentId,
                                                         UUID recordingId,
                                                         java.util.Collection<MeetingPerson> persons) {
        if (persons == null || persons.isEmpty()) {
            return Map.of();
        }
        Map<UUID, UUID> fromMeeting = new LinkedHashMap<>();
        if (portraitRepository != null && sourceAttachmentId != null) {
            // Unlike tilesOfMeeting, a failed read here is not caught and reaches the caller.
            for (MeetingPersonPortrait p : portraitRepository.findBySourceAttachmentId(sourceAttachmentId)) {
                if (p.getPersonId() != null && p.getAttachmentId() != null) {
                    fromMeeting.putIfAbsent(p.getPersonId(), p.getAttachmentId());
                }
            }
        }
        Map<UUID, MeetingPortrait> result = new LinkedHashMap<>();
        for (MeetingPerson person : persons) {
            if (person == null || person.getId() == null) {
                continue;
            }
            UUID fromDocument = fromMeeting.get(person.getId());
            // The card's own frame counts only when it came from this very recording. A frame from
            // another recording falls through to the MANUAL branch, which it cannot satisfy.
            if (fromDocument == null && recordingId != null
                    && recordingId.equals(person.getPhotoRecordingId())
                    && "MEETING_RECORDING".equals(person.getPhotoSource())) {
                fromDocument = person.getPhotoAttachmentId();
            }
            if (fromDocument != null) {
                result.put(person.getId(), new MeetingPortrait(fromDocument, "MEETING_RECORDING"));
            } else if ("MANUAL".equals(person.getPhotoSource()) && person.getPhotoAttachmentId() != null) {
                result.put(person.getId(), new MeetingPortrait(person.getPhotoAttachmentId(), "MANUAL"));
            }
        }
        return result;
    }

    /**
     * Attach a newly registered account to the unlinked cards that were
     * invited under its email address, and only those.
     */
    @Transactional
    public int bindOnRegistration(String email, UUID userId) {
        if (email == null || email.isBlank() || userId == null) {
            return 0;
        }
        // Not scoped to a workspace. Every unlinked card invited under this address, in any
        // workspace, is tied to the account. Cards already linked to someone are left alone.
        List<MeetingPerson> promised =
                personRepository.findByInvitedEmailIgnoreCaseAndLinkedUserIdIsNull(
                        email.trim().toLowerCase(Locale.ROOT));
        if (promised.isEmpty()) {
            return 0;
        }
        Date now = new Date();
        for (MeetingPerson person : promised) {
            person.setLinkedUserId(userId);
            person.setLinkedAt(now);
            person.setLinkOrigin("REGISTRATION");
            person.setUpdatedAt(now);
        }
        // The address was lowercased above and the query ignores case, so any spelling of it
        // matches.
        personRepository.saveAll(promised);
        return promised.size();
    }

    /** Search the catalogue. */
    public Page<MeetingPerson> list(UUID workspaceId, String query, Boolean linked,
                                     int page, int size) {
        // Size is held to 1..200 and page to at least 0. A size of 0 becomes 1, 500 becomes 200,
        // and page -3 becomes 0.
        int boundedSize = Math.max(1, Math.min(size, 200));
        int boundedPage = Math.max(0, page);
        String cleanedQuery = query == null || query.isBlank() ? "" : query.trim();
        // null means both kinds, true only linked cards, false only unlinked ones.
        int linkedMode = linked == null ? 0 : (linked ? 1 : 2);
        // Only cards with status ACTIVE are searched.
        return personRepository.search(workspaceId, "ACTIVE", cleanedQuery,
                linkedMode, PageRequest.of(boundedPage, boundedSize));
    }

    /** The usable cards in a workspace with this name, oldest first. */
    public List<MeetingPerson> byName(UUID workspaceId, String displayName) {
        String nameKey = NameKeys.nameKey(displayName);
        if (workspaceId == null || nameKey.isEmpty()) {
            return List.of();
        }
        return active(personRepository.findByWorkspaceIdAndNameKeyOrderByCreatedAtAscIdAsc(workspaceId, nameKey));
    }

    /**
     * The accounts linked to the cards with this name. More than one when
     * the name is ambiguous.
     */
    public List<UUID> linkedUsers(UUID workspaceId, String displayName) {
        Set<UUID> users = new java.util.LinkedHashSet<>();
        for (MeetingPerson person : byName(workspaceId, displayName)) {
            if (person.getLinkedUserId() != null) {
                users.add(person.getLinkedUserId());
            }
        }
        // The set removes repeats, so two same-named cards linked to one account count as one
        // user.
        return List.copyOf(users);
    }

    /** The one account a name stands for; empty when none or several. */
    public Optional<UUID> resolvedUser(UUID workspaceId, String displayName) {
        List<UUID> users = linkedUsers(workspaceId, displayName);
        // Two accounts for one name give no answer rather than a guess.
        return users.size() == 1 ? Optional.of(users.get(0)) : Optional.empty();
    }

    /** A person, with the thing that put them on a transcript line. */
    public record SpeakerPerson(UUID personId, String displayName, String origin,
                                UUID photoAttachmentId, String photoSource,
                                UUID linkedUserId) {}

    /**
     * The person an attendee already is, if anybody is.
     *
     * Rules, in order, stopping at the first that answers:
     *
     * 1. The card linked to the attending account.
     * 2. The only card with this name, unless it is linked to a different account.
     * 3. Nobody.
     */
    public Optional<MeetingPerson> forAttendee(UUID workspaceId, UUID userId, String displayName) {
        if (workspaceId == null) {
            return Optional.empty();
        }
        if (userId != null) {
            // The account's own card wins even when the name given differs from the card's.
            Optional<MeetingPerson> linked = canonical(
                    personRepository.findByWorkspaceIdAndLinkedUserIdOrderByCreatedAtAscIdAsc(workspaceId, userId));
            if (linked.isPresent()) {
                return linked;
            }
        }
        List<MeetingPerson> named = byName(workspaceId, displayName);
        if (named.size() != 1) {
            return Optional.empty();
        }
        MeetingPerson distinct = named.get(0);
        // A card already linked to another account is not this attendee's.
        if (distinct.getLinkedUserId() != null
                && userId != null && !distinct.getLinkedUserId().equals(userId)) {
            return Optional.empty();
        }
        return Optional.of(distinct);
    }

    public Map<String, SpeakerPerson> speakerPersons(UUID sourceAttachmentId) {
        return speakerPersons(sourceAttachmentId, null);
    }

    /**
     * Who each speaker of this meeting is, from its confirmed live
     * bindings, with the portrait to show for them. A speaker without a
     * binding, or bound to different persons, is absent from the map.
     */
    public Map<String, SpeakerPerson> speakerPersons(UUID sourceAttachmentId, UUID recordingId) {
        if (sourceAttachmentId == null) {
            return Map.of();
        }
        // Only a confirmed binding names anybody.
        List<MeetingSpeakerBinding> bindings = bindingRepository
                .findBySourceAttachmentIdAndStateOrderByCreatedAtAsc(
                        sourceAttachmentId, "CONFIRMED");
        if (bindings.isEmpty()) {
            return Map.of();
        }
        // One live binding per speaker. If bindings for one speaker name
        // different persons, take none rather than the older one: a wrong
        // person attached to a quote is a worse answer than no name.
        Map<String, MeetingSpeakerBinding> live = new LinkedHashMap<>();
        for (MeetingSpeakerBinding binding : bindings) {
            if (binding.getSpeakerKey() == null || binding.getPersonId() == null) {
                continue;
            }
            // A retired binding names a speaker the transcript no longer has.
            if (!isLive(binding)) {
                continue;
            }
            MeetingSpeakerBinding kept = live.get(binding.getSpeakerKey());
            // kept is null once the speaker is marked ambiguous, so the branch below takes over
            // and finds the key already present.
            if (kept != null && !kept.getPersonId().equals(binding.getPersonId())) {
                live.put(binding.getSpeakerKey(), null);
            } else if (!live.containsKey(binding.getSpeakerKey())) {
                live.put(binding.getSpeakerKey(), binding);
            }
        }
        List<UUID> personIds = live.values().stream()
                .filter(Objects::nonNull)
                .map(MeetingSpeakerBinding::getPersonId)
                .distinct()
                .toList();
        if (personIds.isEmpty()) {
            return Map.of();
        }
        Map<UUID, MeetingPerson> people = new LinkedHashMap<>();
        for (MeetingPerson person : personRepository.findByIdIn(personIds)) {
            people.put(person.getId(), person);
        }
        // One read for every portrait of every card about to be shown,
        // rather than one per card.
        Map<UUID, MeetingPortrait> portraits = portraitsOfMeeting(sourceAttachmentId, recordingId, people.values());
        Map<String, SpeakerPerson> result = new LinkedHashMap<>();
        live.forEach((speakerKey, binding) -> {
            // Ambiguous speakers and persons missing from the read are left out of the result.
            MeetingPerson person = binding == null ? null : people.get(binding.getPersonId());
            if (person != null) {
                MeetingPortrait portrait = portraits.get(person.getId());
                result.put(speakerKey, new SpeakerPerson(person.getId(), person.getDisplayName(),
                        binding.getOrigin(), portrait == null ? null : portrait.attachmentId(),
                        portrait == null ? null : portrait.source(), person.getLinkedUserId()));
            }
        });
        return result;
    }

    private Optional<MeetingPerson> canonical(List<MeetingPerson> rows) {
        List<MeetingPerson> usable = active(rows);
        if (usable.size() > 1) {
            // Choosing the oldest is a deterministic answer rather than
            // necessarily the right one.
            log.warn("More than one person row matched what should identify one. workspaceId={} rows={}",
                    usable.get(0).getWorkspaceId(), usable.size());
        }
        // Rows arrive ordered by createdAt and then id, so the first usable one is the oldest.
        return usable.isEmpty() ? Optional.empty() : Optional.of(usable.get(0));
    }

    private List<MeetingPerson> active(List<MeetingPerson> rows) {
        List<MeetingPerson> usable = new ArrayList<>();
        for (MeetingPerson person : rows) {
            // Merged cards and ERASED cards are never returned by name or account lookups.
            if (person != null && person.getMergedIntoPersonId() == null
                    && !"ERASED".equals(person.getStatus())) {
                usable.add(person);
            }
        }
        return usable;
    }

    private MeetingPerson seenAgain(MeetingPerson person) {
        Date now = new Date();
        person.setLastSeenAt(now);
        // The card's retention is pushed out to a full period from this sighting.
        person.setAppearanceCount(person.getAppearanceCount() + 1);
        person.setRetentionUntil(retentionFrom(now));
        person.setUpdatedAt(now);
        return personRepository.save(person);
    }

    private Date retentionFrom(Date lastSeenAt) {
        return Date.from(lastSeenAt.toInstant().plus(Duration.ofDays(voiceRetentionDays)));
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
