package com.eldanix.service;

import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingGuest;
import com.eldanix.model.MeetingGuestAppearance;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.MeetingSpeakerBinding;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.model.User;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.MeetingGuestAppearanceRepository;
import com.eldanix.repository.MeetingGuestRepository;
import com.eldanix.repository.MeetingSpeakerBindingRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.video.ParticipantTranscriptMerger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Remembers the voices in a meeting that nobody has identified, as workspace guests, so the
 * owner can name each of them once.
 *
 * <h2>Identity</h2>
 * <p>An unnamed diariser cluster is keyed per meeting, {@code speaker:<attachmentId>:<speakerKey>}:
 * {@code Speaker 1} in one call is a different human than {@code Speaker 1} in the next. When the
 * owner names the voice, its guest takes that name and folds into any guest that already carries it.
 *
 * <p>A speaker whose participant typed a name on the call is filed under that name. A speaker with
 * an account behind it is a person and never becomes a guest.
 *
 * <h2>Noise</h2>
 * <p>An unnamed cluster is remembered only when it spoke long enough and in enough segments.
 */
@Slf4j
@Service
public class MeetingSpeakerGuestService {

    /** {@code speaker3}, {@code speaker-3}, {@code SPEAKER_3} — a diariser cluster, not a name. */
    private static final Pattern DIARIZED_CLUSTER = Pattern.compile("(?i)^speaker[_\\-]?(\\d{1,4})$");

    /** Prefix of a name key minted for an unnamed voice rather than typed by anybody. */
    private static final String SPEAKER_KEY_PREFIX = "speaker:";
    /**
     * This is the most characters a minted speaker name key may have; speakerNameKey cuts longer
     * keys.
     */
    private static final int NAME_KEY_MAX = 255;

    private final MeetingGuestRepository guestRepository;
    private final MeetingGuestAppearanceRepository appearanceRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final TranscriptSegmentRepository segmentRepository;
    private final MeetingSpeakerBindingRepository bindingRepository;
    private final LiveKitParticipantRecordingRepository participantRepository;
    private final UserRepository userRepository;
    private final long minSpokenMs;
    private final int minSegments;

    /** Resolves a named voice into the workspace's people. */
    @Autowired(required = false)
    private MeetingPersonService meetingPersonService;

    /** Merges two people once it is clear they are one. */
    @Autowired(required = false)
    private MeetingObjectDirectoryService directoryService;

    /**
     * The defaults are 10000 ms and 2 segments; both are compared inclusively.
     */
    public MeetingSpeakerGuestService(
            MeetingGuestRepository guestRepository,
            MeetingGuestAppearanceRepository appearanceRepository,
            TranscriptRevisionRepository revisionRepository,
            TranscriptSegmentRepository segmentRepository,
            MeetingSpeakerBindingRepository bindingRepository,
            LiveKitParticipantRecordingRepository participantRepository,
            UserRepository userRepository,
            @Value("${meeting.guest.speaker.min-spoken-ms:10000}") long minSpokenMs,
            @Value("${meeting.guest.speaker.min-segments:2}") int minSegments) {
        this.guestRepository = guestRepository;
        this.appearanceRepository = appearanceRepository;
        this.revisionRepository = revisionRepository;
        this.segmentRepository = segmentRepository;
        this.bindingRepository = bindingRepository;
        this.participantRepository = participantRepository;
        this.userRepository = userRepository;
        this.minSpokenMs = minSpokenMs;
        this.minSegments = minSegments;
    }

    /**
     * Both collaborators are optional, and every use checks them for null first.
     */
    void setMeetingPersonService(MeetingPersonService meetingPersonService) {
        this.meetingPersonService = meetingPersonService;
    }

    void setDirectoryService(MeetingObjectDirectoryService directoryService) {
        this.directoryService = directoryService;
    }

