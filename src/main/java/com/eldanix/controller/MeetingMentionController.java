/*
 * Serves the HTTP endpoints for meeting mentions. Each handler first finds its subject (a meeting,
 * a mention or a person), then checks VIEW permission on that subject's workspace, and only then
 * delegates to the mention, sentiment or appearance service and shapes the result into maps.
 * Meetings are found by recording id, video id or source attachment id, but their mentions are
 * keyed by the source attachment id, so a meeting without one is reported as not found. Candidate
 * rows are grouped per occurrence key before they are returned. The workspace resolver, appearance
 * service and sentiment service are optional beans, and the handlers that use them fall back when
 * they are absent.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingObjectMention;
import com.eldanix.model.MeetingPerson;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingObjectMentionRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.MeetingMentionSentimentService;
import com.eldanix.service.MeetingMentionService;
import com.eldanix.service.MeetingPersonAppearanceService;
import com.eldanix.service.MeetingWorkspaceResolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints for the people and objects a meeting mentions: listing and scanning
 * a meeting's mentions, confirming, rejecting or adding them by hand, reading
 * and setting their sentiment, and a person's mentions and appearances.
 *
 * <p>An occurrence is {@code RESOLVED} only once one of its candidates is
 * {@code CONFIRMED}.
 */
@RestController
@Profile("!desktop")
public class MeetingMentionController {

    /**
     * Required collaborators, set once through the constructor; the mention repository is read
     * directly for single-mention lookups and person backlinks, while changes to mentions go
     * through the mention service.
     */
    private final MeetingMentionService mentionService;
    private final MeetingObjectMentionRepository mentionRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final MeetingPersonRepository personRepository;
    private final AccessManager accessManager;

    /**
     * Optional beans that Spring leaves null when no such bean exists; each use checks for null
     * first: workspaceOf falls back to the recording's own workspace id, appearances answers an
     * empty timeline, and both sentiment endpoints answer 409.
     */
    @Autowired(required = false)
    private MeetingWorkspaceResolver workspaceResolver;
    @Autowired(required = false)
    private MeetingPersonAppearanceService appearanceService;
    @Autowired(required = false)
    private MeetingMentionSentimentService sentimentService;

    public MeetingMentionController(MeetingMentionService mentionService,
                                    MeetingObjectMentionRepository mentionRepository,
                                    LiveKitRecordingRepository recordingRepository,
                                    MeetingPersonRepository personRepository,
                                    AccessManager accessManager) {
        this.mentionService = mentionService;
        this.mentionRepository = mentionRepository;
        this.recordingRepository = recordingRepository;
        this.personRepository = personRepository;
        this.accessManager = accessManager;
    }

    @GetMapping("/v1/meetings/{meetingId}/mentions")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> list(@PathVariable UUID meetingId,
                                  @CurrentUser UserPrincipal currentUser) {
        // Unknown meetings answer 404 before any permission check, and a meeting without a source
        // attachment counts as unknown because every mention lookup below is keyed by that
        // attachment id.
        LiveKitRecording meeting = findMeeting(meetingId);
        if (meeting == null || meeting.getSourceAttachmentId() == null) {
            return notFound("Meeting not found");
        }
        if (!canSee(workspaceOf(meeting), currentUser)) {
            return forbidden();
        }
        // Rows come back as individual candidates; grouped folds them into one entry per
        // occurrence before they are sent.
        List<MeetingObjectMention> mentions = mentionService.forMeeting(meeting.getSourceAttachmentId());
        return ResponseEntity.ok(Map.of(
                "success", true,
                "occurrences", grouped(mentions)));
    }

    /** Scans a meeting for mentions and resolves their occurrences. */
    @PostMapping("/v1/meetings/{meetingId}/mentions/scan")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> scan(@PathVariable UUID meetingId,
                                  @CurrentUser UserPrincipal currentUser) {
        LiveKitRecording meeting = findMeeting(meetingId);
        if (meeting == null || meeting.getSourceAttachmentId() == null) {
            return notFound("Meeting not found");
        }
        // The workspace is resolved once and reused, so the scan receives the same workspace id
        // that the permission check approved.
        UUID workspaceId = workspaceOf(meeting);
        if (!canSee(workspaceId, currentUser)) {
            return forbidden();
        }
        // Besides the workspace and attachment, the scan gets the meeting's own date from
        // meetingDate: its start, else its creation time, else the current time.
        MeetingMentionService.ScanResult result = mentionService.scan(
                workspaceId, meeting, meeting.getSourceAttachmentId(), meetingDate(meeting));
        // The service's suggested count is exposed under the key ambiguous, and the occurrences
        // are grouped from the mentions the scan returned rather than read again.
        return ResponseEntity.ok(Map.of(
                "success", true,
                "confirmed", result.confirmed(),
                "ambiguous", result.suggested(),
                "keptDecided", result.keptDecided(),
                "occurrences", grouped(result.mentions())));
    }

