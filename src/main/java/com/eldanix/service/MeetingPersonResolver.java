package com.eldanix.service;

import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.User;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.UserRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Answers questions about a meeting's people from what the meeting's own
 * record already knows about them.
 *
 * <p>A name is first matched against the recording's participant list, with
 * the account and the LiveKit identity attached; only when that finds nobody
 * are the workspace directory and the guest records consulted.
 */
@Service
public class MeetingPersonResolver {

    private final LiveKitParticipantRecordingRepository participantRecordingRepository;
    @Autowired(required = false) private UserRepository userRepository;
    @Autowired(required = false) private MeetingGuestService meetingGuestService;
    @Autowired(required = false) private MeetingPersonService meetingPersonService;

    public MeetingPersonResolver(
            final LiveKitParticipantRecordingRepository participantRecordingRepository) {
        this.participantRecordingRepository = participantRecordingRepository;
    }

    public Optional<UUID> resolve(final UUID recordingId, final String nameOrUserId, final UUID workspaceId) {
        final Optional<UUID> known = resolve(recordingId, nameOrUserId);
        // An empty answer from the recording, ambiguous ones included, still falls through to the
        // workspace when one is given.
        if (known.isPresent() || workspaceId == null) return known;

        if (meetingPersonService != null) {
            final List<UUID> directory = meetingPersonService.linkedUsers(workspaceId, nameOrUserId);
            // Exactly one directory match is accepted; several mean no answer, and the guest
            // records are not asked.
            if (directory.size() == 1) return Optional.of(directory.get(0));
            if (directory.size() > 1) return Optional.empty();
        }

        // Reached only when the directory found nobody or is not available.
        return meetingGuestService == null
                ? Optional.empty()
                : meetingGuestService.resolvedUser(workspaceId, nameOrUserId);
    }

    public Optional<UUID> resolve(final UUID recordingId, final String nameOrUserId) {
        if (nameOrUserId == null || nameOrUserId.isBlank()) {
            return Optional.empty();
        }

        final String subject = nameOrUserId.trim();

        try {
            // A subject that parses as a UUID is returned as it stands, without being checked
            // against the recording's participants.
            return Optional.of(UUID.fromString(subject));
        } catch (IllegalArgumentException ignored) {
            // A name rather than an id - proven against the room below.
        }

        // Names can only be proven against a recording's participants, so without one there is no
        // answer.
        if (recordingId == null) {
            return Optional.empty();
        }

        // A participant matches by display name or by LiveKit identity.
        // Ambiguity is answered with NO match: two different users answering
        // the same name is not guessed between.
        final List<String> wanted = words(subject);
        if (!wanted.isEmpty()) {
            final List<LiveKitParticipantRecording> participants =
                    participantRecordingRepository.findByRecordingIdOrderByStartedAtAsc(recordingId);
            UUID userId = null;
            boolean ambiguous = false;
            for (LiveKitParticipantRecording participant : participants) {
                // Participants with no account cannot be resolved to a user and are skipped.
                if (participant == null || participant.getParticipantUserId() == null) {
                    continue;
                }
                final boolean byName = sameName(wanted, participant.getParticipantName());
                final boolean byIdentity = sameName(wanted, participant.getParticipantIdentity());
                if (!byName && !byIdentity) {
                    continue;
                }
                // The same user matched on several tracks is not ambiguity; only a second,
                // different user is, and once set it stays set.
                if (userId != null && !userId.equals(participant.getParticipantUserId())) {
                    ambiguous = true;
                }
                userId = participant.getParticipantUserId();
            }
            if (ambiguous) return Optional.empty();
            if (userId != null) return Optional.of(userId);
            // The looser comparison runs only when no one matched literally and the match was not
            // ambiguous.
            return spelledAnotherWay(participants, wanted);
        }
        return Optional.empty();
    }

    /**
     * A name that matched no one's name on the call, but matches one person's
     * evidence.
     *
     * <p>Only ever consulted after a literal comparison fails, and then
     * conservatively - see {@link NameEvidence#sameHuman}.
     */
    private Optional<UUID> spelledAnotherWay(
            final List<LiveKitParticipantRecording> participants, final List<String> wanted) {
        final Map<UUID, NameEvidence.Identity> identities = identities(participants);
        if (identities.isEmpty()) return Optional.empty();

        UUID found = null;
        for (var entry : identities.entrySet()) {
            if (!NameEvidence.sameHuman(wanted, entry.getValue())) continue;
            // A second user passing the looser test gives no answer rather than the first one
            // found.
            if (found != null) {
                // Two users answer the same name under this looser test.
                return Optional.empty();
            }
            found = entry.getKey();
        }
        return Optional.ofNullable(found);
    }

    private Map<UUID, NameEvidence.Identity> identities(
            final List<LiveKitParticipantRecording> participants) {
        final Map<UUID, List<String>> names = new LinkedHashMap<>();
        final Map<UUID, List<String>> handles = new LinkedHashMap<>();
        for (LiveKitParticipantRecording participant : participants) {
            if (participant == null || participant.getParticipantUserId() == null) continue;
            final UUID id = participant.getParticipantUserId();
            // Evidence accumulates across all of a user's tracks, so every name and identity they
            // used counts.
            names.computeIfAbsent(id, ignored -> new ArrayList<>())
                    .add(participant.getParticipantName());
            handles.computeIfAbsent(id, ignored -> new ArrayList<>())
                    .add(participant.getParticipantIdentity());
        }
        if (names.isEmpty()) return Map.of();

        // The account's own name and e-mail are evidence too.
        if (userRepository != null) {
            for (User user : userRepository.findAllById(names.keySet())) {
                // Users not among this recording's participants are ignored.
                if (user == null || user.getId() == null || !names.containsKey(user.getId())) continue;
                names.get(user.getId()).add(user.getName());
                handles.get(user.getId()).add(user.getEmail());
            }
        }

        final Map<UUID, NameEvidence.Identity> built = new LinkedHashMap<>();
        names.forEach((id, known) -> built.put(id,
                NameEvidence.Identity.of(known, handles.getOrDefault(id, List.of()))));
        return built;
    }

    private static boolean sameName(final List<String> wanted, final String carried) {
        return NameKeys.sameName(wanted, carried);
    }

    private static List<String> words(final String value) {
        return NameKeys.words(value);
    }
}
