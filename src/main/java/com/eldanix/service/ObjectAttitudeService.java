package com.eldanix.service;

import com.eldanix.model.MeetingObjectMention;
import com.eldanix.model.MeetingObjectType;
import com.eldanix.repository.MeetingObjectMentionRepository;

import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Object-centric meeting search — sentiment over time.
 *
 * <p>Folds a subject's CONFIRMED per-mention sentiment (on each
 * {@link MeetingObjectMention}) into:
 * <ul>
 *   <li>aggregate <b>counts</b> — positive / negative / neutral mentions and meetings,
 *       plus a net score (positive − negative);</li>
 *   <li>a <b>trend</b> — those counts bucketed by month, so the UI can show how the
 *       subject is perceived over time;</li>
 *   <li><b>concrete samples</b> — the top positive and negative quotes with meeting
 *       context, so a human can see <i>why</i> the model scored them that way.</li>
 * </ul>
 */
@Slf4j
@Service
public class ObjectAttitudeService {

    /** How many representative quotes to return per side. */
    private static final int MAX_SAMPLES_PER_SIDE = 5;

    private final MeetingObjectMentionRepository mentionRepository;

    public ObjectAttitudeService(MeetingObjectMentionRepository mentionRepository) {
        this.mentionRepository = mentionRepository;
    }

    // ── Result records ────────────────────────────────────────────────────────────

    /** One month of the attitude trend. */
    public record Period(
            String period,
            int positive,
            int negative,
            int neutral,
            int net) {}

    /** A concrete, explainable example behind the attitude. */
    public record Sample(
            UUID mentionId,
            UUID sourceAttachmentId,
            UUID recordingId,
            UUID videoId,
            Date at,
            Long startMs,
            String sentiment,
            Double strength,
            String summary,
            String quote,
            String resolvedName) {}

    /** The full attitude report for one subject. */
    public record ObjectAttitude(
            String objectType,
            UUID objectId,
            UUID workspaceId,
            int mentionCount,
            int meetingCount,
            int positive,
            int negative,
            int neutral,
            int net,
            Double averageStrength,
            Date firstSeenAt,
            Date lastSeenAt,
            List<Period> trend,
            List<Sample> positiveSamples,
            List<Sample> negativeSamples) {}

    // ── Public API ────────────────────────────────────────────────────────────────

