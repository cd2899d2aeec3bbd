/*
 * Issues expiring per-recipient guest links to a meeting's AI digest and serves the guest side of
 * those links. Links go out when an organizer sends them explicitly (send) or when a batch job
 * shares ready recordings (autoShareReady, autoShare). Both paths check recipients against
 * participant addresses gathered by participantEmails, then call deliver. deliver applies
 * duplicate, unsubscribe and UTC-day limits, stores a share holding the token hash, the email hash
 * and the scoped-encrypted address, mails the letter and records telemetry. Guest calls (open,
 * respond, unsubscribe, recipientSignup) hash the presented token and load the live share through
 * requireToken. send and autoShare are synchronized, so the count-then-insert steps of one
 * instance never interleave.
 */
package com.eldanix.meetingshare;

import com.eldanix.dto.meeting.MeetingFindingDto;
import com.eldanix.dto.meeting.MeetingModelResponse;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.User;
import com.eldanix.reminders.ReminderCrypto;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.reminders.ReminderService;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.MeetingModelQueryService;
import com.eldanix.service.ProductAnalyticsService;
import com.eldanix.service.RecordingStatuses;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * Expiring guest links to meeting minutes: sending to meeting participants, guest access to the digest
 * and task feedback through {@link MeetingMinutesShareStore}.
 */
public class MeetingMinutesShareService {
    /**
     * Lifetime of every share: deliver stores expiresAt as now plus 30 days and returns the same
     * value in each SentShare.
     */
    static final Duration TTL = Duration.ofDays(30);
    /**
     * send rejects a list longer than 50 before duplicates are removed, while autoShare stops
     * collecting once 50 recipients are accepted.
     */
    static final int MAX_RECIPIENTS = 50;
    /**
     * Compared with the organizer's attempts since UTC midnight, counting both stored ones and
     * those inserted earlier in the same deliver call.
     */
    static final int ORGANIZER_DAILY_LIMIT = 100;
    /**
     * Per recipient email hash since UTC midnight: a recipient who already has 3 attempts today is
     * skipped with RECIPIENT_DAILY_LIMIT.
     */
    static final int RECIPIENT_DAILY_LIMIT = 3;

    /**
     * Languages language() accepts; any other code falls back to "en".
     */
    private static final List<String> LANGUAGES = List.of("en", "ru", "es", "de", "fr", "it", "pt");

    /**
     * Holds shares, claims, feedback, unsubscriptions and the attempt counts the daily limits
     * read.
     */
    private final MeetingMinutesShareStore store;
    private final ReminderCrypto crypto;
    private final ReminderMailer mailer;
    private final LiveKitRecordingRepository recordings;
    private final LiveKitParticipantRecordingRepository participantRecordings;
    private final MeetingPersonRepository people;
    private final MeetingModelQueryService models;
    private final UserRepository users;
    private final ProductAnalyticsService analytics;
    private final Clock clock;
    /**
     * Base URL for guest links, normalized once in the constructor so link paths can be appended
     * with a leading slash.
     */
    private final String appBase;
    /** White-label chrome for minutes letters. */
    private SendLinkMail.Brand brand;

    /**
     * Optional; when it is never called or given null, brand() uses the default brand.
     */
    public void setBrand(SendLinkMail.Brand brand) { this.brand = brand; }

    /**
     * Picks the configured brand or DEFAULT and, when that brand has no app base of its own, fills
     * in this service's base so letter links point here.
     */
    private SendLinkMail.Brand brand() {
        SendLinkMail.Brand b = brand == null ? SendLinkMail.Brand.DEFAULT : brand;
        return b.appBase().isEmpty() ? b.withApp(appBase) : b;
    }

    public MeetingMinutesShareService(
            MeetingMinutesShareStore store,
            ReminderCrypto crypto,
            ReminderMailer mailer,
            LiveKitRecordingRepository recordings,
            LiveKitParticipantRecordingRepository participantRecordings,
            MeetingPersonRepository people,
            MeetingModelQueryService models,
            UserRepository users,
            ProductAnalyticsService analytics,
            Clock clock,
            String appBase
    ) {
        this.store = store;
        this.crypto = crypto;
        this.mailer = mailer;
        this.recordings = recordings;
        this.participantRecordings = participantRecordings;
        this.people = people;
        this.models = models;
        this.users = users;
        this.analytics = analytics;
        this.clock = clock;
        // Null becomes an empty string, and all trailing slashes are removed: a base ending in
        // "//" loses both, so "/meeting-minutes/" is never doubled.
        this.appBase = appBase == null ? "" : appBase.strip().replaceAll("/+$", "");
    }

