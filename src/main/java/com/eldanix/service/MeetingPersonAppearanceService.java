package com.eldanix.service;

import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingObjectMention;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.MeetingPersonPortrait;
import com.eldanix.model.MeetingSpeakerBinding;
import com.eldanix.model.Page;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingObjectMentionRepository;
import com.eldanix.repository.MeetingPersonPortraitRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.MeetingSpeakerBindingRepository;
import com.eldanix.repository.PageRepository;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The meetings a known person was in — built from every link we hold, so each
 * meeting appears once no matter how the person shows up there.
 *
 * <p>Links come from confirmed speaker bindings
 * ({@code MeetingSpeakerBinding}), from the recording intake's participant
 * tracks ({@code LiveKitParticipantRecording}) and from confirmed mentions
 * ({@code MeetingObjectMention}).
 *
 * <p>Strictly read-only: repositories are looked up, nothing written.
 */
@Service
public class MeetingPersonAppearanceService {

    /** Bound on how many merged identities are followed. */
    private static final int MAX_MERGE_DEPTH = 16;

    private final MeetingPersonRepository personRepository;
    private final MeetingSpeakerBindingRepository bindingRepository;
    private final LiveKitRecordingRepository recordingRepository;
    @Autowired(required = false) private LiveKitParticipantRecordingRepository participantRecordingRepository;
    @Autowired(required = false) private PageRepository pageRepository;
    @Autowired(required = false) private MeetingObjectMentionRepository mentionRepository;
    @Autowired(required = false) private MeetingPersonPortraitRepository portraitRepository;

    public MeetingPersonAppearanceService(
            final MeetingPersonRepository personRepository,
            final MeetingSpeakerBindingRepository bindingRepository,
            final LiveKitRecordingRepository recordingRepository) {
        this.personRepository = personRepository;
        this.bindingRepository = bindingRepository;
        this.recordingRepository = recordingRepository;
    }

    /** How a person came to be at this meeting. */
    public static final String KIND_PARTICIPANT = "PARTICIPANT";
    public static final String KIND_SPEAKER = "SPEAKER";
    public static final String KIND_MENTIONED = "MENTIONED";

    /**
     * One meeting the person was part of — or merely came up in. The three
     * kinds are kept apart rather than inflated into a headcount, because
     * "they were also talked about" is not "they walked in."
     *
     * @param viaPersonId identity that answered — may differ from the one asked about after a merge
     * @param kind        how they came to be here: {@code PARTICIPANT} (joined), {@code SPEAKER} (heard),
     *                    {@code MENTIONED} (only came up in conversation)
     */
    public record Appearance(
            UUID recordingId,
            UUID videoId,
            /**
             * The file behind {@link #recordingId}, where there is one.
             * Captured portraits are keyed on this file.
             */
            UUID sourceAttachmentId,
            UUID summaryPageId,
            String title,
            Date occurredAt,
            /** Present when a participant track of the person was found; null otherwise. */
            Date joinedAt,
            Date leftAt,
            String kind,
            /** The name used at the meeting when known, otherwise the directory name. */
            String displayName,
            /** MEETING or DIRECTORY — tells the reader whether the name came from a meeting or the directory. */
            String nameSource,
            /**
             * The portrait we hold, when we hold one. Only the id is
             * returned; the bytes are read on demand.
             */
            UUID portraitAttachmentId,
            /**
             * Where the portrait came from: {@code MEETING_RECORDING} when its
             * own file carries it, {@code MANUAL} when only the card does.
             * Null when there is no portrait at all.
             */
            String portraitSource,
            List<String> speakerKeys,
            int mentionCount,
            UUID viaPersonId) {}

