/*
 * Turns a meeting's stored findings into a sectioned decision list in one read-only pass. forVideo
 * first filters out rejected and superseded findings, then builds four lookups from that visible
 * list: closed ids, one candidate per finding, speaker-key names and one quote per finding. It
 * then routes each finding to at most one bucket through sectionOf, sorts every bucket and maps it
 * to response items. who runs both when choosing a section and when filling the item, with the
 * same inputs, so an item's WHO always agrees with the section it was placed in.
 */
package com.eldanix.service.meetinganalysis.decision;

import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.MeetingFinding;
import com.eldanix.model.MeetingFindingEvidence;
import com.eldanix.model.MeetingFindingRelation;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.MeetingSpeakerBinding;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.MeetingFindingEvidenceRepository;
import com.eldanix.repository.MeetingFindingRelationRepository;
import com.eldanix.repository.MeetingFindingRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.MeetingSpeakerBindingRepository;
import com.eldanix.service.meetinganalysis.domain.MeetingActionStrength;
import com.eldanix.service.meetinganalysis.domain.MeetingAssertionStatus;
import com.eldanix.service.meetinganalysis.domain.MeetingFindingKind;
import com.eldanix.service.meetinganalysis.domain.MeetingFindingRelationType;
import com.eldanix.service.meetinganalysis.domain.MeetingImportance;
import com.eldanix.service.meetinganalysis.domain.MeetingVerificationStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds the decision list of a meeting: one read of the meeting's visible findings plus their
 * action candidates, distributed across the sections in {@link #SECTION_ORDER}.
 *
 * <h3>Sections</h3>
 * <ul>
 *   <li>{@code TASK_CANDIDATE} — an action-capable finding still awaiting a person, with no
 *       recognisable owner.</li>
 *   <li>{@code OPEN_QUESTION} — a question not yet confirmed.</li>
 *   <li>{@code RISK} — a risk not yet rejected.</li>
 *   <li>{@code COMMITMENT} — an action-capable finding still awaiting a person, with a named owner.</li>
 *   <li>{@code NEEDS_CHECK} — a requirement or decision that is neither verified nor rejected.</li>
 * </ul>
 *
 * <h3>Closure</h3>
 * A finding is absent from all sections when it is rejected, superseded, or the target of an
 * {@code ACTIVE} {@code RESOLVES} relation whose source is a visible finding.
 *
 * <h3>Quote</h3>
 * Prefers a verified evidence span's quote; falls back to any span's quote.
 *
 * <h3>Who</h3>
 * Names only when one is recorded on the candidate or when SELF_COMMITMENT implies the speaker.
 */
@Service
public class MeetingDecisionListService {

    /**
     * These strings appear verbatim as Section.key and Item.section in the response, so changing
     * one changes what callers receive.
     */
    public static final String SECTION_TASK_CANDIDATE = "TASK_CANDIDATE";
    public static final String SECTION_OPEN_QUESTION = "OPEN_QUESTION";
    public static final String SECTION_RISK = "RISK";
    public static final String SECTION_COMMITMENT = "COMMITMENT";
    public static final String SECTION_NEEDS_CHECK = "NEEDS_CHECK";

    /** Order of the sections in the response. */
    private static final List<String> SECTION_ORDER = List.of(
            SECTION_TASK_CANDIDATE,
            SECTION_OPEN_QUESTION,
            SECTION_RISK,
            SECTION_COMMITMENT,
            SECTION_NEEDS_CHECK
    );

    /**
     * Diarized turn labels like {@code Speaker 0}/{@code Speaker_1} are not a real person. They and
     * raw UUID labels are hidden from the WHO line.
     */
    private static final Pattern DIARIZED_LABEL = Pattern.compile("(?i)^speaker[ _-]?\\d+$");

    /** Importance rank first, start time second, sequence number third; missing values last. */
    private static final Comparator<MeetingFinding> BY_WEIGHT =
            Comparator.comparingInt((MeetingFinding f) -> MeetingImportance.fromStored(f.getImportance()).rank())
                    .thenComparingLong(f -> f.getStartMs() == null ? Long.MAX_VALUE : f.getStartMs())
                    .thenComparingInt(f -> f.getSequenceNo() == null ? Integer.MAX_VALUE : f.getSequenceNo());

    /**
     * The service holds no mutable state beyond these injected repositories, which are only read.
     */
    private final MeetingFindingRepository findingRepository;
    private final MeetingFindingEvidenceRepository evidenceRepository;
    private final MeetingFindingRelationRepository relationRepository;
    private final MeetingActionCandidateRepository candidateRepository;
    private final MeetingSpeakerBindingRepository speakerBindingRepository;
    private final MeetingPersonRepository personRepository;

    public MeetingDecisionListService(
            MeetingFindingRepository findingRepository,
            MeetingFindingEvidenceRepository evidenceRepository,
            MeetingFindingRelationRepository relationRepository,
            MeetingActionCandidateRepository candidateRepository,
            MeetingSpeakerBindingRepository speakerBindingRepository,
            MeetingPersonRepository personRepository
    ) {
        this.findingRepository = findingRepository;
        this.evidenceRepository = evidenceRepository;
        this.relationRepository = relationRepository;
        this.candidateRepository = candidateRepository;
        this.speakerBindingRepository = speakerBindingRepository;
        this.personRepository = personRepository;
    }

    /**
     * An empty visible list returns at once, with hasAnything false and no sections, and skips the
     * other repository reads.
     */
    public MeetingDecisionListResponse forVideo(UUID videoId) {
        List<MeetingFinding> visible = visibleFindings(videoId);
        if (visible.isEmpty()) {
            return new MeetingDecisionListResponse(false, 0, 0, List.of());
        }

        // Each lookup is built once per call and then shared by sectionOf, who and item. The
        // closed set must come from the same visible list, because only visible findings may close
        // others.
        Set<UUID> closed = closedByTheMeetingItself(videoId, visible);
        Map<UUID, MeetingActionCandidate> candidates = candidatesByFinding(visible);
        Map<String, String> names = namesBySpeakerKey(videoId);
        Map<UUID, String> quotes = quotesByFinding(visible);

        // Every key is put in beforehand, so buckets.get never returns null for a key from
        // sectionOf, and the LinkedHashMap keeps SECTION_ORDER.
        Map<String, List<MeetingFinding>> buckets = new LinkedHashMap<>();
        for (String key : SECTION_ORDER) {
            buckets.put(key, new ArrayList<>());
        }
        for (MeetingFinding finding : visible) {
            // A null section means the finding is closed or matches no rule, so it appears in no
            // bucket.
            String section = sectionOf(finding, closed, candidates, names);
            if (section != null) {
                buckets.get(section).add(finding);
            }
        }

        List<MeetingDecisionListResponse.Section> sections = new ArrayList<>();
        int total = 0;
        for (String key : SECTION_ORDER) {
            List<MeetingFinding> bucket = buckets.get(key);
            // Empty sections are left out, so the response lists only sections that have items,
            // still in SECTION_ORDER.
            if (bucket.isEmpty()) {
                continue;
            }
            // BY_WEIGHT puts the smaller importance rank first. For an equal rank, a finding
            // starting at 5000 ms comes before one with a null startMs, because null maps to
            // Long.MAX_VALUE.
            List<MeetingDecisionListResponse.Item> items = bucket.stream()
                    .sorted(BY_WEIGHT)
                    .map(f -> item(f, key, who(f, candidates.get(f.getId()), names), quotes.get(f.getId()), candidates.get(f.getId())))
                    .toList();
            total += items.size();
            sections.add(new MeetingDecisionListResponse.Section(key, items.size(), items));
        }
        // With 7 visible findings, 2 of them closed and 1 matching no rule, total is 4 and
        // findingCount is 7. hasAnything can be false even when findingCount is positive.
        return new MeetingDecisionListResponse(total > 0, total, visible.size(), sections);
    }

    private List<MeetingFinding> visibleFindings(UUID videoId) {
        // The match is exact and case-sensitive, so a null or differently cased review status
        // stays visible.
        return findingRepository.findByVideoId(videoId).stream()
                .filter(finding -> !"REJECTED".equals(finding.getReviewStatus()))
                .filter(finding -> !"SUPERSEDED".equals(finding.getReviewStatus()))
                .toList();
    }

    private Set<UUID> closedByTheMeetingItself(UUID videoId, List<MeetingFinding> visible) {
        Set<UUID> visibleIds = visible.stream().map(MeetingFinding::getId).collect(Collectors.toSet());
        // Only ACTIVE relations are fetched. Any relation type that fromStored cannot map to
        // RESOLVES gives an empty Optional and is dropped.
        return relationRepository.findByVideoIdAndStatusOrderByCreatedAtAsc(
                        videoId, "ACTIVE"
                ).stream()
                .filter(relation -> MeetingFindingRelationType.fromStored(relation.getRelation())
                        .filter(type -> type == MeetingFindingRelationType.RESOLVES)
                        .isPresent())
                .filter(relation -> visibleIds.contains(relation.getSourceFindingId()))
                .map(MeetingFindingRelation::getTargetFindingId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    private Map<UUID, MeetingActionCandidate> candidatesByFinding(List<MeetingFinding> visible) {
        List<UUID> ids = visible.stream().map(MeetingFinding::getId).toList();
        if (ids.isEmpty()) {
            return Map.of();
        }
        Map<UUID, MeetingActionCandidate> byFinding = new HashMap<>();
        // putIfAbsent keeps the first candidate the repository returns for each finding.
        // Candidates with no finding id are skipped.
        for (MeetingActionCandidate candidate : candidateRepository.findByFindingIdIn(ids)) {
            if (candidate.getFindingId() == null) {
                continue;
            }
            byFinding.putIfAbsent(candidate.getFindingId(), candidate);
        }
        return byFinding;
    }

    private Map<UUID, String> quotesByFinding(List<MeetingFinding> visible) {
        List<UUID> ids = visible.stream().map(MeetingFinding::getId).toList();
        if (ids.isEmpty()) {
            return Map.of();
        }
        Map<UUID, String> anyQuote = new HashMap<>();
        Map<UUID, String> verifiedQuote = new HashMap<>();
        // Spans arrive in ascending evidence order, and blank quotes are skipped. For example,
        // spans 1 unverified "a", 2 verified "b" and 3 verified "c" give anyQuote "a" and
        // verifiedQuote "b", so "b" is chosen. A finding with no non-blank quote has no entry, so
        // its quote is null.
        for (MeetingFindingEvidence span : evidenceRepository.findByFindingIdInOrderByEvidenceOrderAsc(ids)) {
            if (!notBlank(span.getQuote())) {
                continue;
            }
            anyQuote.putIfAbsent(span.getFindingId(), span.getQuote());
            if (MeetingVerificationStatus.fromStored(span.getVerificationStatus()).isVerified()) {
                verifiedQuote.putIfAbsent(span.getFindingId(), span.getQuote());
            }
        }
        // Verified wins, any quote is the fallback.
        Map<UUID, String> chosen = new HashMap<>(anyQuote);
        // putAll overwrites the fallback quote wherever a verified quote exists for the same
        // finding.
        chosen.putAll(verifiedQuote);
        return chosen;
    }

    /** speaker_key → human display name, for cross-referencing candidate proposed_assignee_text. */
    private Map<String, String> namesBySpeakerKey(UUID videoId) {
        // Only CONFIRMED bindings that are not retired can name a speaker.
        List<MeetingSpeakerBinding> bindings = speakerBindingRepository
                .findByVideoIdAndStateAndRetiredAtIsNull(videoId, "CONFIRMED");
        if (bindings.isEmpty()) {
            return Map.of();
        }
        // If no binding points to a person, no names can resolve, and the person lookup is
        // skipped.
        List<UUID> personIds = bindings.stream()
                .map(MeetingSpeakerBinding::getPersonId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (personIds.isEmpty()) {
            return Map.of();
        }
        // Persons with blank display names are dropped. The merge function keeps the first name if
        // an id repeats.
        Map<UUID, String> nameByPerson = personRepository.findByIdIn(personIds).stream()
                .filter(p -> notBlank(p.getDisplayName()))
                .collect(Collectors.toMap(MeetingPerson::getId, MeetingPerson::getDisplayName, (a, b) -> a));
        Map<String, String> byKey = new HashMap<>();
        for (MeetingSpeakerBinding binding : bindings) {
            String name = nameByPerson.get(binding.getPersonId());
            // Keys are stored trimmed, matching the trimmed keys that who passes in. The first
            // binding for a key wins, and bindings whose person has no usable name are skipped.
            if (notBlank(binding.getSpeakerKey()) && notBlank(name)) {
                byKey.putIfAbsent(binding.getSpeakerKey().trim(), name);
            }
        }
        return byKey;
    }

    /** Null keeps the finding out of every section. */
    private String sectionOf(
            MeetingFinding finding,
            Set<UUID> closed,
            Map<UUID, MeetingActionCandidate> candidates,
            Map<String, String> names
    ) {
        // The closed check runs first, so a resolved finding disappears even if a later rule would
        // match it.
        if (closed.contains(finding.getId())) {
            return null;
        }
        MeetingFindingKind kind = MeetingFindingKind.fromStored(finding.getKind());
        MeetingAssertionStatus assertion = MeetingAssertionStatus.fromStored(finding.getAssertionStatus());
        MeetingVerificationStatus verification = MeetingVerificationStatus.fromStored(finding.getVerificationStatus());

        // This rule is tested before the kind-specific rules, so it wins for any kind that would
        // also match them. An action-capable finding that no longer awaits a person falls through
        // to the later checks. A resolvable owner gives COMMITMENT; none gives TASK_CANDIDATE.
        if (kind.canBecomeAction() && awaitsAPerson(candidates.get(finding.getId()))) {
            return who(finding, candidates.get(finding.getId()), names) == null
                    ? SECTION_TASK_CANDIDATE
                    : SECTION_COMMITMENT;
        }
        // A question is listed unless its assertion is CONFIRMED, and a risk is listed unless its
        // assertion is REJECTED.
        if (kind == MeetingFindingKind.OPEN_QUESTION && assertion != MeetingAssertionStatus.CONFIRMED) {
            return SECTION_OPEN_QUESTION;
        }
        if (kind == MeetingFindingKind.RISK && assertion != MeetingAssertionStatus.REJECTED) {
            return SECTION_RISK;
        }
        // For example, a DECISION whose verification is REJECTED, or one that is verified, returns
        // null and is not listed.
        if ((kind == MeetingFindingKind.REQUIREMENT || kind == MeetingFindingKind.DECISION)
                && !verification.isVerified()
                && verification != MeetingVerificationStatus.REJECTED) {
            return SECTION_NEEDS_CHECK;
        }
        return null;
    }

    /** True while the candidate has no resulting task and no decision other than PENDING. */
    private static boolean awaitsAPerson(MeetingActionCandidate candidate) {
        // A finding with no candidate counts as awaiting a person.
        if (candidate == null) {
            // No candidate yet: the item stays visible.
            return true;
        }
        // Once a task exists, the candidate no longer awaits a person, whatever its decision says.
        if (candidate.getResultingTaskId() != null) {
            return false;
        }
        String decision = candidate.getUserDecision();
        // A null, blank or PENDING decision (case-insensitive, trimmed) means awaiting. Any other
        // value, such as "DISMISSED", means the candidate has been handled.
        return !notBlank(decision) || "PENDING".equalsIgnoreCase(decision.trim());
    }

    private static String who(MeetingFinding finding, MeetingActionCandidate candidate, Map<String, String> names) {
        // Proposed assignee text takes precedence. If humanName rejects it, for example an unbound
        // "Speaker 2", the result is null, with no fallback to the speaker.
        if (candidate != null && notBlank(candidate.getProposedAssigneeText())) {
            return humanName(candidate.getProposedAssigneeText().trim(), names);
        }
        // The subtype is read as an action strength, and only SELF_COMMITMENT makes the finding's
        // own speaker the owner.
        MeetingActionStrength strength = MeetingActionStrength.fromStored(finding.getSubtype());
        if (strength != MeetingActionStrength.SELF_COMMITMENT) {
            return null;
        }
        // subtype says the speaker committed — the speaker is the owner, no name guess.
        if (!notBlank(finding.getSpeakerKey())) {
            return null;
        }
        return humanName(finding.getSpeakerKey().trim(), names);
    }

    /**
     * Return only identity a person can understand in the review UI. Technical speaker labels are
     * bound to a human when possible; otherwise the task still appears with an open owner rather
     * than exposing machine syntax as if it were a person's name.
     */
    private static String humanName(String key, Map<String, String> names) {
        // The confirmed binding name wins. Without one, labels such as "Speaker 3", "SPEAKER-12"
        // or "speaker7" match DIARIZED_LABEL and give null. "Speaker A" does not match and is
        // returned unchanged, as is any other free text.
        String bound = names.get(key);
        if (notBlank(bound)) {
            return bound;
        }
        return DIARIZED_LABEL.matcher(key).matches() || isUuid(key) ? null : key;
    }

    /**
     * Any string UUID.fromString parses counts as a raw id and is hidden. A parse failure raises
     * IllegalArgumentException, which is caught here.
     */
    private static boolean isUuid(String value) {
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    private MeetingDecisionListResponse.Item item(
            MeetingFinding finding,
            String section,
            String who,
            String quote,
            MeetingActionCandidate candidate
    ) {
        // Stored kind, verification, assertion and importance values are normalised through
        // fromStored and returned as enum names. subtype is passed through raw. anchored is true
        // only for a verified status. candidateId and taskId are null when there is no candidate.
        MeetingVerificationStatus verification = MeetingVerificationStatus.fromStored(finding.getVerificationStatus());
        return new MeetingDecisionListResponse.Item(
                finding.getId(),
                section,
                MeetingFindingKind.fromStored(finding.getKind()).name(),
                finding.getSubtype(),
                finding.getText(),
                who,
                finding.getStartMs(),
                finding.getEndMs(),
                quote,
                verification.isVerified(),
                verification.name(),
                MeetingAssertionStatus.fromStored(finding.getAssertionStatus()).name(),
                MeetingImportance.fromStored(finding.getImportance()).name(),
                candidate == null ? null : candidate.getId(),
                candidate == null ? null : candidate.getResultingTaskId()
        );
    }

    private static boolean notBlank(String value) {
        // Null and whitespace-only strings both count as blank.
        return value != null && !value.isBlank();
    }
}