    /**
     * Check order matters to callers: ownership (404/403) and shareability (409) come first, then
     * crypto readiness (503), then the recipient list (400). A single invalid or non-participant
     * address rejects the whole request before anything is stored or mailed.
     */
    public synchronized SendResult send(UUID recordingId, UUID organizerId, SendRequest request) {
        LiveKitRecording recording = requireShareable(recordingId, organizerId);
        if (!crypto.ready()) throw new Rejected(503, "MEETING_MINUTES_SHARE_UNAVAILABLE");
        if (request == null || request.recipients() == null || request.recipients().isEmpty()) {
            throw new Rejected(400, "MEETING_MINUTES_RECIPIENTS_REQUIRED");
        }
        if (request.recipients().size() > MAX_RECIPIENTS) {
            throw new Rejected(400, "MEETING_MINUTES_TOO_MANY_RECIPIENTS");
        }
        String lang = language(request.lang());
        Set<String> participantEmails = participantEmails(recording);
        List<PreparedRecipient> recipients = new ArrayList<>();
        Set<String> unique = new HashSet<>();
        // Each address is normalized before validation, so two spellings of the same address
        // collapse into one set entry.
        for (Recipient input : request.recipients()) {
            String email = ReminderCrypto.normalizeEmail(input == null ? null : input.email());
            if (!ReminderService.validEmail(email)) throw new Rejected(400, "MEETING_MINUTES_EMAIL_INVALID");
            if (!participantEmails.contains(email)) {
                throw new Rejected(400, "MEETING_MINUTES_RECIPIENT_NOT_PARTICIPANT");
            }
            // Only the first occurrence of a duplicate address is kept, along with its name.
            if (unique.add(email)) {
                // trim rejects a name longer than 160 characters with a 400 instead of shortening
                // it, and turns a blank name into null.
                recipients.add(new PreparedRecipient(email, trim(input.name(), 160), letterLanguage(email, request.lang())));
            }
        }
        // Letters go out under the organizer's account; an unconfirmed sender is refused.
        ReminderTexts.Sender organizer = organizerSender(organizerId);
        if (!organizer.confirmed()) throw new Rejected(403, "ERR_MAIL_SENDER_UNCONFIRMED");
        return deliver(recording, organizerId, organizer, lang, recipients);
    }

    static final Duration AUTO_SHARE_WINDOW = Duration.ofDays(7);
    static final int AUTO_SHARE_BATCH = 20;

    /**
     * Shares ready minutes by default: unless the organizer opted out, every participant with a
     * confirmed account receives the digest once the summary is ready.
     */
    public int autoShareReady() {
        // Returns before claiming anything, so candidates stay untouched until crypto is ready.
        if (!crypto.ready()) return 0;
        Instant now = clock.instant();
        int sent = 0;
        // The window start (now minus 7 days) and the batch size of 20 go to the store unchanged;
        // each run handles at most 20 ids.
        for (UUID id : store.autoShareCandidates(now.minus(AUTO_SHARE_WINDOW), AUTO_SHARE_BATCH)) {
            try {
                // A failure for one recording is logged and the loop moves on to the next
                // candidate.
                sent += autoShare(id);
            } catch (RuntimeException failure) {
                LoggerFactory.getLogger(MeetingMinutesShareService.class)
                        .warn("MEETING_MINUTES_AUTO_SHARE_FAILED recording={} {}", id, failure.toString());
            }
        }
        return sent;
    }

