/*
 * Groups occurrences into threads of related items by greedy single-link clustering. Occurrences
 * are sorted oldest first. Each one gets a token signature and joins the first cluster of the same
 * kind where any member's Jaccard similarity reaches the threshold; otherwise it starts a new
 * cluster, up to 500. Each cluster then becomes a KnowledgeThread keyed by a hash of its kind and
 * first signature. Threads are ordered by meeting count, then most recent appearance.
 */
package com.eldanix.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class KnowledgeThreadBuilder {

    /**
     * Jaccard cut-off: with 0.50, {a,b,c} and {b,c,d} share 2 of 4 distinct tokens and match
     * exactly at the limit.
     */
    static final double DEFAULT_THRESHOLD = 0.50;

    private static final int MAX_THREADS = 500;

    private KnowledgeThreadBuilder() {
    }

    static List<CrossMeetingKnowledgeGraphService.KnowledgeThread> cluster(
            List<CrossMeetingKnowledgeGraphService.Occurrence> occurrences, double threshold) {
        if (occurrences == null || occurrences.isEmpty()) {
            return List.of();
        }
        List<CrossMeetingKnowledgeGraphService.Occurrence> ordered = new ArrayList<>(occurrences);
        // The outer nullsLast places null occurrences at the end and the inner one places
        // occurrences without meetingAt after dated ones. Because processing order is
        // chronological, a cluster's first member and first signature are its oldest dated
        // occurrence.
        ordered.sort(Comparator.nullsLast(Comparator.comparing(CrossMeetingKnowledgeGraphService.Occurrence::meetingAt,
                Comparator.nullsLast(Comparator.naturalOrder()))));

        List<Cluster> clusters = new ArrayList<>();
        for (CrossMeetingKnowledgeGraphService.Occurrence occurrence : ordered) {
            if (occurrence == null || occurrence.text() == null || occurrence.text().isBlank()) {
                continue;
            }
            Set<String> signature = signature(occurrence.text());
            Cluster home = null;
            for (Cluster cluster : clusters) {
                // First fit in creation order: an occurrence similar to two clusters joins the
                // older one, and clusters are never merged afterwards.
                if (cluster.accepts(occurrence.kind(), signature, threshold)) {
                    home = cluster;
                    break;
                }
            }
            if (home == null) {
                // After the cap, an occurrence that matches no existing cluster is skipped, but
                // later occurrences can still join existing clusters.
                if (clusters.size() >= MAX_THREADS) {
                    continue; // уже хватает нитей; новая тема выпадает из этого среза, но не роняет весь граф
                }
                home = new Cluster(occurrence.kind());
                clusters.add(home);
            }
            home.add(occurrence, signature);
        }

        List<CrossMeetingKnowledgeGraphService.KnowledgeThread> threads = new ArrayList<>(clusters.size());
        for (Cluster cluster : clusters) {
            threads.add(cluster.toThread());
        }
        // A thread seen in 3 meetings comes before one seen in 2. On a tie, the later lastSeenAt
        // comes first and threads without a date come last.
        threads.sort(Comparator.comparingInt(CrossMeetingKnowledgeGraphService.KnowledgeThread::meetingCount)
                .reversed()
                .thenComparing(CrossMeetingKnowledgeGraphService.KnowledgeThread::lastSeenAt,
                        Comparator.nullsLast(Comparator.reverseOrder())));
        return List.copyOf(threads);
    }

    static Set<String> signature(String text) {
        Set<String> tokens = new LinkedHashSet<>();
        if (text == null) {
            return tokens;
        }
        // Example: "Бюджет на Q3, бюджет!" becomes "бюджет на q бюджет ". Only "бюджет" survives
        // the length-3 and stopword filters, once, because the set drops duplicates. The empty
        // token from leading whitespace fails the length check.
        String normalized = text.toLowerCase(Locale.ROOT).replace('ё', 'е').replaceAll("[^\\p{L}]+", " ");
        for (String token : normalized.split("\\s+")) {
            if (token.length() >= 3 && !STOPWORDS.contains(token)) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    static double jaccard(Set<String> left, Set<String> right) {
        // An empty signature, e.g. text made only of stopwords or short words, scores 0 against
        // everything, so with a positive threshold it always starts its own cluster.
        if (left.isEmpty() || right.isEmpty()) {
            return 0d;
        }
        int intersection = 0;
        for (String token : left) {
            if (right.contains(token)) {
                intersection++;
            }
        }
        // Inclusion-exclusion over the two sets: |A∪B| = |A| + |B| − |A∩B|.
        int union = left.size() + right.size() - intersection;
        return union == 0 ? 0d : (double) intersection / union;
    }

    /**
     * Sorting makes the key independent of token insertion order. The key is the first 32 hex
     * characters, 128 bits, of the SHA-256 of "kind|tokens". It depends only on the first
     * signature, so newer members never change it.
     */
    private static String threadKey(String kind, Set<String> signature) {
        List<String> sorted = new ArrayList<>(signature);
        sorted.sort(Comparator.naturalOrder());
        String basis = kind + "|" + String.join(" ", sorted);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(basis.getBytes(StandardCharsets.UTF_8))).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required", e);
        }
    }

    private static final class Cluster {

        private final String kind;
        private final List<CrossMeetingKnowledgeGraphService.Occurrence> members = new ArrayList<>();
        private final List<Set<String>> signatures = new ArrayList<>();

        Cluster(String kind) {
            this.kind = kind;
        }

        /**
         * Kinds must be equal, and a null kind matches only null. Similarity to any single member
         * is enough (single link), so a cluster can drift from its first item.
         */
        boolean accepts(String otherKind, Set<String> signature, double threshold) {
            if (!Objects.equals(kind, otherKind)) {
                return false;
            }
            for (Set<String> member : signatures) {
                if (jaccard(member, signature) >= threshold) {
                    return true;
                }
            }
            return false;
        }

        void add(CrossMeetingKnowledgeGraphService.Occurrence occurrence, Set<String> signature) {
            members.add(occurrence);
            signatures.add(signature);
        }

        /**
         * Members are in chronological order, so the first is the oldest and the last is the
         * newest; members is never empty because a cluster is created only right before its first
         * add.
         */
        CrossMeetingKnowledgeGraphService.KnowledgeThread toThread() {
            CrossMeetingKnowledgeGraphService.Occurrence oldest = members.get(0);
            CrossMeetingKnowledgeGraphService.Occurrence newest = members.get(members.size() - 1);
            List<String> evolution = new ArrayList<>();
            Set<UUID> distinctMeetings = new LinkedHashSet<>();
            for (CrossMeetingKnowledgeGraphService.Occurrence member : members) {
                if (member.recordingId() != null) {
                    distinctMeetings.add(member.recordingId());
                }
                String text = member.text();
                if (text != null && !evolution.contains(text)) {
                    evolution.add(text);
                }
            }
            return new CrossMeetingKnowledgeGraphService.KnowledgeThread(
                    threadKey(kind, signatures.get(0)),
                    kind,
                    newest.text(),
                    distinctMeetings.isEmpty() ? members.size() : distinctMeetings.size(),
                    members.size(),
                    oldest.meetingAt(),
                    newest.meetingAt(),
                    List.copyOf(evolution),
                    List.copyOf(members));
        }
    }

    // Стоп-слова: без них одно-два общих «как», «это» склеят несвязанные пункты. Список короткий
    // и тематически не зашит - его задача убрать служебное, а не редактировать лексику бизнеса.
    private static final Set<String> STOPWORDS = Set.of(
            "the", "and", "for", "that", "this", "with", "from", "have", "has", "was", "were", "are",
            "will", "not", "but", "you", "все", "как", "что", "это", "для", "или", "нам", "нас",
            "нет", "так", "тот", "уже", "его", "ему", "она", "чтобы", "если", "надо", "быть", "есть",
            "буду", "было", "были");
}