    /**
     * Files every voice the meeting produced but nobody identified.
     *
     * <p>Running it twice reads the same revision and writes the same appearances. Returns the
     * number of voices remembered.
     */
    @Transactional
    public int rememberSpeakers(LiveKitRecording recording, UUID workspaceId) {
        if (recording == null || workspaceId == null || recording.getSourceAttachmentId() == null) {
            return 0;
        }
        UUID attachmentId = recording.getSourceAttachmentId();
        Optional<TranscriptRevision> revision =
                revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(attachmentId);
        if (revision.isEmpty()) {
            return 0;
        }
        Map<String, SpeakerTally> tallies = tally(segmentRepository.findByRevisionIdOrderByOrdinalAsc(revision.get().getId()));
        if (tallies.isEmpty()) {
            return 0;
        }
        // A voice the owner has already named belongs to a person. Filing a guest as well would
        // put the same human on the call twice.
        Set<String> alreadyNamed = boundSpeakerKeys(attachmentId);
        Map<String, LiveKitParticipantRecording> participants = participantsBySpeakerKey(recording);

        int remembered = 0;
        int ignored = 0;
        for (Map.Entry<String, SpeakerTally> entry : tallies.entrySet()) {
            String speakerKey = entry.getKey();
            SpeakerTally tally = entry.getValue();
            // A bound voice is skipped before the account check and gets no new appearance. Its
            // existing appearance is also kept, because its key is still live.
            if (alreadyNamed.contains(speakerKey)) {
                continue;
            }
            LiveKitParticipantRecording participant = participants.get(speakerKey);
            if (isKnownAccount(speakerKey, participant)) {
                // A login-gated person. They have an identity and never become a guest.
                continue;
            }
            // A typed name counts only for a participant without an account; the account check
            // above has already passed over everyone else.
            String typedName = participant == null ? null : trimmedToNull(participant.getParticipantName());
            // A typed name is filed under its own name key, so the same typed name in different
            // meetings lands on one guest. It skips the noise threshold that unnamed clusters must
            // pass.
            if (typedName != null && !NameKeys.nameKey(typedName).isEmpty()) {
                upsert(workspaceId, recording, revision.get(), speakerKey, tally, typedName,
                        NameKeys.nameKey(typedName));
                remembered++;
                continue;
            }
            if (!worthRemembering(tally)) {
                ignored++;
                continue;
            }
            upsert(workspaceId, recording, revision.get(), speakerKey, tally,
                    clusterName(speakerKey, tally), speakerNameKey(attachmentId, speakerKey));
            remembered++;
        }

        // Re-diarised meetings grow and shed clusters; drop the voices this revision no longer has.
        int retired = retireVanished(attachmentId, tallies.keySet(), new Date());

        log.info("Meeting speakers nobody can name. recordingId={} remembered={} ignoredAsNoise={} retired={} speakers={}",
                recording.getId(), remembered, ignored, retired, tallies.size());
        return remembered;
    }

    /**
     * Retires the appearances of voices the meeting no longer has.
     *
     * <p>The rows are kept, not deleted. Only appearances of unconfirmed automatic guests, or of
     * guests that no longer exist, are retired; a guest left without live appearances is retired
     * too. Returns the number of appearances retired.
     */
    private int retireVanished(UUID sourceAttachmentId, Set<String> liveSpeakerKeys, Date now) {
        int retired = 0;
        for (MeetingGuestAppearance appearance :
                appearanceRepository.findBySourceAttachmentId(sourceAttachmentId)) {
            if (appearance.getRetiredAt() != null) {
                continue;
            }
            String speakerKey = trimmedToNull(appearance.getSpeakerKey());
            // An appearance with a blank speaker key can never match a live key, so it is retired
            // whenever its guest is unconfirmed or missing.
            if (speakerKey != null && liveSpeakerKeys.contains(speakerKey)) {
                continue;
            }
            MeetingGuest guest = guestRepository.findById(appearance.getGuestId()).orElse(null);
            if (guest != null && !isUnconfirmedAutomatic(guest)) {
                // Someone the workspace named, invited or recognised stays.
                continue;
            }
            appearance.setRetiredAt(now);
            appearance.setUpdatedAt(now);
            appearanceRepository.save(appearance);
            retired++;
            if (guest == null) {
                continue;
            }
            // The guest's retirement is not saved here; recount below saves the guest.
            if (liveAppearances(guest.getId()).isEmpty()) {
                guest.setRetiredAt(now);
                log.info("A guest was a voice this meeting no longer has. guestId={} speakerKey={} meeting={}",
                        guest.getId(), speakerKey, sourceAttachmentId);
            }
            recount(guest);
        }
        return retired;
    }