    /**
     * Returns the number of letters actually sent; skipped and failed recipients are not counted.
     */
    synchronized int autoShare(UUID recordingId) {
        Instant now = clock.instant();
        // The claim decides who sends. It is taken whether or not anyone is eligible right now.
        if (!store.claimAutoShare(recordingId, now)) return 0;
        LiveKitRecording recording = recordings.findById(recordingId).orElse(null);
        // Returns 0 when the recording has vanished, has no starter, or is not shareable.
        if (recording == null || recording.getStartedBy() == null || !shareable(recording)) return 0;
        UUID organizerId = recording.getStartedBy();
        ReminderTexts.Sender organizer = organizerSender(organizerId);
        if (!organizer.confirmed()) {
            // Unconfirmed sender identity is a hard policy block: keep the claim, send nothing.
            LoggerFactory.getLogger(MeetingMinutesShareService.class)
                    .info("MEETING_MINUTES_AUTO_SHARE_HELD_UNCONFIRMED recording={}", recordingId);
            return 0;
        }
        String organizerEmail = ReminderCrypto.normalizeEmail(organizer.email());
        // The organizer's UI language is the fallback for each recipient and for the batch.
        String organizerLang = users.findById(organizerId).map(User::getLang).orElse(null);
        List<PreparedRecipient> recipients = new ArrayList<>();
        // Sorting the addresses makes the choice repeatable: when more than 50 qualify, the
        // alphabetically first 50 with confirmed accounts are taken. Skipped addresses do not
        // count toward the cap.
        for (String email : new TreeSet<>(participantEmails(recording))) {
            // The organizer is matched by normalized email and never mails themselves.
            if (email.equals(organizerEmail)) continue;
            if (recipients.size() >= MAX_RECIPIENTS) break;
            User account = confirmedAccount(email).orElse(null);
            if (account == null) continue; // auto-share only reaches participants with a confirmed account
            recipients.add(new PreparedRecipient(email, displayName(account), letterLanguage(email, organizerLang)));
        }
        if (recipients.isEmpty()) return 0;
        // Counts only SentShare entries; skipped and failed recipients do not add to the total.
        return deliver(recording, organizerId, organizer, language(organizerLang), recipients).shares().size();
    }

    /** Exactly one account per email with a confirmed address, or none (ambiguity or no account). */
    Optional<User> confirmedAccount(String email) {
        try {
            // An account that exists but is unconfirmed is filtered out; an exception from the
            // lookup is handled as ambiguity below.
            return users.findByEmailIgnoreCase(email).filter(User::isConfirmed);
        } catch (RuntimeException ambiguous) {
            return Optional.empty();
        }
    }

    /**
     * Owner-only read. Without a stored row the default is enabled with no share time, matching
     * the share-by-default rule.
     */
    public AutoShareState autoShareState(UUID recordingId, UUID organizerId) {
        requireOwner(recordingId, organizerId);
        MeetingMinutesShareStore.AutoShare state = store.autoShare(recordingId)
                .orElse(new MeetingMinutesShareStore.AutoShare(true, null));
        return new AutoShareState(state.enabled(), state.sharedAt());
    }

    /** Changes the auto-share setting; once the auto-share has fired the setting stays as it was. */
    public AutoShareState setAutoShare(UUID recordingId, UUID organizerId, boolean enabled) {
        requireOwner(recordingId, organizerId);
        MeetingMinutesShareStore.AutoShare state = store.autoShare(recordingId)
                .orElse(new MeetingMinutesShareStore.AutoShare(true, null));
        // Writes only while sharedAt is null; after the auto-share has fired the request is
        // silently ignored.
        if (state.sharedAt() == null) store.setAutoShare(recordingId, enabled);
        // Re-reads the state, so the response shows what is stored, including when the change was
        // ignored.
        return autoShareState(recordingId, organizerId);
    }

    public record AutoShareState(boolean enabled, Instant sharedAt) {}

