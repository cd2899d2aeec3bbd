package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.dto.meeting.MeetingFindingDto;
import com.eldanix.dto.meeting.MeetingFindingEvidenceDto;
import com.eldanix.dto.meeting.MeetingModelResponse;
import com.eldanix.dto.meeting.MeetingParticipantDto;
import com.eldanix.dto.meeting.MeetingRoomParticipantDto;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.MeetingToneSpan;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.MeetingToneSpanRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.util.UserAvatarUrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Turns a meeting into a recap short.
 *
 * {@link #compose} returns {@link Optional#empty()} when a meeting produced
 * nothing worth showing, instead of throwing.
 */
@Slf4j
@Service
public class MeetingRecapComposer {

    // The attachment id following the "v1/attachments/" route. An external URL
    // does not match, so it simply yields no imagery.
    private static final Pattern ATTACHMENT_ROUTE = Pattern.compile(
            "(?:^|/)v1/attachments/([0-9a-fA-F-]{36})");

    // How many of a person's other meetings to look back through for a face.
    private static final int APPEARANCE_LOOKBACK = 20;

    private static final String VALIDATED = "VALIDATED";
    private static final String REJECTED = "REJECTED";

    private final MeetingModelQueryService meetingModelQueryService;
    private final LiveKitRecordingRepository recordingRepository;

    /**
     * Optional collaborators below stay null when no bean is present. Each use checks for null and
     * contributes less material rather than failing.
     */
    @Autowired(required = false)
    private MeetingActionCandidateRepository actionCandidateRepository;
    @Autowired(required = false)
    private MeetingToneSpanRepository toneSpanRepository;
    // Strength floor for a tone moment in a short.
    private static final double MOMENT_MIN_STRENGTH = 0.5;
    private static final ObjectMapper TONE_JSON = new ObjectMapper();

    @Autowired(required = false)
    private MeetingPersonAppearanceService appearanceService;
    @Autowired(required = false)
    private LiveKitRoomRepository roomRepository;
    @Autowired(required = false)
    private UserRepository userRepository;
    // Exposes where people sat in this meeting's grid tiles. Without it the short
    // frames the whole screen for every face.
    @Autowired(required = false)
    private MeetingPersonService personService;

    public MeetingRecapComposer(MeetingModelQueryService meetingModelQueryService,
                                LiveKitRecordingRepository recordingRepository) {
        this.meetingModelQueryService = meetingModelQueryService;
        this.recordingRepository = recordingRepository;
    }

    /**
     * One beat with the frame it should show and the layout to frame it in.
     */
    public record Shot(MeetingRecapScript.Beat beat, MeetingRecapImagery.Frame frame,
                       MeetingRecapFraming.Layout layout) {
    }

    /**
     * Everything a producer needs to cut this meeting.
     */
    public record Recap(List<Shot> shots, double seconds, boolean recordingHasPicture) {
    }

    /**
     * @return the recap, or empty when this meeting has nothing to retell.
     */
    public Optional<Recap> compose(UUID videoId) {
        if (videoId == null) {
            return Optional.empty();
        }

        MeetingModelResponse model;
        try {
            model = meetingModelQueryService.getMeetingModel(videoId);
        } catch (RuntimeException exception) {
            // No meeting model means no facts to retell, which is the same
            // outcome as an empty one. Treat it as one.
            log.warn("No meeting model to retell. videoId={} errorType={}",
                    videoId, exception.getClass().getSimpleName());
            return Optional.empty();
        }

        // A missing recording id leaves recording null. Every helper below accepts null and then
        // adds nothing from the recording.
        LiveKitRecording recording = model.recordingId() == null
                ? null : recordingRepository.findById(model.recordingId()).orElse(null);

        MeetingRecapScript.Material material = new MeetingRecapScript.Material(
                title(recording),
                occurredAt(recording),
                model.durationMs(),
                attendees(model),
                claims(videoId, model, recording));

        List<MeetingRecapScript.Beat> beats = MeetingRecapScript.write(material);
        if (!MeetingRecapScript.worthRendering(beats)) {
            // Nothing a reviewer would want to see assembled.
            log.info("Meeting has nothing to retell; no short will be built. videoId={} findings={} attendees={}",
                    videoId, model.findings().size(), material.attendees().size());
            return Optional.empty();
        }

        // A null hasVideoTrack counts as no picture, the same as false.
        boolean hasPicture = Boolean.TRUE.equals(model.capabilities().hasVideoTrack());
        Map<UUID, MeetingRecapImagery.Known> known = imagery(model, beats);
        // Read the grid layout once for the whole meeting. Who sat where is a
        // fact about the meeting, not about this beat or that face.
        MeetingRecapFraming.Layout stack = stack(recording, model, material.attendees());

        Double assembled = MeetingRecapScript.settled(material.attendees());

        List<Shot> shots = new ArrayList<>();
        for (MeetingRecapScript.Beat beat : beats) {
            MeetingRecapImagery.Known about = beat.personId() == null
                    ? null : known.get(beat.personId());
            MeetingRecapImagery.Frame frame =
                    MeetingRecapImagery.choose(beat, hasPicture, about, assembled);
            // Only frames cut from the meeting's own footage use the grid stack. Any other source
            // is a single picture, so it is shown whole.
            shots.add(new Shot(beat, frame,
                    frame.source() == MeetingRecapImagery.Source.MEETING_FOOTAGE
                            ? stack : MeetingRecapFraming.Layout.WHOLE));
        }
        return Optional.of(new Recap(List.copyOf(shots),
                MeetingRecapScript.seconds(beats), hasPicture));
    }

    /**
     * Stacks the faces on this meeting's screen, one above another, where they
     * sat in the grid. Falls back to the whole frame when the recording has no
     * picture or no tiles can be read.
     */
    private MeetingRecapFraming.Layout stack(LiveKitRecording recording, MeetingModelResponse model,
                                         List<MeetingRecapScript.Attendee> attendees) {
        // With no video track there is no footage to crop.
        if (!Boolean.TRUE.equals(model.capabilities().hasVideoTrack())) {
            return MeetingRecapFraming.Layout.WHOLE;
        }
        Map<UUID, MeetingPersonService.GridTile> tiles = tiles(recording, model.videoId());
        if (tiles.isEmpty()) {
            return MeetingRecapFraming.Layout.WHOLE;
        }

        // Only attendees with a known tile can be framed.
        List<MeetingRecapFraming.Face> faces = new ArrayList<>();
        for (MeetingRecapScript.Attendee attendee : attendees) {
            MeetingPersonService.GridTile tile = attendee.personId() == null
                    ? null : tiles.get(attendee.personId());
            if (tile == null) {
                continue;
            }
            faces.add(new MeetingRecapFraming.Face(attendee.personId(), attendee.name(),
                    tile.index(), tile.rows(), tile.cols(), attendee.spokenMs(),
                    tile.faceX(), tile.faceY()));
        }
        // The room is counted as everyone in it, speakers and not.
        return MeetingRecapFraming.lay(faces, attendees.size());
    }

    /**
     * Where each person sat in this recording's grid tiles. Empty when the
     * wiring or the source attachment to read them is missing, or the read
     * fails; every face is then shown whole.
     */
    private Map<UUID, MeetingPersonService.GridTile> tiles(LiveKitRecording recording, UUID videoId) {
        if (personService == null || recording == null || recording.getSourceAttachmentId() == null) {
            return Map.of();
        }
        try {
            return personService.tilesOfMeeting(recording.getSourceAttachmentId());
        } catch (RuntimeException exception) {
            log.warn("Could not read where people sat for a short. videoId={} errorType={}",
                    videoId, exception.getClass().getSimpleName());
            return Map.of();
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Assembling the raw material. None of these decide anything; the script
    // writer does the deciding.
    // ────────────────────────────────────────────────────────────────────────

    private String title(LiveKitRecording recording) {
        if (recording == null || recording.getRoomId() == null || roomRepository == null) {
            return null;
        }
        return roomRepository.findById(recording.getRoomId())
                .map(room -> room.getName())
                .orElse(null);
    }

    /**
     * When the meeting took place, for the opening line: when the recording
     * started, or else when it was created.
     */
    private Date occurredAt(LiveKitRecording recording) {
        if (recording == null) {
            return null;
        }
        return recording.getStartedAt() != null ? recording.getStartedAt() : recording.getCreatedAt();
    }

    /**
     * Everyone named in the meeting in order of first sight: speakers, then silent room
     * participants. Anyone with no usable name is left out entirely.
     */
    private List<MeetingRecapScript.Attendee> attendees(MeetingModelResponse model) {
        // Voices first, because they carry the spoken-for figure. Keyed by
        // identity so a speaker seen on screen is not introduced twice.
        Map<String, MeetingRecapScript.Attendee> byKey = new LinkedHashMap<>();
        for (MeetingParticipantDto participant : model.participants()) {
            String name = firstNonBlank(participant.personName(), participant.displayName());
            if (name == null) {
                continue;
            }
            UUID personId = participant.personId();
            // Without a person id, speakers and room entries use different prefixes, so they never
            // merge with each other. A shared person id merges them.
            String key = personId != null ? personId.toString() : "speaker:" + participant.speakerKey();
            // This is put, not putIfAbsent. A later speaker with the same key replaces the earlier
            // entry but keeps its place in the order.
            byKey.put(key, new MeetingRecapScript.Attendee(
                    personId, name, participant.spokenMs(), participant.firstAppearanceMs()));
        }
        // Room participants not already introduced as speakers join as silent
        // attendees.
        for (MeetingRoomParticipantDto attendee : model.roomParticipants()) {
            String name = firstNonBlank(attendee.displayName());
            if (name == null) {
                continue;
            }
            UUID personId = attendee.personId();
            String key = personId != null ? personId.toString() : "room:" + attendee.identity();
            if (byKey.containsKey(key)) {
                continue;
            }
            // spokenMs 0 keeps them out of the spoken-for figure.
            byKey.put(key, new MeetingRecapScript.Attendee(personId, name, 0L, null));
        }
        return List.copyOf(byKey.values());
    }

    /**
     * Findings come first in model order, then commitments, then moments, and the script writer
     * receives them in that order.
     */
    private List<MeetingRecapScript.Claim> claims(UUID videoId, MeetingModelResponse model,
                                               LiveKitRecording recording) {
        // Index speakers by every name they go by so evidence that names
        // whichever one still points at the same person.
        Map<String, MeetingParticipantDto> speakers = speakerIndex(model);
        List<MeetingRecapScript.Claim> claims = new ArrayList<>();

        for (MeetingFindingDto finding : model.findings()) {
            // The first non-blank evidence quote backs the claim.
            String quote = finding.evidence().stream()
                    .map(MeetingFindingEvidenceDto::quote)
                    .filter(text -> text != null && !text.isBlank())
                    .findFirst().orElse(null);
            MeetingParticipantDto speaker = lookUp(speakers, finding.speakerKey());
            // When the key matches no known speaker, the trimmed raw key stands in as the name and
            // no person id is attached.
            claims.add(new MeetingRecapScript.Claim(
                    finding.kind(),
                    finding.text(),
                    speaker == null ? blankToNull(finding.speakerKey())
                            : firstNonBlank(speaker.personName(), speaker.displayName()),
                    speaker == null ? null : speaker.personId(),
                    finding.startMs(),
                    quote,
                    finding.reviewStatus()));
        }
        // Commitments and tone moments follow the findings.
        claims.addAll(commitments(model, recording, speakers));
        claims.addAll(moments(videoId, speakers));
        return claims;
    }

    /**
     * Accepted tone moments strong enough for a short, each with the quote it
     * was written from and where that line sits.
     */
    private List<MeetingRecapScript.Claim> moments(UUID videoId, Map<String, MeetingParticipantDto> speakers) {
        // Moments are read per video, while commitments are read per recording.
        if (toneSpanRepository == null || videoId == null) {
            return List.of();
        }
        List<MeetingToneSpan> spans;
        try {
            spans = toneSpanRepository.findByVideoIdAndStatusOrderByStartMsAsc(
                    videoId, "ACCEPTED");
        } catch (RuntimeException exception) {
            // A failed read leaves the short without moments.
            return List.of();
        }
        List<MeetingRecapScript.Claim> out = new ArrayList<>();
        for (MeetingToneSpan span : spans) {
            // A strength of exactly 0.5 passes.
            if (span == null || span.getStrength() < MOMENT_MIN_STRENGTH) {
                continue;
            }
            // A span whose evidence has no usable quote is dropped, however strong it is.
            ToneQuote evidence = firstQuote(span.getEvidenceJson(), span.getStartMs());
            if (evidence == null) {
                continue;
            }
            MeetingParticipantDto speaker = lookUp(speakers, span.getSpeakerKey());
            // The query returned only accepted spans, so every moment carries ACCEPTED as its
            // review status.
            out.add(new MeetingRecapScript.Claim(
                    "MOMENT",
                    span.getSummary(),
                    speaker == null ? blankToNull(span.getSpeakerKey())
                            : firstNonBlank(speaker.personName(), speaker.displayName()),
                    speaker == null ? null : speaker.personId(),
                    evidence.startMs(),
                    evidence.quote(),
                    "ACCEPTED"));
        }
        return out;
    }

    /** The quote a moment is grounded in, and where it sits. */
    private static ToneQuote firstQuote(String evidenceJson, long fallbackStartMs) {
        if (evidenceJson == null || evidenceJson.isBlank()) {
            return null;
        }
        try {
            JsonNode arr = TONE_JSON.readTree(evidenceJson);
            if (arr == null || !arr.isArray()) {
                return null;
            }
            for (JsonNode e : arr) {
                // A missing or JSON-null quote reads as null here, not as an empty string.
                String quote = e.path("quote").asText(null);
                if (quote == null || quote.isBlank()) {
                    continue;
                }
                long startMs = e.path("startMs").asLong(-1L);
                return new ToneQuote(quote.trim(),
                        startMs >= 0 ? startMs : Math.max(0L, fallbackStartMs));
            }
        } catch (Exception ignored) {
            // Malformed evidence yields no quote rather than failing a short.
        }
        return null;
    }

    private record ToneQuote(String quote, long startMs) {
    }

    private List<MeetingRecapScript.Claim> commitments(MeetingModelResponse model,
                                                   LiveKitRecording recording,
                                                   Map<String, MeetingParticipantDto> speakers) {
        if (actionCandidateRepository == null || recording == null) {
            return List.of();
        }
        List<MeetingActionCandidate> candidates;
        try {
            // Candidates hang off the recording, so a meeting without one has no commitments.
            candidates = actionCandidateRepository.findByRecordingIdOrderByCreatedAtAsc(recording.getId());
        } catch (RuntimeException exception) {
            // A failed read leaves the short without commitments.
            return List.of();
        }
        List<MeetingRecapScript.Claim> claims = new ArrayList<>();
        for (MeetingActionCandidate candidate : candidates) {
            // Only validated candidates the user has not rejected reach the short.
            if (!VALIDATED.equalsIgnoreCase(
                    String.valueOf(candidate.getValidationStatus()))) {
                continue;
            }
            if (REJECTED.equalsIgnoreCase(
                    String.valueOf(candidate.getUserDecision()))) {
                continue;
            }
            // Candidates without a quote that has a numeric start are dropped.
            Quote quote = firstQuote(candidate.getEvidenceJson());
            if (quote == null) {
                continue;
            }
            MeetingParticipantDto speaker = lookUp(speakers, candidate.getProposedAssigneeKey());
            // Commitments carry no review status.
            claims.add(new MeetingRecapScript.Claim(
                    "COMMITMENT",
                    candidate.getText(),
                    speaker == null ? blankToNull(candidate.getProposedAssigneeKey())
                            : firstNonBlank(speaker.personName(), speaker.displayName()),
                    speaker == null ? null : speaker.personId(),
                    quote.startMs(),
                    quote.text(),
                    null));
        }
        return claims;
    }

    private record Quote(String text, Long startMs) {
    }

    /**
     * The first piece of evidence that both quotes a line and carries a
     * numeric start time.
     */
    private Quote firstQuote(String evidenceJson) {
        if (evidenceJson == null || evidenceJson.isBlank()) {
            return null;
        }
        try {
            JsonNode node = new ObjectMapper().readTree(evidenceJson);
            if (!node.isArray()) {
                return null;
            }
            for (JsonNode item : node) {
                String text = item.path("quote").asText("").trim();
                if (text.isEmpty()) {
                    continue;
                }
                JsonNode start = item.path("startMs");
                if (!start.isNumber()) {
                    continue;
                }
                return new Quote(text, start.asLong());
            }
            return null;
        } catch (Exception exception) {
            // Unreadable evidence yields no quote rather than failing a short.
            return null;
        }
    }

    /**
     * This uses putIfAbsent, so when two participants share a speaker key, name or display name,
     * the one listed first owns it. All spellings of one participant point at the same entry.
     */
    private Map<String, MeetingParticipantDto> speakerIndex(MeetingModelResponse model) {
        Map<String, MeetingParticipantDto> index = new LinkedHashMap<>();
        for (MeetingParticipantDto participant : model.participants()) {
            if (participant.speakerKey() != null) {
                index.putIfAbsent(key(participant.speakerKey()), participant);
            }
            if (participant.personName() != null) {
                index.putIfAbsent(key(participant.personName()), participant);
            }
            if (participant.displayName() != null) {
                index.putIfAbsent(key(participant.displayName()), participant);
            }
        }
        return index;
    }

    private MeetingParticipantDto lookUp(Map<String, MeetingParticipantDto> index, String speakerKey) {
        return speakerKey == null || speakerKey.isBlank() ? null : index.get(key(speakerKey));
    }

    /**
     * Trimmed and lowercased with Locale.ROOT so matching does not depend on the server's default
     * locale. For example, " Speaker 1 " and "speaker 1" meet.
     */
    private static String key(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Every portrait the people in this meeting could be framed from, found in
     * three places:
     *
     *   1. this meeting's own portraits;
     *   2. an earlier meeting this same person appeared in;
     *   3. the person's account picture.
     */
    private Map<UUID, MeetingRecapImagery.Known> imagery(MeetingModelResponse model,
                                                      List<MeetingRecapScript.Beat> beats) {
        // First attachment wins.
        Map<UUID, UUID> todaysPortrait = new LinkedHashMap<>();
        // Account pictures come only from room participants, because only they carry a user id.
        Map<UUID, UUID> accounts = new LinkedHashMap<>();
        // Speakers are read before room participants, so a speaker's portrait wins when both have
        // one.
        for (MeetingParticipantDto participant : model.participants()) {
            if (participant.personId() == null) {
                continue;
            }
            attachmentIdIn(participant.portraitUrl())
                    .ifPresent(id -> todaysPortrait.putIfAbsent(participant.personId(), id));
        }
        for (MeetingRoomParticipantDto attendee : model.roomParticipants()) {
            if (attendee.personId() == null) {
                continue;
            }
            attachmentIdIn(attendee.portraitUrl())
                    .ifPresent(id -> todaysPortrait.putIfAbsent(attendee.personId(), id));
            if (attendee.userId() != null) {
                accountAvatar(attendee.userId())
                        .ifPresent(id -> accounts.putIfAbsent(attendee.personId(), id));
            }
        }

        Map<UUID, MeetingRecapImagery.Known> known = new LinkedHashMap<>();
        // Imagery is resolved only for people named in a beat, and once per person however many
        // beats name them.
        for (MeetingRecapScript.Beat beat : beats) {
            UUID personId = beat.personId();
            if (personId == null || known.containsKey(personId)) {
                continue;
            }
            UUID today = todaysPortrait.get(personId);
            UUID otherDay = null;
            Date otherDayAt = null;
            if (today == null && appearanceService != null) {
                // Only look back when there is no portrait of this meeting to
                // report, so a long history costs nothing for a face we have.
                try {
                    for (MeetingPersonAppearanceService.Appearance appearance
                            : appearanceService.timeline(personId, APPEARANCE_LOOKBACK)) {
                        // Appearances in this same video are skipped, so the look back only yields
                        // a different meeting. The first qualifying entry in the timeline's order
                        // wins.
                        if (appearance.portraitAttachmentId() != null
                                && !Objects.equals(appearance.videoId(), model.videoId())) {
                            otherDay = appearance.portraitAttachmentId();
                            otherDayAt = appearance.occurredAt();
                            break;
                        }
                    }
                } catch (RuntimeException exception) {
                    // A person's other meetings are a best-effort extra.
                    log.warn("Could not read a person's other meetings for a short."
                            + " personId={} errorType={}", personId, exception.getClass().getSimpleName());
                }
            }
            // Every person in a beat gets an entry even when all three sources are empty, and the
            // chooser decides what to show then.
            known.put(personId, new MeetingRecapImagery.Known(
                    personId, today, otherDay, otherDayAt, accounts.get(personId)));
        }
        return known;
    }

    /**
     * An account's stored avatar, when UserAvatarUrl deems it a resolvable
     * picture and it points at the attachment route.
     */
    private Optional<UUID> accountAvatar(UUID userId) {
        if (userRepository == null || userId == null) {
            return Optional.empty();
        }
        try {
            return userRepository.findById(userId)
                    .map(user -> user.getProfilePictureUrl())
                    .filter(UserAvatarUrl::isResolvablePicture)
                    .flatMap(this::attachmentIdIn);
        } catch (RuntimeException exception) {
            // Any failure reading the account yields no avatar, without a log line.
            return Optional.empty();
        }
    }

    private Optional<UUID> attachmentIdIn(String url) {
        if (url == null || url.isBlank()) {
            return Optional.empty();
        }
        Matcher matcher = ATTACHMENT_ROUTE.matcher(url);
        // This uses find, not matches. The route may sit anywhere in the URL, such as after a
        // host, as long as it starts the URL or follows a slash.
        if (!matcher.find()) {
            // An external URL cannot be read back to a file here.
            return Optional.empty();
        }
        try {
            // The pattern admits any 36 hex digits and dashes, not only the UUID layout, so the
            // parse can still fail. That also yields no id.
            return Optional.of(UUID.fromString(matcher.group(1)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Returns the first value with text, trimmed. Returns null when every value is null or blank,
     * and also when no values are passed.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return null;
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