    /**
     * A guest the workspace never verified and identified only by a voice cluster's name.
     *
     * <p>Only this kind follows a voice — see {@link #retireVanished}.
     */
    private static boolean isUnconfirmedAutomatic(MeetingGuest guest) {
        // All six conditions must hold. Any invite, verified account or person keeps the guest,
        // and so does a name key that was typed rather than minted for a cluster.
        return "SPEAKER".equals(guest.getOrigin())
                && isSyntheticKey(guest.getNameKey())
                && guest.getInvitedEmail() == null
                && guest.getInvitationId() == null
                && guest.getResolvedUserId() == null
                && guest.getPersonId() == null;
    }

    /**
     * Retires the voices one meeting's latest active transcript no longer has. Returns the number
     * of appearances retired.
     */
    @Transactional
    public int reconcileMeeting(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null) {
            return 0;
        }
        Optional<TranscriptRevision> revision = revisionRepository
                .findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId);
        if (revision.isEmpty()) {
            return 0;
        }
        Set<String> live = tally(segmentRepository.findByRevisionIdOrderByOrdinalAsc(revision.get().getId())).keySet();
        // No speaker segments means this pass has no evidence about voices.
        if (live.isEmpty()) {
            return 0;
        }
        return retireVanished(sourceAttachmentId, live, new Date());
    }

    /**
     * Sweeps one workspace's guests against the transcripts of its meetings, then retires the
     * automatic guests left with no live appearance.
     *
     * <p>Returns the number retired.
     */
    @Transactional
    public int reconcileWorkspace(UUID workspaceId) {
        if (workspaceId == null) {
            return 0;
        }
        int retired = 0;
        for (UUID sourceAttachmentId : appearanceRepository.findMeetingsWithGuests(workspaceId)) {
            retired += reconcileMeeting(sourceAttachmentId);
        }
        // This runs after the per-meeting passes. It catches unconfirmed automatic guests with no
        // live appearance left from earlier runs or from meetings not listed. The total mixes
        // retired appearances and retired guests.
        retired += retireEvidenceless(workspaceId, new Date());
        log.info("Swept a workspace's guests against its transcripts. workspaceId={} retired={}",
                workspaceId, retired);
        return retired;
    }

    /**
     * Retires an unconfirmed automatic guest that no longer has a live appearance anywhere.
     */
    private int retireEvidenceless(UUID workspaceId, Date now) {
        int retired = 0;
        for (MeetingGuest guest :
                guestRepository.findByWorkspaceIdAndResolvedUserIdIsNullAndRetiredAtIsNull(workspaceId)) {
            if (!isUnconfirmedAutomatic(guest)) {
                continue;
            }
            if (!liveAppearances(guest.getId()).isEmpty()) {
                continue;
            }
            guest.setRetiredAt(now);
            recount(guest);
            retired++;
        }
        return retired;
    }

    /**
     * The owner typed a name for a voice.
     *
     * <p>If another guest row already carries that name key, this one is folded into it.
     */
    @Transactional
    public Optional<MeetingGuest> nameGuest(UUID guestId, String displayName, UUID actorId) {
        String trimmed = trimmedToNull(displayName);
        if (guestId == null || trimmed == null || NameKeys.nameKey(trimmed).isEmpty()) {
            return Optional.empty();
        }
        MeetingGuest guest = guestRepository.findById(guestId).orElse(null);
        if (guest == null) {
            return Optional.empty();
        }
        MeetingPerson person = meetingPersonService == null
                ? null
                : meetingPersonService.ensurePerson(guest.getWorkspaceId(), trimmed).orElse(null);
        if (person != null) {
            // Speakers are bound to the person before adopt runs, because adopt may fold this
            // guest into another row and delete it. Retired appearances are bound as well.
            for (MeetingGuestAppearance appearance : appearanceRepository.findByGuestIdOrderByCreatedAtAsc(guest.getId())) {
                meetingPersonService.bindSpeaker(guest.getWorkspaceId(), appearance.getRecordingId(),
                        appearance.getVideoId(), appearance.getSourceAttachmentId(),
                        appearance.getTranscriptRevisionId(), appearance.getSpeakerKey(), person.getId(), actorId);
            }
        }
        // Without a person service, or when no person is resolved, the guest keeps the person id
        // it had.
        UUID personId = person == null ? guest.getPersonId() : person.getId();
        return Optional.of(adopt(guest, trimmed, personId));
    }

    /**
     * The owner named a diariser cluster; the guests heard under that speaker key in this
     * meeting take the person's name and id.
     */
    @Transactional
    public void speakerNamed(UUID sourceAttachmentId, String speakerKey, MeetingPerson person) {
        if (sourceAttachmentId == null || speakerKey == null || person == null) {
            return;
        }
        // The name may be null; adopt then only attaches the person id and leaves the name as it
        // is.
        String name = trimmedToNull(person.getDisplayName());
        for (MeetingGuestAppearance appearance :
                appearanceRepository.findBySourceAttachmentIdAndSpeakerKey(sourceAttachmentId, speakerKey.trim())) {
            MeetingGuest guest = guestRepository.findById(appearance.getGuestId()).orElse(null);
            if (guest == null) {
                continue;
            }
            adopt(guest, name, person.getId());
        }
    }

    /** Live appearances for a set of guests, grouped by guest. Cheap: one query. */
    public Map<UUID, List<MeetingGuestAppearance>> appearances(Set<UUID> guestIds) {
        if (guestIds == null || guestIds.isEmpty()) {
            return Map.of();
        }
        Map<UUID, List<MeetingGuestAppearance>> byGuest = new LinkedHashMap<>();
        for (MeetingGuestAppearance appearance : appearanceRepository.findByGuestIdIn(guestIds)) {
            if (appearance.getRetiredAt() != null) {
                continue;
            }
            // Guests with no live appearance are absent from the map rather than mapped to an
            // empty list.
            byGuest.computeIfAbsent(appearance.getGuestId(), id -> new ArrayList<>()).add(appearance);
        }
        return byGuest;
    }

    /** Someone who was in this meeting's call, by identity and by the name they were on it under. */
    public record RoomCandidate(UUID userId, String displayName) {}

    /**
     * The people who could plausibly be behind each guest, keyed by guest: everyone with an
     * account whom the recordings of the guest's meetings captured as a participant.
     */
    public Map<UUID, List<RoomCandidate>> roomCandidates(Collection<UUID> guestIds) {
        if (guestIds == null || guestIds.isEmpty()) {
            return Map.of();
        }
        List<MeetingGuest> guests = guestRepository.findAllById(guestIds);
        if (guests.isEmpty()) {
            return Map.of();
        }
        Map<UUID, List<MeetingGuestAppearance>> heard = appearances(
                guests.stream().map(MeetingGuest::getId).collect(Collectors.toSet()));

        // The people in each recording, resolved once however many guests hold it.
        Map<UUID, List<RoomCandidate>> byRecording = new LinkedHashMap<>();
        Map<UUID, List<RoomCandidate>> byGuest = new LinkedHashMap<>();
        for (MeetingGuest guest : guests) {
            Map<UUID, RoomCandidate> mine = new LinkedHashMap<>();
            for (UUID recordingId : meetingsOf(guest, heard.get(guest.getId()))) {
                // The computeIfAbsent cache means each recording's participants are queried once
                // across all guests.
                for (RoomCandidate candidate : byRecording.computeIfAbsent(recordingId, this::whoWasInTheRoom)) {
                    // When several recordings list the same user, the first one in meeting order
                    // supplies the candidate.
                    mine.putIfAbsent(candidate.userId(), candidate);
                }
            }
            // Guests whose meetings captured no account holders map to an empty list; unknown
            // guest ids are left out.
            byGuest.put(guest.getId(), List.copyOf(mine.values()));
        }
        return byGuest;
    }

    private Set<UUID> meetingsOf(MeetingGuest guest, List<MeetingGuestAppearance> heard) {
        Set<UUID> meetings = new LinkedHashSet<>();
        // The guest's own recording counts even if all its appearances are retired.
        if (guest.getRecordingId() != null) {
            meetings.add(guest.getRecordingId());
        }
        if (heard != null) {
            for (MeetingGuestAppearance appearance : heard) {
                if (appearance.getRecordingId() != null) {
                    meetings.add(appearance.getRecordingId());
                }
            }
        }
        return meetings;
    }

    /** Who the recording captured in the room. The name is the one recorded on the call, else the account's. */
    private List<RoomCandidate> whoWasInTheRoom(UUID recordingId) {
        Map<UUID, String> names = new LinkedHashMap<>();
        for (LiveKitParticipantRecording participant :
                participantRepository.findByRecordingIdOrderByStartedAtAsc(recordingId)) {
            if (participant == null || participant.getParticipantUserId() == null) {
                continue;
            }
            String name = trimmedToNull(participant.getParticipantName());
            // Map.merge cannot take a null value, so a blank name is stored as "". The first
            // non-blank name recorded for a user wins.
            names.merge(participant.getParticipantUserId(), name == null ? "" : name,
                    (kept, other) -> kept.isEmpty() ? other : kept);
        }
        if (names.isEmpty()) {
            return List.of();
        }
        Map<UUID, String> fromAccounts = new LinkedHashMap<>();
        for (User user : userRepository.findAllById(names.keySet())) {
            if (user != null && user.getId() != null) {
                fromAccounts.put(user.getId(), trimmedToNull(user.getName()));
            }
        }
        List<RoomCandidate> candidates = new ArrayList<>();
        names.forEach((userId, recordedName) -> {
            // The account's name is used only when the call recorded none. It may still be null,
            // and a user missing from the repository still appears as a candidate with a null
            // name.
            String shown = recordedName.isEmpty() ? fromAccounts.get(userId) : recordedName;
            candidates.add(new RoomCandidate(userId, shown));
        });
        return List.copyOf(candidates);
    }

    /**
     * The owner points a guest at somebody who was recorded in one of its meetings.
     *
     * <p>Refused when the user was not in the room, when the guest is already resolved to a
     * different user, or when the guest's person cannot be merged into the user's person.
     */
    @Transactional
    public Optional<MeetingGuest> linkToParticipant(UUID guestId, UUID userId, UUID actorId) {
        if (guestId == null || userId == null || meetingPersonService == null) {
            return Optional.empty();
        }
        MeetingGuest guest = guestRepository.findById(guestId).orElse(null);
        if (guest == null || guest.getWorkspaceId() == null) {
            return Optional.empty();
        }
        // This check comes before any person is created or merged, so a refused link changes
        // nothing.
        if (guest.getResolvedUserId() != null && !guest.getResolvedUserId().equals(userId)) {
            // Verified against somebody else. Not a re-attribution the workspace can make.
            return Optional.empty();
        }
        List<MeetingGuestAppearance> heard = appearanceRepository.findByGuestIdOrderByCreatedAtAsc(guest.getId());
        if (!wasInTheRoom(guest, heard, userId)) {
            return Optional.empty();
        }
        MeetingPerson account = meetingPersonService.ensureFromUser(guest.getWorkspaceId(), userId).orElse(null);
        if (account == null) {
            return Optional.empty();
        }
        // With no directory service, the merge is skipped and the guest's previous person id is
        // simply replaced.
        if (guest.getPersonId() != null && !guest.getPersonId().equals(account.getId())
                && directoryService != null) {
            // The two persons collapse into one; if the directory declines the merge, the link
            // is refused with it.
            if (directoryService.mergePersons(guest.getPersonId(), account.getId(), actorId).isEmpty()) {
                return Optional.empty();
            }
        }
        for (MeetingGuestAppearance appearance : heard) {
            meetingPersonService.bindSpeaker(guest.getWorkspaceId(), appearance.getRecordingId(),
                    appearance.getVideoId(), appearance.getSourceAttachmentId(),
                    appearance.getTranscriptRevisionId(), appearance.getSpeakerKey(), account.getId(), actorId);
        }
        guest.setPersonId(account.getId());
        guest.setResolvedUserId(userId);
        // Each call takes its own timestamp, so the resolved and last-seen times may differ by a
        // millisecond.
        guest.setResolvedAt(new Date());
        guest.setLastSeenAt(new Date());
        log.info("A guest turned out to be somebody who was in the room. guestId={} userId={} personId={}",
                guest.getId(), userId, account.getId());
        return Optional.of(guestRepository.save(guest));
    }

    private boolean wasInTheRoom(MeetingGuest guest, List<MeetingGuestAppearance> heard, UUID userId) {
        for (UUID recordingId : meetingsOf(guest, heard)) {
            for (LiveKitParticipantRecording participant :
                    participantRepository.findByRecordingIdOrderByStartedAtAsc(recordingId)) {
                if (participant != null && userId.equals(participant.getParticipantUserId())) {
                    return true;
                }
            }
        }
        return false;
    }

    private MeetingGuest adopt(MeetingGuest guest, String displayName, UUID personId) {
        String name = trimmedToNull(displayName);
        String nameKey = name == null ? "" : NameKeys.nameKey(name);
        // A blank name only attaches the person. When there is no person either, the guest is
        // returned unchanged and not saved.
        if (nameKey.isEmpty()) {
            if (personId != null) {
                guest.setPersonId(personId);
                guest.setLastSeenAt(new Date());
                return recount(guestRepository.save(guest));
            }
            return guest;
        }
        // Same human, remembered twice. Fold into the row that already carries the name so the
        // page has one entry.
        MeetingGuest existing = guestRepository
                .findByWorkspaceIdAndNameKeyOrderByCreatedAtAsc(guest.getWorkspaceId(), nameKey).stream()
                .filter(other -> !other.getId().equals(guest.getId()))
                .findFirst()
                .orElse(null);
        // Folding is only done when this row is tied to neither an invite nor a verified account;
        // otherwise the name is just typed onto this row.
        boolean foldable = existing != null
                && guest.getInvitedEmail() == null
                && guest.getResolvedUserId() == null;
        // Without another row to fold into, or when this row carries an invite or a verified
        // account, the name goes onto this row. Clearing retiredAt revives a guest that had been
        // retired.
        if (!foldable) {
            guest.setDisplayName(name);
            guest.setNameKey(nameKey);
            guest.setPersonId(personId == null ? guest.getPersonId() : personId);
            guest.setLastSeenAt(new Date());
            guest.setRetiredAt(null);
            return recount(guestRepository.save(guest));
        }
        // Move the appearances to the existing row, then drop this one.
        List<MeetingGuestAppearance> moving =
                appearanceRepository.findByGuestIdOrderByCreatedAtAsc(guest.getId());
        for (MeetingGuestAppearance appearance : moving) {
            appearance.setGuestId(existing.getId());
            appearance.setUpdatedAt(new Date());
        }
        // The appearances are moved before this row is deleted, so none is left pointing at a
        // guest that no longer exists.
        appearanceRepository.saveAll(moving);
        guestRepository.delete(guest);
        existing.setPersonId(personId == null ? existing.getPersonId() : personId);
        existing.setLastSeenAt(new Date());
        existing.setRetiredAt(null);
        log.info("A voice turned out to be somebody the workspace already knew. guestId={} mergedInto={}",
                guest.getId(), existing.getId());
        return recount(guestRepository.save(existing));
    }

    private void upsert(UUID workspaceId, LiveKitRecording recording, TranscriptRevision revision,
                        String speakerKey, SpeakerTally tally, String displayName, String nameKey) {
        MeetingGuest guest = guestRepository
                .findByWorkspaceIdAndNameKeyOrderByCreatedAtAsc(workspaceId, nameKey).stream()
                .findFirst()
                .orElseGet(MeetingGuest::new);

        // A row loaded from the repository always has a name key, so a null one marks a newly
        // constructed guest. An existing guest keeps its display name and origin; only the meeting
        // fields below move to this call.
        boolean fresh = guest.getNameKey() == null;
        if (fresh) {
            guest.setWorkspaceId(workspaceId);
            guest.setDisplayName(displayName);
            guest.setNameKey(nameKey);
            guest.setCreatedAt(new Date());
            guest.setOrigin("SPEAKER");
        }
        guest.setRecordingId(recording.getId());
        guest.setSourceAttachmentId(recording.getSourceAttachmentId());
        guest.setSpeakerKey(speakerKey);
        guest.setLastSeenAt(new Date());
        guest.setRetiredAt(null);

        // A typed name becomes a real person. A diarisation cluster does not: it has no identity
        // to file under.
        if (guest.getPersonId() == null && meetingPersonService != null && !isSyntheticKey(nameKey)) {
            guest.setPersonId(meetingPersonService.ensurePerson(workspaceId, displayName)
                    .map(MeetingPerson::getId).orElse(null));
        }

        MeetingGuest saved = guestRepository.save(guest);
        // The appearance is keyed by meeting and speaker key, not by guest. A rerun reuses the
        // oldest such row, with rows lacking a creation date sorting last, and points it at
        // whichever guest now holds the name.
        MeetingGuestAppearance appearance = appearanceRepository
                .findBySourceAttachmentIdAndSpeakerKey(recording.getSourceAttachmentId(), speakerKey)
                .stream()
                .min(Comparator.comparing(MeetingGuestAppearance::getCreatedAt, nullsLast()))
                .orElseGet(MeetingGuestAppearance::new);
        appearance.setWorkspaceId(workspaceId);
        appearance.setGuestId(saved.getId());
        appearance.setRecordingId(recording.getId());
        appearance.setVideoId(recording.getVideoId());
        appearance.setSourceAttachmentId(recording.getSourceAttachmentId());
        appearance.setTranscriptRevisionId(revision.getId());
        appearance.setSpeakerKey(speakerKey);
        appearance.setDisplayName(displayName);
        appearance.setSpokenMs(tally.spokenMs());
        appearance.setSegmentCount(tally.segmentCount());
        appearance.setTurnCount(tally.turnCount());
        appearance.setFirstMs(tally.firstMs());
        appearance.setLastMs(tally.lastMs());
        appearance.setRetiredAt(null);
        appearance.setUpdatedAt(new Date());
        appearanceRepository.save(appearance);

        // Recount runs after the appearance is saved, so the guest's totals include this meeting.
        recount(saved);
    }

    private List<MeetingGuestAppearance> liveAppearances(UUID guestId) {
        return appearanceRepository.findByGuestIdOrderByCreatedAtAsc(guestId).stream()
                .filter(appearance -> appearance.getRetiredAt() == null)
                .toList();
    }

    /**
     * Recomputes the guest's spoken time, segment count and meeting count from its live
     * appearances only, and saves it.
     */
    private MeetingGuest recount(MeetingGuest guest) {
        List<MeetingGuestAppearance> appearances = liveAppearances(guest.getId());
        long spokenMs = 0L;
        int segments = 0;
        Set<UUID> meetings = new LinkedHashSet<>();
        for (MeetingGuestAppearance appearance : appearances) {
            // Spoken time and segments from appearances without an attachment id are still added,
            // but those appearances do not count as a meeting.
            spokenMs += appearance.getSpokenMs();
            segments += appearance.getSegmentCount();
            if (appearance.getSourceAttachmentId() != null) {
                meetings.add(appearance.getSourceAttachmentId());
            }
        }
        guest.setSpokenMs(spokenMs);
        guest.setSegmentCount(segments);
        // The meeting count is the number of distinct attachment ids among the live appearances.
        guest.setMeetingCount(meetings.size());
        return guestRepository.save(guest);
    }

    private static Map<String, SpeakerTally> tally(List<TranscriptSegment> segments) {
        Map<String, SpeakerTally> tallies = new LinkedHashMap<>();
        segments.stream()
                .filter(segment -> trimmedToNull(segment.getSpeakerKey()) != null)
                .sorted(Comparator.comparingLong(TranscriptSegment::getStartMs))
                .forEach(segment -> tallies
                        .computeIfAbsent(segment.getSpeakerKey().trim(), key -> new SpeakerTally())
                        .observe(segment));
        return tallies;
    }

    private Set<String> boundSpeakerKeys(UUID sourceAttachmentId) {
        Set<String> keys = new HashSet<>();
        for (MeetingSpeakerBinding binding :
                bindingRepository.findBySourceAttachmentIdAndStateOrderByCreatedAtAsc(sourceAttachmentId, "CONFIRMED")) {
            if (binding.getSpeakerKey() != null && binding.getRetiredAt() == null) {
                // Only confirmed, unretired bindings count. Keys are trimmed to match the trimmed
                // keys of the tallies.
                keys.add(binding.getSpeakerKey().trim());
            }
        }
        return keys;
    }

    /** Indexes a participant under every key a transcript may call it by. */
    private Map<String, LiveKitParticipantRecording> participantsBySpeakerKey(LiveKitRecording recording) {
        Map<String, LiveKitParticipantRecording> byKey = new LinkedHashMap<>();
        for (LiveKitParticipantRecording participant :
                participantRepository.findByRecordingIdOrderByStartedAtAsc(recording.getId())) {
            if (participant.getParticipantUserId() != null) {
                // The user id uses put and every other key uses putIfAbsent. For a user id, the
                // participant that started last wins; for the other keys, the one that started
                // first wins.
                byKey.put(participant.getParticipantUserId().toString(), participant);
            }
            String mergerKey = ParticipantTranscriptMerger.speakerKey(participant);
            if (trimmedToNull(mergerKey) != null) {
                byKey.putIfAbsent(mergerKey, participant);
            }
            if (trimmedToNull(participant.getParticipantIdentity()) != null) {
                byKey.putIfAbsent(participant.getParticipantIdentity().trim(), participant);
            }
            if (participant.getId() != null) {
                byKey.putIfAbsent(participant.getId().toString(), participant);
            }
        }
        return byKey;
    }

    /** An account on the call is a person, not a stranger — whatever name they were typed under. */
    private boolean isKnownAccount(String speakerKey, LiveKitParticipantRecording participant) {
        if (participant != null && participant.getParticipantUserId() != null) {
            return true;
        }
        try {
            // A speaker key that parses as a UUID of an existing user counts as an account even
            // with no participant row. A non-UUID key such as "speaker_1" makes fromString throw,
            // and that is read as not an account.
            return userRepository.existsById(UUID.fromString(speakerKey));
        } catch (IllegalArgumentException notAnId) {
            return false;
        }
    }

    /**
     * Both thresholds must be met. With the defaults, 10000 ms spoken in 2 segments passes, but
     * 9999 ms or a single segment is noise.
     */
    private boolean worthRemembering(SpeakerTally tally) {
        return tally.spokenMs() >= minSpokenMs && tally.segmentCount() >= minSegments;
    }

    /**
     * A name for an unidentified voice.
     *
     * <p>A label the transcript gave that differs from the speaker key is kept. Otherwise a
     * diariser cluster number is shown counted from one; any other key is used as is.
     */
    private static String clusterName(String speakerKey, SpeakerTally tally) {
        String fromTranscript = trimmedToNull(tally.displayName());
        // A label equal to the key apart from case is not kept, so the numbered form below is used
        // instead.
        if (fromTranscript != null && !fromTranscript.equalsIgnoreCase(speakerKey)) {
            return fromTranscript;
        }
        Matcher matcher = DIARIZED_CLUSTER.matcher(speakerKey);
        if (matcher.matches()) {
            // The captured number is shown one higher: "SPEAKER_0" becomes 1 and "speaker3"
            // becomes 4. The pattern allows at most four digits, so parseInt cannot overflow.
            return "Говорящий " + (Integer.parseInt(matcher.group(1)) + 1);
        }
        return speakerKey;
    }

    /**
     * Scoped to the meeting, not just the cluster: {@code Speaker 1} in two different calls is two
     * different strangers, and must not be filed as one person.
     */
    static String speakerNameKey(UUID sourceAttachmentId, String speakerKey) {
        // The key is the prefix, the attachment id and the trimmed, lower-cased speaker key, so
        // "Speaker_1" and "speaker_1" in one meeting share a key. The prefix is 8 characters, a
        // UUID 36 and the colon 1, so 45 characters come before the speaker key. A speaker key
        // longer than 210 characters is cut to fit the 255 limit.
        String key = SPEAKER_KEY_PREFIX + sourceAttachmentId + ":" + speakerKey.trim().toLowerCase(Locale.ROOT);
        return key.length() <= NAME_KEY_MAX ? key : key.substring(0, NAME_KEY_MAX);
    }

    private static boolean isSyntheticKey(String nameKey) {
        return nameKey != null && nameKey.startsWith(SPEAKER_KEY_PREFIX);
    }

    private static String trimmedToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static java.util.Comparator<Date> nullsLast() {
        return java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder());
    }
}