    /**
     * For each recipient, checks run in this order: already shared for this recording,
     * unsubscribed, recipient daily limit, organizer daily limit. The organizer count is read once
     * and then incremented locally after each successful insert, so a mail failure still uses up
     * quota.
     */
    private SendResult deliver(
            LiveKitRecording recording,
            UUID organizerId,
            ReminderTexts.Sender organizer,
            String lang,
            List<PreparedRecipient> recipients
    ) {
        UUID recordingId = recording.getId();
        Instant now = clock.instant();
        // UTC midnight of the current day, so both limits reset at 00:00 UTC; attempts at 23:59
        // and 00:01 UTC fall in different windows.
        Instant dayStart = now.atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant();
        // Built once per batch; every recipient gets the same summary, decisions and tasks.
        Digest digest = digest(recording);
        List<SentShare> sent = new ArrayList<>();
        List<SkippedShare> skipped = new ArrayList<>();
        List<FailedShare> failed = new ArrayList<>();
        int organizerAttempts = store.countOrganizerAttemptsSince(organizerId, dayStart);
        for (PreparedRecipient input : recipients) {
            String email = input.email();
            // Duplicate, unsubscribe and limit lookups all use this hash, so they never need the
            // plain address.
            String emailHash = crypto.emailHash(email);
            if (store.byRecordingAndRecipientHash(recordingId, emailHash).isPresent()) {
                skipped.add(new SkippedShare(email, "ALREADY_SENT_FOR_RECORDING"));
                continue;
            }
            if (store.isUnsubscribed(emailHash)) {
                skipped.add(new SkippedShare(email, "UNSUBSCRIBED"));
                continue;
            }
            if (store.countRecipientAttemptsSince(emailHash, dayStart) >= RECIPIENT_DAILY_LIMIT) {
                skipped.add(new SkippedShare(email, "RECIPIENT_DAILY_LIMIT"));
                continue;
            }
            if (organizerAttempts >= ORGANIZER_DAILY_LIMIT) {
                skipped.add(new SkippedShare(email, "ORGANIZER_DAILY_LIMIT"));
                continue;
            }
            String name = input.name();
            UUID id = UUID.randomUUID();
            String token = ReminderCrypto.newToken();
            // The domain is taken after the first '@', which validEmail has already ensured
            // exists. It is hashed with a leading "@" so analytics can group by domain.
            String domain = email.substring(email.indexOf('@') + 1);
            MeetingMinutesShareStore.Share share = new MeetingMinutesShareStore.Share(
                    id,
                    ReminderCrypto.tokenHash(token),
                    recordingId,
                    organizerId,
                    emailHash,
                    crypto.encryptScoped("meeting-minutes-share:" + id, email),
                    crypto.emailHash("@" + domain),
                    name,
                    language(input.lang()),
                    now,
                    now.plus(TTL),
                    null,
                    null,
                    0,
                    null,
                    null,
                    null);
            try {
                // A DataIntegrityViolationException on insert is reported exactly like the
                // duplicate pre-check above.
                store.insert(share);
            } catch (DataIntegrityViolationException duplicate) {
                skipped.add(new SkippedShare(email, "ALREADY_SENT_FOR_RECORDING"));
                continue;
            }
            // Counted as soon as the row exists, before mailing, so a failed letter still counts
            // toward the organizer limit.
            organizerAttempts++;
            // The plain token appears only in these URLs; the store keeps just its hash.
            String link = appBase + "/meeting-minutes/" + token;
            String unsubscribeApi = appBase + "/v1/public/meeting-minutes/" + token + "/unsubscribe";
            try {
                // On mail failure the share row stays without markSent, so a later send to the
                // same recipient for this recording is skipped as ALREADY_SENT_FOR_RECORDING.
                MinutesLetter.letter(new MinutesLetter.Context(
                        input.lang(), brand(), organizer, digest.date(), digest.summary(), digest.decisions(),
                        digest.tasks(), link, unsubscribeApi, link + "/unsubscribe")).send(mailer, email);
                // The sent time is recorded only after the mailer returns without throwing.
                store.markSent(id, now);
            } catch (RuntimeException failure) {
                failed.add(new FailedShare(email, "MAIL_FAILED"));
                continue;
            }
            event("doc_sent", organizerId, recording, share, null);
            // Called after every successful letter, but it emits only when claimBecameSender
            // returns true for the organizer's email hash.
            recordSenderConversion(recording, organizerId, now);
            sent.add(new SentShare(id, name, email, now, now.plus(TTL)));
        }
        return new SendResult(sent, skipped, failed);
    }

    private record Digest(LocalDate date, String summary, List<String> decisions, List<MinutesLetter.Task> tasks) {}

    /**
     * The date comes from startedAt, falling back to createdAt, in UTC. Without a video id there
     * is no model, so the digest has only a date. Decisions are findings whose kind is "decision",
     * ignoring case. Tasks are all action candidates except those with decision "REJECT".
     */
    private Digest digest(LiveKitRecording recording) {
        MeetingModelResponse model = recording.getVideoId() == null ? null
                : models.getMeetingModel(recording.getVideoId());
        Date started = recording.getStartedAt() != null ? recording.getStartedAt()
                : recording.getCreatedAt();
        LocalDate date = started == null ? null
                : started.toInstant().atZone(ZoneOffset.UTC).toLocalDate();
        if (model == null) return new Digest(date, null, List.of(), List.of());
        List<String> decisions = model.findings() == null ? List.of()
                : model.findings().stream().filter(Objects::nonNull)
                        .filter(f -> "decision".equalsIgnoreCase(f.kind()))
                        .map(MeetingFindingDto::text).toList();
        List<MinutesLetter.Task> tasks = model.actionCandidates() == null ? List.of()
                : model.actionCandidates().stream().filter(Objects::nonNull)
                        .filter(c -> !"REJECT".equalsIgnoreCase(c.decision()))
                        .map(c -> new MinutesLetter.Task(c.text(), c.proposedAssignee(), c.proposedDue()))
                        .toList();
        return new Digest(date, model.summary(), decisions, tasks);
    }

