/*
 * Issues signed, expiring links to a finished recording and serves a limited public view of it to
 * whoever holds one. share checks access and state, then has token build
 * `base64url(id|expirySeconds).signature` with the crypto helper. open hands the token to verify,
 * which returns null on any failure, and open turns that null into the same 404 as a missing or
 * deleted recording. Both paths read time from the injected clock and depend on crypto.ready().
 */
package com.eldanix.meetingshare;

import com.eldanix.dto.meeting.MeetingModelResponse;
import com.eldanix.dto.meeting.MeetingTranscriptSegmentDto;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.User;
import com.eldanix.reminders.ReminderCrypto;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.MeetingModelQueryService;
import com.eldanix.service.RecordingStatuses;
import com.eldanix.service.VideoStatusService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class RecordingShareService {

    /**
     * Each link expires 30 days after it is issued: issued at epoch second 1,000,000, it carries
     * 3,592,000.
     */
    static final Duration TTL = Duration.ofDays(30);
    /**
     * Prefixed to the payload before signing, so the signature differs from one the same helper
     * derives over the bare payload.
     */
    private static final String PURPOSE = "recording-share|";
    /**
     * Upper bound on transcript lines in the public view.
     */
    static final int SEGMENTS_MAX = 2000;

    private final ReminderCrypto crypto;
    private final LiveKitRecordingRepository recordings;
    private final MeetingModelQueryService models;
    private final UserRepository users;
    private final VideoStatusService videos;
    private final Clock clock;
    private final String appBase;

    public RecordingShareService(ReminderCrypto crypto,
                                 LiveKitRecordingRepository recordings,
                                 MeetingModelQueryService models,
                                 com.eldanix.repository.UserRepository users,
                                 VideoStatusService videos,
                                 Clock clock,
                                 String configuredAppBase) {
        this.crypto = crypto;
        this.recordings = recordings;
        this.models = models;
        this.users = users;
        this.videos = videos;
        this.clock = clock;
        // Trailing slashes are dropped so that appBase + "/recording/" has a single slash:
        // "base//" becomes "base". A null base yields a relative link.
        this.appBase = configuredAppBase == null
                ? ""
                : configuredAppBase.strip().replaceAll("/+$", "");
    }

    public Shared share(UUID recordingId, UUID viewer) {
        // The checks run in order and the first failure wins: 503, then 404, then 403, then 409.
        if (!crypto.ready()) throw new MeetingMinutesShareService.Rejected(503, "RECORDING_SHARE_UNAVAILABLE");
        LiveKitRecording recording = recordings.findById(recordingId)
                .orElseThrow(() -> new MeetingMinutesShareService.Rejected(404, "RECORDING_NOT_FOUND"));
        if (!recording.isOrganizer(viewer)) throw new MeetingMinutesShareService.Rejected(403, "RECORDING_SHARE_ACCESS_DENIED");
        // Refus sobre : une erreur partagée publiquement ne doit rien révéler
        // d'un état pas (encore) partageable.
        if (recording.isDeleted() || !RecordingStatuses.succeeded(recording.getStatus())
                || recording.getVideoId() == null)
            throw new MeetingMinutesShareService.Rejected(409, "RECORDING_NOT_SHAREABLE");
        // The expiry travels inside the token, so verify needs no stored state to enforce it.
        Instant exp = clock.instant().plus(TTL);
        String token = token(recordingId, exp);
        return new Shared(appBase + "/recording/" + token, exp);
    }

    /**
     * Projection publique : on ne sert que ce qui sert à relire un enregistrement
     * (résumé, décisions, actions, transcript daté) — jamais statut interne,
     * IDs (au-delà de l'UUID du jeton) ou métadonnées livekit/sfu.
     */
    public PublicRecording open(String token) {
        UUID id = verify(token);
        // A bad token and a missing recording both give null here, so the caller cannot tell them
        // apart.
        LiveKitRecording r = id == null ? null : recordings.findById(id).orElse(null);
        if (r == null || r.isDeleted() || r.getVideoId() == null)
            throw new MeetingMinutesShareService.Rejected(404, "RECORDING_NOT_FOUND");
        MeetingModelResponse m = models.getMeetingModel(r.getVideoId());
        String by = r.getStartedBy() == null ? null
                : users.findById(r.getStartedBy()).map(User::getName).orElse(null);
        // Keeps only findings whose kind equals "decision", ignoring case.
        var decisions = m.findings() == null ? java.util.List.<String>of() : m.findings().stream()
                .filter(Objects::nonNull).filter(f -> "decision".equalsIgnoreCase(f.kind())).map(f -> f.text()).toList();
        // Drops candidates marked REJECT in any case; a null decision is kept.
        var actions = m.actionCandidates() == null ? java.util.List.<Task>of() : m.actionCandidates().stream()
                .filter(Objects::nonNull)
                .filter(a -> !"REJECT".equalsIgnoreCase(a.decision()))
                .map(a -> new Task(a.text(), a.proposedAssignee(), a.proposedDue())).toList();
        // The limit applies after nulls are removed, so up to 2000 real segments are returned.
        var segs = m.segments() == null ? java.util.List.<Line>of() : m.segments().stream()
                .filter(Objects::nonNull).limit(SEGMENTS_MAX).map(RecordingShareService::line).toList();
        // Falls back to the creation date when no start time was recorded.
        Date started = r.getStartedAt() != null ? r.getStartedAt() : r.getCreatedAt();
        return new PublicRecording(by, started == null ? null : started.toInstant(), m.durationMs(),
                videos == null ? null : videos.anonymousPlaybackUrl(r.getVideoId()),
                m.summary(), decisions, actions, segs);
    }

    private static Line line(MeetingTranscriptSegmentDto s) {
        return new Line(s.startMs(), s.speakerName(), s.text());
    }

    String token(UUID id, Instant expiresAt) {
        // The UUID string contains no '|', so verify can split on the first one.
        String payload = id + "|" + expiresAt.getEpochSecond();
        String b64 = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return b64 + "." + crypto.derivedToken(PURPOSE + payload);
    }

    UUID verify(String token) {
        // Oversized tokens are rejected before any decoding or signing work.
        if (token == null || token.length() > 200 || !crypto.ready()) return null;
        int dot = token.indexOf('.');
        // Base64url output never contains '.', so the first dot is the separator; 0 means an empty
        // payload.
        if (dot <= 0) return null;
        String payload;
        try {
            payload = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException bad) { return null; }
        // Re-derives the signature from the decoded payload and compares it in constant time.
        String expected = crypto.derivedToken(PURPOSE + payload);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                token.substring(dot + 1).getBytes(StandardCharsets.UTF_8))) return null;
        String[] p = payload.split("\\|", 2);
        if (p.length != 2) return null;
        try {
            // Expiry must be strictly in the future, so a token is dead at its own expiry second.
            // A bad number or UUID throws an IllegalArgumentException subclass, which the catch
            // below turns into null.
            if (Long.parseLong(p[1]) <= clock.instant().getEpochSecond()) return null;
            return UUID.fromString(p[0]);
        } catch (IllegalArgumentException bad) { return null; }
    }

    public record Shared(String url, Instant expiresAt) {}

    public record PublicRecording(String organizerName, Instant startedAt, long durationMs,
                                   String mediaUrl,
                                   String summary, List<String> decisions,
                                   List<Task> tasks,
                                   List<Line> transcript) {}

    public record Task(String text, String assignee, String due) {}

    public record Line(long startMs, String speaker, String text) {}
}