    /**
     * Reads this meeting's mentions for sentiment; answers a conflict when the
     * deployment has no sentiment service or the meeting cannot be read yet.
     */
    @PostMapping("/v1/meetings/{meetingId}/mentions/sentiment")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> readSentiment(@PathVariable UUID meetingId,
                                           @CurrentUser UserPrincipal currentUser) {
        LiveKitRecording meeting = findMeeting(meetingId);
        if (meeting == null || meeting.getSourceAttachmentId() == null) {
            return notFound("Meeting not found");
        }
        if (!canSee(workspaceOf(meeting), currentUser)) {
            return forbidden();
        }
        // The service check comes after the permission check, so a caller without VIEW access gets
        // 403 rather than learning whether this deployment reads sentiment.
        if (sentimentService == null) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false,
                            "This deployment does not read mentions for sentiment",
                            "ERR_MENTION_SENTIMENT_UNAVAILABLE"));
        }
        // An empty result from read becomes a 409; on success the meeting's mentions are loaded
        // again after read returns, so the grouped occurrences carry sentiment values as they
        // stand after the read.
        return sentimentService.read(meeting.getSourceAttachmentId(), currentUser.getId())
                .<ResponseEntity<?>>map(result -> ResponseEntity.ok(Map.<String, Object>of(
                        "success", true,
                        "read", result.read(),
                        "positive", result.positive(),
                        "negative", result.negative(),
                        "refused", result.refused(),
                        "occurrences", grouped(mentionService.forMeeting(meeting.getSourceAttachmentId())))))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(new ApiErrorResponse(false,
                                "This meeting cannot be read for mention sentiment yet",
                                "ERR_MENTION_SENTIMENT_UNAVAILABLE")));
    }

    /**
     * A human sets a mention's sentiment by hand. Refused when the mention has
     * nothing quotable behind it.
     */
    @PostMapping("/v1/mentions/{mentionId}/sentiment")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> setSentiment(@PathVariable UUID mentionId,
                                          @RequestBody(required = false) SetSentimentRequest body,
                                          @CurrentUser UserPrincipal currentUser) {
        // The body is checked before any lookup, so an unusable sentiment answers 400 even for an
        // unknown mention; normalize returning null is what marks a value as unusable.
        if (body == null || MeetingMentionSentimentService.normalize(body.sentiment()) == null) {
            return badRequest("A sentiment of POSITIVE, NEGATIVE or NEUTRAL is required");
        }
        MeetingObjectMention mention = mentionRepository.findById(mentionId).orElse(null);
        if (mention == null) {
            return notFound("Mention not found");
        }
        if (!canSee(mention.getWorkspaceId(), currentUser)) {
            return forbidden();
        }
        if (sentimentService == null) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false,
                            "This deployment does not read mentions for sentiment",
                            "ERR_MENTION_SENTIMENT_UNAVAILABLE"));
        }
        // The raw sentiment string, not the normalized one, is handed to setByHand; an empty
        // result is answered as 400 rather than 404.
        return sentimentService.setByHand(mentionId, body.sentiment(), currentUser.getId())
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(
                        Map.<String, Object>of("success", true, "mention", toJson(saved))))
                .orElseGet(() -> badRequest(
                        "This mention has nothing quotable behind it, so it cannot be coloured"));
    }

    /** The human settles an occurrence to one identity. */
    @PostMapping("/v1/mentions/{mentionId}/confirm")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> confirm(@PathVariable UUID mentionId,
                                     @CurrentUser UserPrincipal currentUser) {
        // The mention is loaded here only to learn its workspace for the permission check; the
        // service itself is given just the id and the deciding user.
        MeetingObjectMention mention = mentionRepository.findById(mentionId).orElse(null);
        if (mention == null) {
            return notFound("Mention not found");
        }
        if (!canSee(mention.getWorkspaceId(), currentUser)) {
            return forbidden();
        }
        // An empty result from the service is answered with the same 404 as a missing mention.
        return mentionService.confirm(mentionId, currentUser.getId())
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(
                        Map.<String, Object>of("success", true, "mention", toJson(saved))))
                .orElseGet(() -> notFound("Mention not found"));
    }

    /** The human rejects an occurrence. */
    @PostMapping("/v1/mentions/{mentionId}/reject")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> reject(@PathVariable UUID mentionId,
                                    @CurrentUser UserPrincipal currentUser) {
        // Same lookup-then-permission order as confirm, so unknown ids answer 404 and foreign ones
        // answer 403 before the service is called.
        MeetingObjectMention mention = mentionRepository.findById(mentionId).orElse(null);
        if (mention == null) {
            return notFound("Mention not found");
        }
        if (!canSee(mention.getWorkspaceId(), currentUser)) {
            return forbidden();
        }
        // An empty result from reject is answered with the same 404 as a missing mention.
        return mentionService.reject(mentionId, currentUser.getId())
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(
                        Map.<String, Object>of("success", true, "mention", toJson(saved))))
                .orElseGet(() -> notFound("Mention not found"));
    }

    /** A mention added by hand to a meeting. */
    @PostMapping("/v1/meetings/{meetingId}/mentions")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> addByHand(@PathVariable UUID meetingId,
                                       @RequestBody(required = false) AddMentionRequest body,
                                       @CurrentUser UserPrincipal currentUser) {
        // Validation runs before the meeting lookup; objectType and objectId are required, while
        // transcriptSegmentId may be null and is passed on as is.
        if (body == null || body.objectId() == null || body.objectType() == null) {
            return badRequest("An objectType and an objectId are required");
        }
        LiveKitRecording meeting = findMeeting(meetingId);
        if (meeting == null || meeting.getSourceAttachmentId() == null) {
            return notFound("Meeting not found");
        }
        UUID workspaceId = workspaceOf(meeting);
        if (!canSee(workspaceId, currentUser)) {
            return forbidden();
        }
        // An empty result is answered as 400 with the message that the object is not in this
        // workspace.
        return mentionService.addByHand(workspaceId,
                        meeting,
                        meeting.getSourceAttachmentId(),
                        body.transcriptSegmentId(),
                        body.objectType(),
                        body.objectId(),
                        currentUser.getId())
                .<ResponseEntity<?>>map(saved -> ResponseEntity.ok(
                        Map.<String, Object>of("success", true, "mention", toJson(saved))))
                .orElseGet(() -> badRequest("That object is not in this workspace"));
    }

    /**
     * Backlinks: every confirmed occurrence of this person, ordered by start.
     */
    @GetMapping("/v1/persons/{personId}/mentions")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> mentionsOfPerson(@PathVariable UUID personId,
                                              @CurrentUser UserPrincipal currentUser) {
        MeetingPerson person = personRepository.findById(personId).orElse(null);
        if (person == null) {
            return notFound("Person not found");
        }
        if (!canSee(person.getWorkspaceId(), currentUser)) {
            return forbidden();
        }
        // Only rows with object type PERSON, this person's id and state CONFIRMED are returned,
        // ordered by startMs ascending; suggested and rejected candidates are left out, and the
        // rows are returned flat, not grouped by occurrence.
        List<Map<String, Object>> mentions = mentionRepository
                .findByObjectTypeAndObjectIdAndStateOrderByStartMsAsc(
                        "PERSON", personId, "CONFIRMED")
                .stream()
                .map(MeetingMentionController::toJson)
                .toList();
        return ResponseEntity.ok(Map.of("success", true, "mentions", mentions));
    }

    /**
     * The person's timeline of appearances, up to {@code limit}; empty when the
     * deployment has no appearance service.
     */
    @GetMapping("/v1/persons/{personId}/appearances")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> appearances(@PathVariable UUID personId,
                                         @RequestParam(defaultValue = "100") int limit,
                                         @CurrentUser UserPrincipal currentUser) {
        MeetingPerson person = personRepository.findById(personId).orElse(null);
        if (person == null) {
            return notFound("Person not found");
        }
        if (!canSee(person.getWorkspaceId(), currentUser)) {
            return forbidden();
        }
        // The fallback keeps the same response shape as the normal path, with an empty list and a
        // total of 0.
        if (appearanceService == null) {
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "appearances", List.of(),
                    "total", 0));
        }
        // The limit is passed to the service unchanged; this handler does not check its range.
        List<MeetingPersonAppearanceService.Appearance> timeline =
                appearanceService.timeline(personId, limit);
        // The total counts the entries in the returned timeline, not a separate overall count.
        return ResponseEntity.ok(Map.of(
                "success", true,
                "appearances", timeline.stream().map(MeetingMentionController::toJson).toList(),
                "total", timeline.size()));
    }

    /** Candidates grouped per occurrence, so the UI settles one token at a time. */
    private static List<Map<String, Object>> grouped(List<MeetingObjectMention> mentions) {
        // A LinkedHashMap keeps occurrence keys in first-seen order, so groups follow the order of
        // the input list; a null occurrence key is allowed and gathers all such rows into one
        // group.
        Map<UUID, List<MeetingObjectMention>> byOccurrence = new LinkedHashMap<>();
        for (MeetingObjectMention mention : mentions) {
            byOccurrence.computeIfAbsent(mention.getOccurrenceKey(), key -> new ArrayList<>()).add(mention);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        byOccurrence.forEach((occurrenceKey, rows) -> {
            // Every list holds at least one row, because each is created only to receive a row;
            // the first row supplies the span, quote and speaker fields shared by the group.
            MeetingObjectMention first = rows.get(0);
            // One CONFIRMED row is enough to resolve the group: for rows [SUGGESTED, CONFIRMED]
            // the state is RESOLVED, while the surface form and times still come from the first
            // row.
            boolean resolved = rows.stream().anyMatch(row -> "CONFIRMED".equals(row.getState()));
            // When several rows are confirmed, the first of them in list order supplies the
            // sentiment fields.
            MeetingObjectMention colored = rows.stream()
                    .filter(row -> "CONFIRMED".equals(row.getState()))
                    .findFirst()
                    .orElse(first);
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("occurrenceKey", occurrenceKey);
            group.put("surfaceForm", first.getSurfaceForm());
            group.put("quote", first.getQuote());
            group.put("transcriptSegmentId", first.getTranscriptSegmentId());
            group.put("transcriptRevisionId", first.getTranscriptRevisionId());
            group.put("startMs", first.getStartMs());
            group.put("endMs", first.getEndMs());
            group.put("charStart", first.getCharStart());
            group.put("charEnd", first.getCharEnd());
            group.put("speakerKey", first.getSpeakerKey());
            group.put("state", resolved ? "RESOLVED" : "NEEDS_CHOICE");
            // The sentiment the occurrence carries: the confirmed candidate's
            // once one is confirmed, otherwise the first candidate's.
            group.put("sentiment", colored.visibleSentiment());
            group.put("sentimentStrength", colored.getSentimentStrength());
            group.put("sentimentSummary", colored.getSentimentSummary());
            group.put("sentimentQuote", colored.getSentimentQuote());
            group.put("sentimentMethod", colored.getSentimentMethod());
            group.put("sentimentRead", colored.sentimentRead());
            // Every candidate is listed, whatever its state, so the client can see all the choices
            // behind an occurrence.
            group.put("candidates", rows.stream().map(MeetingMentionController::toJson).toList());
            out.add(group);
        });
        return out;
    }

    static Map<String, Object> toJson(MeetingObjectMention mention) {
        // A LinkedHashMap is used instead of Map.of because Map.of rejects null values and many of
        // these getters can return null; it also keeps the keys in the order written here.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", mention.getId());
        json.put("occurrenceKey", mention.getOccurrenceKey());
        json.put("objectType", mention.getObjectType());
        json.put("objectId", mention.getObjectId());
        json.put("resolvedName", mention.getResolvedName());
        json.put("surfaceForm", mention.getSurfaceForm());
        json.put("state", mention.getState());
        json.put("origin", mention.getOrigin());
        json.put("method", mention.getMethod());
        json.put("reason", mention.getReason());
        json.put("confidence", mention.getConfidence());
        json.put("candidateCount", mention.getCandidateCount());
        json.put("relationId", mention.getRelationId());
        json.put("asOf", mention.getAsOf());
        json.put("startMs", mention.getStartMs());
        json.put("endMs", mention.getEndMs());
        json.put("charStart", mention.getCharStart());
        json.put("charEnd", mention.getCharEnd());
        json.put("transcriptSegmentId", mention.getTranscriptSegmentId());
        json.put("recordingId", mention.getRecordingId());
        json.put("videoId", mention.getVideoId());
        json.put("decidedByUserId", mention.getDecidedByUserId());
        json.put("decidedAt", mention.getDecidedAt());
        // The sentiment value comes from visibleSentiment rather than a plain getter, and the
        // other sentiment fields are copied as they are.
        json.put("sentiment", mention.visibleSentiment());
        json.put("sentimentStrength", mention.getSentimentStrength());
        json.put("sentimentSummary", mention.getSentimentSummary());
        json.put("sentimentQuote", mention.getSentimentQuote());
        json.put("sentimentMethod", mention.getSentimentMethod());
        json.put("sentimentRejectionReason", mention.getSentimentRejectionReason());
        json.put("sentimentRead", mention.sentimentRead());
        json.put("sentimentDecidedByUserId", mention.getSentimentDecidedByUserId());
        json.put("sentimentDecidedAt", mention.getSentimentDecidedAt());
        return json;
    }

    /**
     * One appearance on a person's timeline: the recording, video and summary
     * page it belongs to, the person's presence in that session, and their
     * portrait, speaker keys and mention count.
     */
    static Map<String, Object> toJson(MeetingPersonAppearanceService.Appearance appearance) {
        // A LinkedHashMap again, so that null fields such as leftAt or viaPersonId can be
        // included, which Map.of would reject.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("recordingId", appearance.recordingId());
        json.put("videoId", appearance.videoId());
        json.put("sourceAttachmentId", appearance.sourceAttachmentId());
        json.put("summaryPageId", appearance.summaryPageId());
        json.put("title", appearance.title());
        json.put("occurredAt", appearance.occurredAt());
        json.put("joinedAt", appearance.joinedAt());
        json.put("leftAt", appearance.leftAt());
        json.put("kind", appearance.kind());
        json.put("displayName", appearance.displayName());
        json.put("nameSource", appearance.nameSource());
        json.put("portraitAttachmentId", appearance.portraitAttachmentId());
        // The browser path of the portrait attachment.
        json.put("portraitUrl", appearance.portraitAttachmentId() == null
                ? null
                : "/v1/attachments/" + appearance.portraitAttachmentId());
        json.put("portraitSource", appearance.portraitSource());
        json.put("speakerKeys", appearance.speakerKeys());
        json.put("mentionCount", appearance.mentionCount());
        json.put("viaPersonId", appearance.viaPersonId());
        return json;
    }

    /**
     * A null id returns null, which every caller turns into a 404.
     */
    private LiveKitRecording findMeeting(UUID meetingId) {
        if (meetingId == null) {
            return null;
        }
        // The id is tried as a recording id, then as a video id (taking the most recently created
        // recording for that video), then as a source attachment id; Optional.or runs each later
        // lookup only when the earlier ones found nothing.
        return recordingRepository.findById(meetingId)
                .or(() -> recordingRepository.findFirstByVideoIdOrderByCreatedAtDesc(meetingId))
                .or(() -> recordingRepository.findBySourceAttachmentId(meetingId))
                .orElse(null);
    }

    /** The meeting's own date: its start, else its creation, else now. */
    private static Date meetingDate(LiveKitRecording meeting) {
        // Null-safe for callers, though every handler here has already rejected a null meeting
        // before calling.
        if (meeting == null) {
            return new Date();
        }
        if (meeting.getStartedAt() != null) {
            return meeting.getStartedAt();
        }
        return meeting.getCreatedAt() == null ? new Date() : meeting.getCreatedAt();
    }

    /**
     * When a resolver is present its answer replaces the recording's own workspace id; a null
     * answer from either path makes canSee deny access.
     */
    private UUID workspaceOf(LiveKitRecording meeting) {
        if (workspaceResolver == null) {
            return meeting == null ? null : meeting.getWorkspaceId();
        }
        return workspaceResolver.resolve(meeting);
    }

    /**
     * A null user or a null workspace denies access without calling the access manager; otherwise
     * the user's id is passed in string form and only VIEW permission is required, even for the
     * endpoints that change mentions.
     */
    private boolean canSee(UUID workspaceId, UserPrincipal currentUser) {
        return currentUser != null
                && workspaceId != null
                && accessManager.hasPermission(currentUser.getId().toString(), workspaceId, AccessRight.VIEW);
    }

    /**
     * The error helpers all answer with an ApiErrorResponse marked unsuccessful and carrying a
     * fixed error code for the client to branch on.
     */
    private static ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.badRequest()
                .body(new ApiErrorResponse(false, message, "ERR_VALIDATION"));
    }

    private static ResponseEntity<?> notFound(String message) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, message, "ERR_NOT_FOUND"));
    }

    private static ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
    }

    /** Body of a hand-added mention; the transcript segment is optional. */
    public record AddMentionRequest(UUID transcriptSegmentId, String objectType, UUID objectId) {
    }

    /** A human's own reading of an occurrence. */
    public record SetSentimentRequest(String sentiment) {
    }
}