    /**
     * Attitude report for one subject. Counts only CONFIRMED mentions and only those
     * in the workspace when {@code workspaceId} is supplied.
     */
    public ObjectAttitude attitude(String objectType, UUID objectId, UUID workspaceId) {
        // An unrecognised type or a null id returns an empty report without querying.
        String type = MeetingObjectType.normalize(objectType);
        if (type == null || objectId == null) {
            return empty(objectType, objectId, workspaceId);
        }

        // Only CONFIRMED mentions are loaded, ordered by startMs. Workspace scoping happens in
        // memory below.
        List<MeetingObjectMention> mentions = mentionRepository
                .findByObjectTypeAndObjectIdAndStateOrderByStartMsAsc(
                        type, objectId, "CONFIRMED");

        int positive = 0;
        int negative = 0;
        int neutral = 0;
        double strengthSum = 0.0;
        int strengthCount = 0;

        Date firstSeen = null;
        Date lastSeen = null;
        Set<UUID> meetings = new LinkedHashSet<>();
        // TreeMap keeps periods in chronological order.
        TreeMap<String, int[]> byMonth = new TreeMap<>();

        List<Sample> positiveSamples = new ArrayList<>();
        List<Sample> negativeSamples = new ArrayList<>();

        int counted = 0;
        for (MeetingObjectMention m : mentions) {
            // With a workspace given, mentions whose workspace id is null are excluded too.
            if (workspaceId != null && !workspaceId.equals(m.getWorkspaceId())) {
                continue; // object id lives in another workspace — not this scope
            }
            // mentionCount counts only in-scope mentions, not the whole loaded list.
            counted++;
            // Meetings are distinct source attachment ids. A mention without one adds to
            // mentionCount but not to meetingCount.
            if (m.getSourceAttachmentId() != null) {
                meetings.add(m.getSourceAttachmentId());
            }

            // First and last seen come from when(), not from the startMs order. Mentions with no
            // date are left out of both.
            Date when = when(m);
            if (when != null) {
                if (firstSeen == null || when.before(firstSeen)) {
                    firstSeen = when;
                }
                if (lastSeen == null || when.after(lastSeen)) {
                    lastSeen = when;
                }
            }

            // Anything other than POSITIVE or NEGATIVE, null included, is counted as neutral.
            String sentiment = m.visibleSentiment();
            // Undated mentions go to "unknown". Digits sort before letters, so that bucket is
            // always last in the TreeMap.
            String bucket = monthOf(when);
            // Slots: 0 = positive, 1 = negative, 2 = neutral.
            int[] counts = byMonth.computeIfAbsent(bucket, k -> new int[3]);

            if ("POSITIVE".equals(sentiment)) {
                positive++;
                counts[0]++;
                // Strength is averaged only over positive and negative mentions that carry one.
                // Neutral strengths are never included.
                if (m.getSentimentStrength() != null) {
                    strengthSum += m.getSentimentStrength();
                    strengthCount++;
                }
                addSample(positiveSamples, m, sentiment);
            } else if ("NEGATIVE".equals(sentiment)) {
                negative++;
                counts[1]++;
                if (m.getSentimentStrength() != null) {
                    strengthSum += m.getSentimentStrength();
                    strengthCount++;
                }
                addSample(negativeSamples, m, sentiment);
            } else {
                neutral++;
                counts[2]++;
            }
        }

        List<Period> trend = new ArrayList<>();
        // Net per month is positive − negative. For example, 4 positive and 1 negative → 3.
        byMonth.forEach((period, counts) -> trend.add(new Period(
                period, counts[0], counts[1], counts[2], counts[0] - counts[1])));

        // Strongest examples first.
        positiveSamples.sort(Comparator.comparingDouble(
                (Sample s) -> s.strength() == null ? 0.0 : s.strength()).reversed());
        // Null strength sorts as 0.0, so it goes last. List.sort is stable, so equal strengths
        // keep startMs order.
        negativeSamples.sort(Comparator.comparingDouble(
                (Sample s) -> s.strength() == null ? 0.0 : s.strength()).reversed());

        // The average is null when no strength was seen. For example, 0.8 and 0.4 → 0.6.
        return new ObjectAttitude(
                type,
                objectId,
                workspaceId,
                counted,
                meetings.size(),
                positive,
                negative,
                neutral,
                positive - negative,
                strengthCount == 0 ? null : strengthSum / strengthCount,
                firstSeen,
                lastSeen,
                trend,
                cap(positiveSamples),
                cap(negativeSamples));
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────

    /** Record a sample only when the mention actually carries a quote. */
    private static void addSample(List<Sample> into, MeetingObjectMention m, String sentiment) {
        // Mentions with a blank quote still count in the totals; they are only left out of the
        // samples.
        if (m.getSentimentQuote() == null || m.getSentimentQuote().isBlank()) {
            return;
        }
        into.add(new Sample(
                m.getId(),
                m.getSourceAttachmentId(),
                m.getRecordingId(),
                m.getVideoId(),
                when(m),
                m.getStartMs(),
                sentiment,
                m.getSentimentStrength(),
                m.getSentimentSummary(),
                m.getSentimentQuote(),
                m.getResolvedName()));
    }

    /**
     * Applied after sorting, so the 5 strongest are kept. The result is unmodifiable.
     */
    private static List<Sample> cap(List<Sample> samples) {
        return samples.size() <= MAX_SAMPLES_PER_SIDE
                ? List.copyOf(samples)
                : List.copyOf(samples.subList(0, MAX_SAMPLES_PER_SIDE));
    }

    /** The instant to attribute a mention to — {@code asOf} when set, else {@code createdAt}. */
    private static Date when(MeetingObjectMention m) {
        return m.getAsOf() != null ? m.getAsOf() : m.getCreatedAt();
    }

    /** Chronological month bucket in UTC, formatted as {@code yyyy-MM}. */
    private static String monthOf(Date when) {
        if (when == null) {
            return "unknown";
        }
        // UTC makes the bucket independent of the server's time zone.
        YearMonth ym = YearMonth.from(when.toInstant().atZone(ZoneOffset.UTC));
        return ym.toString();
    }

    /**
     * The type may be null here. Dates, average and trend are null or empty.
     */
    private static ObjectAttitude empty(String objectType, UUID objectId, UUID workspaceId) {
        return new ObjectAttitude(
                MeetingObjectType.normalize(objectType),
                objectId,
                workspaceId,
                0, 0, 0, 0, 0, 0,
                null, null, null,
                List.of(), List.of(), List.of());
    }
}