    /** Canonical display name of a confirmed account: its profile name, else the joined first/last name. */
    private String displayName(User user) {
        String name = user.getName();
        // Names longer than 160 characters are cut to 160 here, whereas trim() rejects them.
        if (name != null && !name.isBlank()) return trimName(name);
        String joined = ((user.getFirstName() == null ? "" : user.getFirstName().trim()) + " "
                + (user.getLastName() == null ? "" : user.getLastName().trim())).trim();
        return joined.isEmpty() ? null : trimName(joined);
    }

    private static String trimName(String name) {
        String v = name.trim();
        return v.length() > 160 ? v.substring(0, 160) : v;
    }

    /**
     * The organizer's own account as the letter sender: name = profile name (first/last fallback),
     * address = the account email, {@code confirmed} gating every send. A missing account yields an
     * empty, unconfirmed sender.
     */
    private ReminderTexts.Sender organizerSender(UUID organizerId) {
        // A null id skips the repository call and produces the unconfirmed empty sender.
        User user = organizerId == null ? null : users.findById(organizerId).orElse(null);
        if (user == null) return new ReminderTexts.Sender(null, null, false);
        String name = user.getName();
        if (name == null || name.isBlank()) {
            String joined = ((user.getFirstName() == null ? "" : user.getFirstName().trim()) + " "
                    + (user.getLastName() == null ? "" : user.getLastName().trim())).trim();
            name = joined.isEmpty() ? null : joined;
        }
        // Unlike displayName, the name is not shortened here.
        return new ReminderTexts.Sender(name, user.getEmail(), user.isConfirmed());
    }

    /** The recipient's own UI language wins over the organizer's batch-level choice when known. */
    private String letterLanguage(String email, String fallback) {
        try {
            String own = users.findByEmailIgnoreCase(email).map(User::getLang).orElse(null);
            // MinutesLetter.language normalizes the account's raw language code.
            if (own != null && !own.isBlank()) return MinutesLetter.language(own);
        } catch (RuntimeException ignored) {
            // An ambiguous address (several accounts) simply falls back to the organizer's language.
        }
        return MinutesLetter.language(fallback);
    }

    /**
     * Owner-only. Task texts are read from the current meeting model by candidate id, so feedback
     * for a candidate no longer in the model gets a null text. Each share's address is decrypted,
     * and its feedback is loaded with one store call per share.
     */
    public List<OwnerShare> list(UUID recordingId, UUID organizerId) {
        LiveKitRecording recording = requireOwner(recordingId, organizerId);
        Map<UUID, String> taskTexts = new LinkedHashMap<>();
        if (recording.getVideoId() != null) {
            MeetingModelResponse model = models.getMeetingModel(recording.getVideoId());
            if (model.actionCandidates() != null) {
                model.actionCandidates().stream()
                        .filter(Objects::nonNull)
                        .forEach(candidate -> taskTexts.put(candidate.id(), candidate.text()));
            }
        }
        return store.byRecording(recordingId, organizerId).stream().map(share -> new OwnerShare(
                share.id(),
                share.recipientName(),
                crypto.decryptScoped("meeting-minutes-share:" + share.id(), share.recipientEmailEnc()),
                share.lang(),
                share.sentAt(),
                share.openedAt(),
                share.openedCount(),
                share.expiresAt(),
                share.unsubscribedAt(),
                store.feedback(share.id()).stream().map(item -> new OwnerFeedback(
                        item.candidateId(),
                        taskTexts.get(item.candidateId()),
                        item.status(),
                        item.correction(),
                        item.updatedAt())).toList())).toList();
    }

    /**
     * Each call records an open and emits doc_opened with no user id. Content is returned even
     * after unsubscribing; the flag only tells the page. Tasks are limited to those assigned to
     * this recipient.
     */
    public GuestMinutes open(String token) {
        MeetingMinutesShareStore.Share share = requireToken(token);
        LiveKitRecording recording = recordings.findById(share.recordingId())
                .orElseThrow(() -> new Rejected(404, "MEETING_MINUTES_NOT_FOUND"));
        MeetingModelResponse model = models.getMeetingModel(recording.getVideoId());
        List<GuestTask> tasks = guestTasks(model, share);
        List<GuestDecision> decisions = model.findings() == null ? List.of()
                : model.findings().stream()
                        .filter(Objects::nonNull)
                        .filter(finding -> "decision".equalsIgnoreCase(finding.kind()))
                        .map(finding -> new GuestDecision(finding.id(), finding.text()))
                        .toList();
        Instant now = clock.instant();
        store.markOpened(share.id(), now);
        event("doc_opened", null, recording, share, null);
        return new GuestMinutes(
                share.lang(),
                model.summary(),
                decisions,
                tasks,
                share.expiresAt(),
                share.unsubscribedAt() != null);
    }

