/*
 * Filters helper hosts against a request and orders the ones that remain. admits is the single
 * gate used by both select, which returns the best host, and rank, which returns all admitted
 * hosts best first. Both order hosts with the same comparator.
 */
package com.eldanix.network.helper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Правило выбора helper-хоста: допускаются только активные хосты с
 * известным уровнем доверия, подходящим типом и допустимыми
 * content-type/classification. Среди допущенных порядок задаётся уровнем
 * доверия, затем предпочтением self-hosted, приоритетом и временем создания.
 */
@Component
public class HelperSelectionPolicy {

    /**
     * A null field, or a blank content type or classification, puts no constraint on that
     * attribute.
     */
    public record Request(HelperHost.HostKind hostKind, String contentType, String classification) {}

    public Optional<HelperHost> select(List<HelperHost> candidates, Request request) {
        if (candidates == null || candidates.isEmpty()) return Optional.empty();
        return candidates.stream()
                .filter(h -> admits(h, request))
                .min(preference());
    }

    public List<HelperHost> rank(List<HelperHost> candidates, Request request) {
        // Null gives an empty list. sorted keeps input order among equally preferred hosts, and
        // the result of toList is unmodifiable.
        if (candidates == null) return List.of();
        return candidates.stream()
                .filter(h -> admits(h, request))
                .sorted(preference())
                .toList();
    }

    /**
     * With a null request, only status and trust level are checked.
     */
    public boolean admits(HelperHost host, Request request) {
        if (host == null) return false;
        if (HelperHost.Status.parse(host.getStatus(), HelperHost.Status.DISABLED) != HelperHost.Status.ACTIVE) {
            return false;
        }
        // UNKNOWN is both the fallback and a rejection, so a missing or unparsable trust level
        // excludes the host.
        if (HelperHost.TrustLevel.parse(host.getTrustLevel(), HelperHost.TrustLevel.UNKNOWN)
                == HelperHost.TrustLevel.UNKNOWN) {
            return false;
        }
        if (request != null && request.hostKind() != null
                && HelperHost.HostKind.parse(host.getHostKind()) != request.hostKind()) {
            return false;
        }
        if (request != null && request.contentType() != null && !request.contentType().isBlank()
                && !allows(host.getAllowedContentTypes(), request.contentType())) {
            return false;
        }
        if (request != null && request.classification() != null && !request.classification().isBlank()
                && !allows(host.getAllowedClassifications(), request.classification())) {
            return false;
        }
        return true;
    }

    /**
     * Hosts are ordered by the lowest trust rank() value first, then self-hosted first, then
     * lowest priority. A null priority sorts last. The earliest createdAt breaks remaining ties,
     * and a null createdAt sorts last.
     */
    private static Comparator<HelperHost> preference() {
        return Comparator
                .comparingInt((HelperHost h) -> HelperHost.TrustLevel.parse(h.getTrustLevel(),
                        HelperHost.TrustLevel.UNKNOWN).rank())
                .thenComparingInt(HelperSelectionPolicy::selfHostedRank)
                .thenComparingInt(h -> h.getPriority() == null ? Integer.MAX_VALUE : h.getPriority())
                .thenComparing(h -> h.getCreatedAt() == null ? Long.MAX_VALUE : h.getCreatedAt().getTime());
    }

    private static int selfHostedRank(HelperHost host) {
        return HelperHost.HostKind.parse(host.getHostKind()) == HelperHost.HostKind.SELF_HOSTED ? 0 : 1;
    }

    /**
     * Matching is a trimmed, case-insensitive set lookup. For example, "Text/Plain, image/png"
     * allows " text/plain ".
     */
    private static boolean allows(String csv, String value) {
        if (csv == null || csv.isBlank()) return true; // пусто = «не сужает»
        Set<String> set = Arrays.stream(csv.split(","))
                .map(s -> s.trim().toLowerCase(Locale.ROOT))
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
        // A list made only of commas or spaces also places no restriction.
        if (set.isEmpty()) return true;
        return set.contains(value.trim().toLowerCase(Locale.ROOT));
    }
}