    /**
     * Every meeting the person appeared in, newest first, with no meeting
     * collected twice.
     *
     * @param limit maximum number of results, clamped to 1..500
     */
    public List<Appearance> timeline(final UUID personId, final int limit) {
        // A null id and an id with no stored person both give an empty timeline, before any other
        // lookup runs.
        final MeetingPerson person = personId == null
                ? null
                : personRepository.findById(personId).orElse(null);
        if (person == null) {
            return List.of();
        }

        // Holds the asked person first, then every identity merged into it, so links left on a
        // merged identity still count here.
        final Map<UUID, MeetingPerson> identities = identitiesOf(person);

        // Keyed by recording, falling back to the source file when a binding
        // carries no recording.
        final Map<UUID, Draft> byRecording = new LinkedHashMap<>();

        // Retired bindings no longer count as appearances.
        for (final MeetingSpeakerBinding binding : bindingRepository
                .findByPersonIdInAndState(identities.keySet(), "CONFIRMED")) {
            if (binding.getRetiredAt() != null) {
                continue;
            }
            // A binding with no recording is keyed by its source file instead; one with neither is
            // dropped.
            final UUID recordingId = binding.getRecordingId() != null
                    ? binding.getRecordingId()
                    : binding.getSourceAttachmentId();
            if (recordingId == null) {
                continue;
            }
            final Draft draft = byRecording.computeIfAbsent(recordingId, ignored -> new Draft());
            // When several bindings share a recording, the last one read sets these fields, while
            // speaker keys accumulate across all of them.
            draft.recordingId = binding.getRecordingId();
            draft.sourceAttachmentId = binding.getSourceAttachmentId();
            draft.videoId = binding.getVideoId();
            // The loops run in this order on purpose: participation later overwrites SPEAKER, and
            // a mention only fills an empty kind, so PARTICIPANT outranks SPEAKER, which outranks
            // MENTIONED.
            draft.kind = KIND_SPEAKER;
            draft.viaPersonId = binding.getPersonId();
            if (binding.getSpeakerKey() != null) {
                draft.speakerKeys.add(binding.getSpeakerKey());
            }
        }

        // The people who joined the call, silent ones included. Only
        // identities linked to a user account can be found this way.
        if (participantRecordingRepository != null) {
            // A set, so two identities linked to the same account query its recordings only once.
            final Set<UUID> userIds = new LinkedHashSet<>();
            for (MeetingPerson identity : identities.values()) {
                if (identity.getLinkedUserId() != null) {
                    userIds.add(identity.getLinkedUserId());
                }
            }
            for (UUID userId : userIds) {
                for (UUID recordingId : participantRecordingRepository.findRecordingIdsByParticipant(userId)) {
                    final Draft draft = byRecording.computeIfAbsent(recordingId, ignored -> new Draft());
                    draft.recordingId = recordingId;
                    draft.kind = KIND_PARTICIPANT;
                    // Keeps the identity a binding already recorded; otherwise the asked person
                    // answers, even when the track was found through a merged identity's account.
                    if (draft.viaPersonId == null) {
                        draft.viaPersonId = person.getId();
                    }
                }
            }
        }

        for (final Map.Entry<UUID, Integer> mention
                : mentionCounts(identities.keySet()).entrySet()) {
            final Draft draft = byRecording.computeIfAbsent(mention.getKey(), ignored -> new Draft());
            draft.recordingId = mention.getKey();
            // The count is kept whatever the kind, so a speaker or participant can also carry a
            // mention count.
            draft.mentionCount = mention.getValue();
            if (draft.kind == null) {
                draft.kind = KIND_MENTIONED;
                draft.viaPersonId = person.getId();
            }
        }

        // Nothing linked the person to any meeting, so the recording, page and portrait lookups
        // are skipped.
        if (byRecording.isEmpty()) {
            return List.of();
        }

        // Limit is clamped: 0 or a negative becomes 1, and 1000 becomes 500.
        return assemble(person, identities.keySet(), byRecording, Math.max(1, Math.min(limit, 500)));
    }