    /**
     * The candidate must be one of the tasks assigned to this recipient, otherwise 404, and this
     * lookup runs before status validation. For example, " confirmed " becomes CONFIRMED and
     * clears any correction, while CORRECTION needs non-blank text of at most 1,000 characters.
     */
    public GuestTask respond(String token, UUID candidateId, FeedbackRequest input) {
        MeetingMinutesShareStore.Share share = requireToken(token);
        LiveKitRecording recording = recordings.findById(share.recordingId())
                .orElseThrow(() -> new Rejected(404, "MEETING_MINUTES_NOT_FOUND"));
        MeetingModelResponse model = models.getMeetingModel(recording.getVideoId());
        GuestTask task = guestTasks(model, share).stream()
                .filter(candidate -> candidate.id().equals(candidateId))
                .findFirst()
                .orElseThrow(() -> new Rejected(404, "MEETING_MINUTES_TASK_NOT_FOUND"));
        // A missing status passes through String.valueOf as "null", becomes "NULL" and fails the
        // check below with 400.
        String status = input == null ? "" : String.valueOf(input.status()).trim().toUpperCase(Locale.ROOT);
        String correction = input == null ? null : trim(input.correction(), 1_000);
        if (!List.of("CONFIRMED", "CORRECTION").contains(status)) {
            throw new Rejected(400, "MEETING_MINUTES_FEEDBACK_INVALID");
        }
        if ("CORRECTION".equals(status) && (correction == null || correction.isBlank())) {
            throw new Rejected(400, "MEETING_MINUTES_CORRECTION_REQUIRED");
        }
        if ("CONFIRMED".equals(status)) correction = null;
        Instant now = clock.instant();
        store.feedback(share.id(), candidateId, status, correction, now);
        event("CONFIRMED".equals(status)
                ? "minutes_task_confirmed"
                : "minutes_task_correction_proposed", null, recording, share, Map.of("response", status));
        // The returned task uses the new status and time directly, without re-reading the store.
        return new GuestTask(task.id(), task.text(), task.assignee(), task.due(), status, correction, now);
    }

    public void unsubscribe(String token) {
        MeetingMinutesShareStore.Share share = requireToken(token);
        // The email hash passed here is the same key deliver checks with isUnsubscribed.
        store.unsubscribe(share.id(), share.recipientEmailHash(), clock.instant());
    }

    /**
     * Gathers user ids from participant recordings and from the model's room participants and
     * participants (participant and linked ids), plus person ids. Persons add their invited email
     * and linked user. Every address is normalized, only valid ones are kept, and the set removes
     * duplicates.
     */
    private Set<String> participantEmails(LiveKitRecording recording) {
        Set<UUID> userIds = new LinkedHashSet<>();
        Set<UUID> personIds = new LinkedHashSet<>();
        participantRecordings.findByRecordingIdOrderByStartedAtAsc(recording.getId()).stream()
                .map(LiveKitParticipantRecording::getParticipantUserId)
                .filter(Objects::nonNull)
                .forEach(userIds::add);
        MeetingModelResponse model = models.getMeetingModel(recording.getVideoId());
        if (model.roomParticipants() != null) {
            model.roomParticipants().stream().filter(Objects::nonNull).forEach(participant -> {
                if (participant.userId() != null) userIds.add(participant.userId());
                if (participant.personId() != null) personIds.add(participant.personId());
            });
        }
        if (model.participants() != null) {
            model.participants().stream().filter(Objects::nonNull).forEach(participant -> {
                if (participant.participantId() != null) userIds.add(participant.participantId());
                if (participant.linkedUserId() != null) userIds.add(participant.linkedUserId());
                if (participant.personId() != null) personIds.add(participant.personId());
            });
        }
        Set<String> address = new HashSet<>();
        // Persons are resolved before users so that their linked user ids join the single user
        // lookup below.
        if (!personIds.isEmpty()) for (MeetingPerson person : people.findByIdIn(new ArrayList<>(personIds))) {
            addEmail(address, person.getInvitedEmail());
            if (person.getLinkedUserId() != null) userIds.add(person.getLinkedUserId());
        }
        if (!userIds.isEmpty()) users.findAllById(userIds).forEach(user -> addEmail(address, user.getEmail()));
        return address;
    }

