/*
 * For one recording, collects the distinct account ids behind its participant tracks, promotes
 * each account to a person in the recording's workspace, and binds the speaker keyed by that
 * account id to that person. It then runs three optional steps in a fixed order: rejoin detection,
 * active-speaker offers, and voice recognition. bindKnownParticipants is the public entry and
 * returns how many accounts were bound. The optional collaborators are set by field injection or
 * by the package-private setters, and a null collaborator skips its step.
 */
package com.eldanix.service;

import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingPerson;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Binds speakers to the accounts that published their tracks.
 *
 * The binding is made from the participant's account id.
 *
 * The bind is best-effort: failures are logged and the meeting is left as it was.
 */
@Slf4j
@Service
public class MeetingParticipantSpeakerBinder {

    private final LiveKitParticipantRecordingRepository participantRepository;
    private final MeetingPersonService personService;
    private final MeetingWorkspaceResolver workspaceResolver;

    /** Optional: the binder works without a voice recognizer. */
    @Autowired(required = false)
    private MeetingVoiceRecognizer voiceRecognizer;

    /** Optional: matches guests to who was speaking. */
    @Autowired(required = false)
    private MeetingActiveSpeakerMatcher activeSpeakerMatcher;

    /** Optional: one guest who left and came back is one person. */
    @Autowired(required = false)
    private MeetingSpeakerRejoinService speakerRejoinService;

    /**
     * These setters let same-package code set or clear an optional collaborator after
     * construction; passing null turns off that step in bind.
     */
    void setVoiceRecognizer(MeetingVoiceRecognizer voiceRecognizer) {
        this.voiceRecognizer = voiceRecognizer;
    }

    void setActiveSpeakerMatcher(MeetingActiveSpeakerMatcher activeSpeakerMatcher) {
        this.activeSpeakerMatcher = activeSpeakerMatcher;
    }

    void setSpeakerRejoinService(MeetingSpeakerRejoinService speakerRejoinService) {
        this.speakerRejoinService = speakerRejoinService;
    }

    public MeetingParticipantSpeakerBinder(
            LiveKitParticipantRecordingRepository participantRepository,
            MeetingPersonService personService,
            MeetingWorkspaceResolver workspaceResolver) {
        this.participantRepository = participantRepository;
        this.personService = personService;
        this.workspaceResolver = workspaceResolver;
    }

    /**
     * Returns 0 when the recording is null, has no source attachment, has no resolvable workspace,
     * or when bind throws. Otherwise it returns the number of successful binds, so 0 can also mean
     * that nothing was bound.
     */
    public int bindKnownParticipants(LiveKitRecording recording) {
        if (recording == null || recording.getSourceAttachmentId() == null) {
            return 0;
        }
        // The resolve call sits outside the try, so an exception thrown here reaches the caller
        // instead of becoming 0.
        UUID workspaceId = workspaceResolver.resolve(recording);
        if (workspaceId == null) {
            return 0;
        }
        try {
            // Binds made before an exception in bind are not undone by this method; the caller
            // just gets 0.
            return bind(recording, workspaceId);
        } catch (Exception e) {
            log.warn("Speakers were not bound to the accounts that published them; the meeting is unaffected. recordingId={} errorType={} error={}",
                    recording.getId(), e.getClass().getSimpleName(), e.getMessage());
            return 0;
        }
    }

    private int bind(LiveKitRecording recording, UUID workspaceId) {
        List<LiveKitParticipantRecording> tracks =
                participantRepository.findByRecordingIdOrderByStartedAtAsc(recording.getId());

        // The LinkedHashSet removes repeated accounts and keeps the order of first appearance by
        // start time. For example, tracks from A, B, A and a guest with no account give accounts
        // A, B, so there are two bind attempts.
        Set<UUID> accounts = new LinkedHashSet<>();
        for (LiveKitParticipantRecording track : tracks) {
            if (track != null && track.getParticipantUserId() != null) {
                accounts.add(track.getParticipantUserId());
            }
        }

        int created = 0;
        for (UUID userId : accounts) {
            // A logged-in participant is a person; the account is promoted into the registry.
            Optional<MeetingPerson> person = personService.ensureFromUser(workspaceId, userId);
            // An account that cannot be promoted to a person is skipped and is not counted.
            if (person.isEmpty()) {
                continue;
            }
            // The speaker key is the account id as a string, so every track from one account maps
            // to the same speaker. A bind counts only when the Optional returned is present.
            boolean bound = personService.bindParticipantSpeaker(
                    workspaceId,
                    recording.getId(),
                    recording.getVideoId(),
                    recording.getSourceAttachmentId(),
                    userId.toString(),
                    person.get().getId()).isPresent();
            if (bound) {
                created++;
            }
        }

        if (created > 0) {
            log.info("Speakers bound to the accounts that published them. recordingId={} accounts={} bound={}",
                    recording.getId(), accounts.size(), created);
        }
        // One guest who left and came back should read as one speaker.
        rejoinSplitGuests(recording, workspaceId);
        // After the binds: speakers still unnamed are offered a name.
        offerActiveSpeakers(recording, workspaceId);
        // The three follow-up steps run even when nothing was bound. Each step catches its own
        // exceptions, so a failure in one does not stop the steps after it.
        offerRecognisedVoices(recording, workspaceId);
        // Only account binds are counted; what the follow-up steps do is not included.
        return created;
    }

    /**
     * Failures are logged with their exception type only, without the message.
     */
    private void rejoinSplitGuests(LiveKitRecording recording, UUID workspaceId) {
        if (speakerRejoinService == null) {
            return;
        }
        try {
            speakerRejoinService.detect(recording, workspaceId);
        } catch (Exception e) {
            log.warn("Гостевые сессии не сводились; встреча осталась прежней. recordingId={} errorType={}",
                    recording.getId(), e.getClass().getSimpleName());
        }
    }

    /**
     * Skipped when no matcher is present; an exception is logged by type and the voice step still
     * runs.
     */
    private void offerActiveSpeakers(LiveKitRecording recording, UUID workspaceId) {
        if (activeSpeakerMatcher == null) {
            return;
        }
        try {
            activeSpeakerMatcher.offer(recording, workspaceId);
        } catch (Exception e) {
            log.warn("Speakers were not matched to who was speaking in the call; the meeting is unaffected. recordingId={} errorType={}",
                    recording.getId(), e.getClass().getSimpleName());
        }
    }

    /**
     * Runs last, after the rejoin and active-speaker steps, and is skipped when no recognizer is
     * present.
     */
    private void offerRecognisedVoices(LiveKitRecording recording, UUID workspaceId) {
        if (voiceRecognizer == null) {
            return;
        }
        try {
            voiceRecognizer.recognizeMeeting(recording, workspaceId);
        } catch (Exception e) {
            log.warn("Voices were not matched against earlier meetings; the meeting is unaffected. recordingId={} errorType={}",
                    recording.getId(), e.getClass().getSimpleName());
        }
    }
}