    private List<Appearance> assemble(
            final MeetingPerson person,
            final Set<UUID> identityIds,
            final Map<UUID, Draft> drafts,
            final int limit) {
        // Drafts keyed only by a source file have no recording id; they get no recording, title,
        // span or recording date.
        final List<UUID> recordingIds = drafts.values().stream()
                .map(draft -> draft.recordingId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();

        final Map<UUID, LiveKitRecording> byId = new LinkedHashMap<>();
        for (LiveKitRecording recording : recordingRepository.findAllById(recordingIds)) {
            byId.put(recording.getId(), recording);
        }

        final Map<UUID, String> titles = titlesOf(byId.values());
        // Spans are read for the asked person's own linked account only, not for merged
        // identities.
        final Map<UUID, ParticipantSpan> spans = spansOf(person, byId.values());
        // Portraits keyed by the source file they were captured from.
        final Map<UUID, MeetingPersonPortrait> portraits = portraitsOf(identityIds);

        final List<Appearance> appearances = new ArrayList<>();
        for (final Draft draft : drafts.values()) {
            final LiveKitRecording recording = draft.recordingId == null
                    ? null
                    : byId.get(draft.recordingId);
            final ParticipantSpan span = draft.recordingId == null
                    ? null
                    : spans.get(draft.recordingId);

            // Date preference is the recording's start, then the person's join time, then the
            // recording's creation time.
            final Date occurredAt = occurredAt(recording, span);
            // The binding's own source file wins over the one stored on the recording.
            final UUID sourceAttachmentId = draft.sourceAttachmentId != null
                    ? draft.sourceAttachmentId
                    : (recording == null ? null : recording.getSourceAttachmentId());
            // The portrait depends on the resolved file, so it must be computed after the fallback
            // above.
            final UUID portrait = portraitFor(person, portraits, sourceAttachmentId);
            // Despite its name, this holds the name the person carried on the meeting's
            // participant track; when it is absent the person's directory name is used and the
            // source becomes DIRECTORY.
            final String directoryName = span != null && span.name != null
                    ? span.name
                    : null;
            // Field order must match the Appearance record's components exactly.
            appearances.add(new Appearance(
                    draft.recordingId,
                    draft.videoId != null ? draft.videoId : (recording == null ? null : recording.getVideoId()),
                    sourceAttachmentId,
                    recording == null ? null : recording.getSummaryPageId(),
                    recording == null || recording.getSummaryPageId() == null
                            ? null
                            : titles.get(recording.getSummaryPageId()),
                    occurredAt,
                    span == null ? null : span.joinedAt,
                    span == null ? null : span.leftAt,
                    draft.kind == null ? KIND_SPEAKER : draft.kind,
                    directoryName != null ? directoryName : person.getDisplayName(),
                    directoryName != null ? "MEETING" : "DIRECTORY",
                    portrait,
                    portrait == null ? null
                            : (sourceAttachmentId != null && portraits.containsKey(sourceAttachmentId)
                            && portraits.get(sourceAttachmentId).getAttachmentId() != null
                            ? "MEETING_RECORDING" : "MANUAL"),
                    List.copyOf(draft.speakerKeys),
                    draft.mentionCount,
                    draft.viaPersonId != null ? draft.viaPersonId : person.getId()));
        }

        // A meeting we cannot date is useless on a timeline, so it sorts
        // last rather than pretending to be recent.
        appearances.sort(Comparator
                .comparing(Appearance::occurredAt, Comparator.nullsLast(Comparator.<Date>reverseOrder()))
                .thenComparing(appearance -> String.valueOf(appearance.recordingId())));

        // Past the limit the result is a view over the sorted list, not a copy.
        return appearances.size() <= limit ? appearances : appearances.subList(0, limit);
    }

    /**
     * The portrait to show for this meeting: the one captured from the
     * meeting's own file first, otherwise the person's manual photo.
     */
    private UUID portraitFor(
            final MeetingPerson person,
            final Map<UUID, MeetingPersonPortrait> byMeeting,
            final UUID sourceAttachmentId) {
        final MeetingPersonPortrait captured = sourceAttachmentId == null
                ? null : byMeeting.get(sourceAttachmentId);
        // A captured portrait with no attachment falls through to the manual photo instead of
        // hiding it.
        if (captured != null && captured.getAttachmentId() != null) {
            return captured.getAttachmentId();
        }
        // Only a photo marked MANUAL is shown as a fallback; any other photo source yields no
        // portrait.
        if ("MANUAL".equals(person.getPhotoSource())) {
            return person.getPhotoAttachmentId();
        }
        return null;
    }

    /**
     * Portraits already owned, keyed by the meeting that captured them.
     *
     * <p>The most recently captured portrait per meeting wins.
     */
    private Map<UUID, MeetingPersonPortrait> portraitsOf(final Set<UUID> identityIds) {
        if (portraitRepository == null) {
            return Map.of();
        }
        final Map<UUID, MeetingPersonPortrait> byMeeting = new LinkedHashMap<>();
        // The asked person is iterated first, so its own portrait for a file is kept over a merged
        // identity's, even an older one.
        for (UUID personId : identityIds) {
            for (MeetingPersonPortrait portrait : portraitRepository
                    .findByPersonIdOrderByCapturedAtDesc(personId)) {
                // Portraits not tied to a source file cannot be matched to a meeting and are
                // skipped.
                if (portrait.getSourceAttachmentId() != null) {
                    // With captures ordered newest first, putIfAbsent keeps the newest per file
                    // for each identity.
                    byMeeting.putIfAbsent(portrait.getSourceAttachmentId(), portrait);
                }
            }
        }
        return byMeeting;
    }

    private static Date occurredAt(
            final LiveKitRecording recording, final ParticipantSpan span) {
        if (recording != null && recording.getStartedAt() != null) {
            return recording.getStartedAt();
        }
        // A recording with no clock still has a join time on its participant
        // track — better an honest date than none.
        if (span != null && span.joinedAt != null) {
            return span.joinedAt;
        }
        return recording == null ? null : recording.getCreatedAt();
    }

    private Map<UUID, String> titlesOf(final Collection<LiveKitRecording> recordings) {
        if (pageRepository == null) {
            return Map.of();
        }
        final List<UUID> pageIds = recordings.stream()
                .map(LiveKitRecording::getSummaryPageId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (pageIds.isEmpty()) {
            return Map.of();
        }
        final Map<UUID, String> titles = new LinkedHashMap<>();
        // A page that is not found simply has no title, and the appearance shows a null title.
        for (Page page : pageRepository.findAllById(pageIds)) {
            titles.put(page.getId(), page.getName());
        }
        return titles;
    }

    /**
     * Joined/left per recording, read off the participant tracks of the person
     * we are asking about. Tracks are matched by the linked user id, never by
     * display name.
     */
    private Map<UUID, ParticipantSpan> spansOf(
            final MeetingPerson person, final Collection<LiveKitRecording> recordings) {
        if (participantRecordingRepository == null || person.getLinkedUserId() == null) {
            return Map.of();
        }
        final Map<UUID, ParticipantSpan> byRecording = new LinkedHashMap<>();
        for (LiveKitRecording recording : recordings) {
            for (LiveKitParticipantRecording track : participantRecordingRepository
                    .findByRecordingIdOrderByStartedAtAsc(recording.getId())) {
                // Tracks with no participant user never match, since a non-null id is never equal
                // to null.
                if (track == null || !person.getLinkedUserId().equals(track.getParticipantUserId())) {
                    continue;
                }
                final ParticipantSpan span = byRecording.computeIfAbsent(
                        recording.getId(), ignored -> new ParticipantSpan());
                // Tracks arrive oldest first, so the name from the earliest track is kept.
                if (span.name == null) {
                    span.name = track.getParticipantName();
                }
                // Rejoins collapse into one span: tracks 10:00–10:20 and 10:30–11:00 give joined
                // 10:00 and left 11:00.
                span.joinedAt = earliest(span.joinedAt, track.getStartedAt());
                span.leftAt = latest(span.leftAt, track.getEndedAt());
            }
        }
        return byRecording;
    }

    /**
     * Confirmed mentions of the person's identities, counted per recording.
     */
    private Map<UUID, Integer> mentionCounts(final Set<UUID> identityIds) {
        if (mentionRepository == null || identityIds.isEmpty()) {
            return Map.of();
        }
        final Map<UUID, Integer> counts = new LinkedHashMap<>();
        for (MeetingObjectMention mention : mentionRepository.findByObjectTypeAndObjectIdInAndState(
                "PERSON", identityIds, "CONFIRMED")) {
            // Mentions with no recording cannot be placed on the timeline and are not counted.
            if (mention.getRecordingId() != null) {
                // One per confirmed mention: three confirmed mentions in one recording give a
                // count of 3.
                counts.merge(mention.getRecordingId(), 1, Integer::sum);
            }
        }
        return counts;
    }

    private Map<UUID, MeetingPerson> identitiesOf(final MeetingPerson person) {
        final Map<UUID, MeetingPerson> identities = new LinkedHashMap<>();
        identities.put(person.getId(), person);
        final Deque<UUID> pending = new ArrayDeque<>();
        pending.add(person.getId());
        int depth = 0;
        // The bound counts identities expanded, not levels, so at most MAX_MERGE_DEPTH ids are
        // asked for their merged identities.
        while (!pending.isEmpty() && depth++ < MAX_MERGE_DEPTH) {
            final UUID parent = pending.poll();
            for (MeetingPerson loser : personRepository.findByMergedIntoPersonId(parent)) {
                // putIfAbsent returns null only for a new id, so merge loops and shared merges are
                // never queued twice.
                if (loser != null && identities.putIfAbsent(loser.getId(), loser) == null) {
                    pending.add(loser.getId());
                }
            }
        }
        return identities;
    }

    /**
     * Null-tolerant: a missing side yields the other, both missing yields null.
     */
    private static Date earliest(final Date left, final Date right) {
        if (left == null) return right;
        if (right == null) return left;
        return left.before(right) ? left : right;
    }

    private static Date latest(final Date left, final Date right) {
        if (left == null) return right;
        if (right == null) return left;
        return left.after(right) ? left : right;
    }

    private static final class Draft {
        private UUID recordingId;
        private UUID videoId;
        private UUID sourceAttachmentId;
        private String kind;
        private UUID viaPersonId;
        private int mentionCount;
        /**
         * Insertion-ordered set: a speaker key repeated across bindings appears once, in
         * first-seen order.
         */
        private final Set<String> speakerKeys = new LinkedHashSet<>();
    }

    private static final class ParticipantSpan {
        private String name;
        private Date joinedAt;
        private Date leftAt;
    }
}