    private static void addEmail(Set<String> output, String raw) {
        String normalized = ReminderCrypto.normalizeEmail(raw);
        if (ReminderService.validEmail(normalized)) output.add(normalized);
    }

    /**
     * Requires a logged-in user (401). The store claim lets the recipient_signup event fire only
     * when claimRecipientSignup returns true, so a repeated call returns quietly.
     */
    public void recipientSignup(String token, UUID userId) {
        if (userId == null) throw new Rejected(401, "AUTHENTICATION_REQUIRED");
        MeetingMinutesShareStore.Share share = requireToken(token);
        LiveKitRecording recording = recordings.findById(share.recordingId())
                .orElseThrow(() -> new Rejected(404, "MEETING_MINUTES_NOT_FOUND"));
        if (!store.claimRecipientSignup(share.id(), clock.instant())) return;
        event("recipient_signup", userId, recording, share, null);
    }

    private void recordSenderConversion(LiveKitRecording recording, UUID organizerId, Instant at) {
        User user = users.findById(organizerId).orElse(null);
        String email = ReminderCrypto.normalizeEmail(user == null ? null : user.getEmail());
        if (!ReminderService.validEmail(email)) return;
        if (!store.claimBecameSender(crypto.emailHash(email), at)) return;
        String domain = email.substring(email.indexOf('@') + 1);
        // The event carries the organizer's own domain hash, not the recipient's.
        event("recipient_became_sender", organizerId, recording, crypto.emailHash("@" + domain), null);
    }

    private LiveKitRecording requireShareable(UUID recordingId, UUID organizerId) {
        LiveKitRecording recording = requireOwner(recordingId, organizerId);
        if (!shareable(recording)) throw new Rejected(409, "MEETING_MINUTES_NOT_SHAREABLE");
        return recording;
    }

    /**
     * All five must hold: a room, requested AI processing, a succeeded status, a video and a
     * summary page.
     */
    private static boolean shareable(LiveKitRecording recording) {
        return recording.getRoomId() != null
                && recording.isAiProcessingRequested()
                && RecordingStatuses.succeeded(recording.getStatus())
                && recording.getVideoId() != null
                && recording.getSummaryPageId() != null;
    }

    /**
     * An unknown recording gives 404 before ownership is checked (403).
     */
    private LiveKitRecording requireOwner(UUID recordingId, UUID organizerId) {
        LiveKitRecording recording = recordings.findById(recordingId)
                .orElseThrow(() -> new Rejected(404, "MEETING_MINUTES_NOT_FOUND"));
        if (!recording.isOrganizer(organizerId)) throw new Rejected(403, "MEETING_MINUTES_ACCESS_DENIED");
        return recording;
    }

    /**
     * An unparseable token and a token that store.live does not return for the current time both
     * give the same 404 code.
     */
    private MeetingMinutesShareStore.Share requireToken(String token) {
        String hash = ReminderCrypto.tokenHash(token);
        if (hash == null) throw new Rejected(404, "MEETING_MINUTES_NOT_FOUND");
        return store.live(hash, clock.instant()).orElseThrow(() -> new Rejected(404, "MEETING_MINUTES_NOT_FOUND"));
    }

    /**
     * Feedback is indexed by candidate id; if the store returns two items for one id, the later
     * one wins. Tasks are shown only when assigned() matches the recipient.
     */
    private List<GuestTask> guestTasks(
            MeetingModelResponse model,
            MeetingMinutesShareStore.Share share
    ) {
        Map<UUID, MeetingMinutesShareStore.Feedback> feedback = new LinkedHashMap<>();
        for (MeetingMinutesShareStore.Feedback item : store.feedback(share.id())) {
            feedback.put(item.candidateId(), item);
        }
        if (model.actionCandidates() == null) return List.of();
        String email = crypto.decryptScoped("meeting-minutes-share:" + share.id(), share.recipientEmailEnc());
        return model.actionCandidates().stream()
                .filter(Objects::nonNull)
                .filter(candidate -> assigned(candidate.proposedAssignee(), share.recipientName(), email))
                .map(candidate -> {
                    MeetingMinutesShareStore.Feedback response = feedback.get(candidate.id());
                    return new GuestTask(
                            candidate.id(),
                            candidate.text(),
                            candidate.proposedAssignee(),
                            candidate.proposedDue(),
                            response == null ? null : response.status(),
                            response == null ? null : response.correction(),
                            response == null ? null : response.updatedAt());
                })
                .toList();
    }

    /**
     * Case-insensitive whole-string match against the decrypted email or the stored name: assignee
     * "Ana" matches name "ana", but "Ana Lee" does not match "Ana". A blank name never matches.
     */
    private static boolean assigned(String assignee, String name, String email) {
        if (assignee == null || assignee.isBlank()) return false;
        return assignee.equalsIgnoreCase(email)
                || (name != null && !name.isBlank() && assignee.equalsIgnoreCase(name));
    }

    private void event(
            String type,
            UUID userId,
            LiveKitRecording recording,
            MeetingMinutesShareStore.Share share,
            Map<String, Object> extra
    ) {
        // Share-based events are tagged with the recipient's domain hash.
        event(type, userId, recording, share.recipientDomainHash(), extra);
    }

    private void event(
            String type,
            UUID userId,
            LiveKitRecording recording,
            String domainHash,
            Map<String, Object> extra
    ) {
        // Without an analytics service every event is dropped.
        if (analytics == null) return;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("kind", "meeting_minutes");
        data.put("doc_id", recording.getId().toString());
        data.put("domain_hash", domainHash);
        // Extra keys are added last, so they could replace kind, doc_id or domain_hash.
        if (extra != null) data.putAll(extra);
        TelemetryEventDTO event = new TelemetryEventDTO();
        event.setType(type);
        event.setTsMs(clock.millis());
        event.setVideoId(recording.getVideoId());
        event.setData(data);
        event.setServer(true);
        analytics.recordTelemetryEvents(userId, null, null, List.of(event));
    }

    private static String language(String raw) {
        // Keeps the part before the first '-' or '_': "pt-BR" becomes "pt", while "zh_CN" becomes
        // "zh" and then falls back to "en"; null gives "en".
        String lang = raw == null ? "en" : raw.trim().toLowerCase(Locale.ROOT).split("[-_]", 2)[0];
        return LANGUAGES.contains(lang) ? lang : "en";
    }

    /**
     * A blank value becomes null; a value longer than max is rejected with 400 rather than
     * shortened.
     */
    private static String trim(String value, int max) {
        if (value == null) return null;
        String result = value.trim();
        if (result.isBlank()) return null;
        if (result.length() > max) throw new Rejected(400, "MEETING_MINUTES_FIELD_TOO_LONG");
        return result;
    }

    public record Recipient(String email, String name) {}
    public record SendRequest(List<Recipient> recipients, String lang) {}
    public record SentShare(UUID id, String name, String email, Instant sentAt, Instant expiresAt) {}
    public record SkippedShare(String email, String reason) {}
    public record FailedShare(String email, String reason) {}
    public record SendResult(List<SentShare> shares, List<SkippedShare> skipped, List<FailedShare> failed) {}
    public record OwnerShare(
            UUID id,
            String name,
            String email,
            String lang,
            Instant sentAt,
            Instant openedAt,
            int openedCount,
            Instant expiresAt,
            Instant unsubscribedAt,
            List<OwnerFeedback> feedback
    ) {}
    public record OwnerFeedback(UUID candidateId, String text, String status, String correction, Instant updatedAt) {}
    public record GuestDecision(UUID id, String text) {}
    /**
     * response, correction and respondedAt are null until the recipient has given feedback.
     */
    public record GuestTask(
            UUID id,
            String text,
            String assignee,
            String due,
            String response,
            String correction,
            Instant respondedAt
    ) {}
    public record GuestMinutes(
            String lang,
            String overview,
            List<GuestDecision> decisions,
            List<GuestTask> tasks,
            Instant expiresAt,
            boolean unsubscribed
    ) {}
    public record FeedbackRequest(String status, String correction) {}
    /**
     * lang is already normalized by MinutesLetter.language, and name has already been trimmed or
     * shortened.
     */
    private record PreparedRecipient(String email, String name, String lang) {}

    /**
     * Carries an HTTP-style status and an error code; the exception message is the code.
     */
    public static final class Rejected extends RuntimeException {
        public final int status;
        public final String code;
        Rejected(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }
}
