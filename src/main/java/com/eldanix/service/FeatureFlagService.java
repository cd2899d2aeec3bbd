/*
 * Stores feature flag rules under a validated key and evaluates them for a user and workspace.
 * Target users and workspaces are kept as comma-separated UUID text: toCsv writes it deduplicated
 * and sorted, and parseTargets reads it back leniently. evaluate returns an Evaluation whose
 * reason code tells which step decided the result. upsert overwrites every field of a rule and
 * stamps the current time, while list and toView expose stored rules as RuleView records.
 */
package com.eldanix.service;

import com.eldanix.model.FeatureFlagRule;
import com.eldanix.repository.FeatureFlagRuleRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class FeatureFlagService {

    private final FeatureFlagRuleRepository repository;

    /**
     * Decides in a fixed order: key validity, rule existence, global switch, then targeting. For
     * an enabled rule with users [A] and workspaces [W], user B in W gets target_workspace
     * (enabled), and user B elsewhere gets not_targeted (disabled).
     */
    public Evaluation evaluate(String key, UUID userId, UUID workspaceId) {
        String normalizedKey = normalizeKey(key);
        if (normalizedKey == null) {
            // An invalid key is echoed back unnormalised, since there is no normalised form.
            return new Evaluation(key, false, "invalid_key", false, List.of(), List.of(), null);
        }

        FeatureFlagRule rule = repository.findById(normalizedKey).orElse(null);
        if (rule == null) {
            return new Evaluation(normalizedKey, false, "not_defined", false, List.of(), List.of(), null);
        }

        boolean globalEnabled = Boolean.TRUE.equals(rule.getEnabled());
        List<UUID> users = parseTargets(rule.getUserTargets());
        List<UUID> workspaces = parseTargets(rule.getWorkspaceTargets());
        // A missing updatedAt is reported as 0 here, whereas toView passes null through.
        long updatedAt = rule.getUpdatedAt() == null ? 0L : rule.getUpdatedAt();

        // The global switch overrides targeting: a disabled rule is off even for listed users.
        if (!globalEnabled) {
            return new Evaluation(normalizedKey, false, "global_disabled", false, users, workspaces, updatedAt);
        }

        boolean hasTargeting = !users.isEmpty() || !workspaces.isEmpty();
        // An enabled rule with no targets is on for everyone.
        if (!hasTargeting) {
            return new Evaluation(normalizedKey, true, "global_enabled", true, users, workspaces, updatedAt);
        }

        // The user match is tested first, so a user who is listed and also sits in a listed
        // workspace is reported as target_user.
        if (userId != null && users.contains(userId)) {
            return new Evaluation(normalizedKey, true, "target_user", true, users, workspaces, updatedAt);
        }
        if (workspaceId != null && workspaces.contains(workspaceId)) {
            return new Evaluation(normalizedKey, true, "target_workspace", true, users, workspaces, updatedAt);
        }

        return new Evaluation(normalizedKey, false, "not_targeted", true, users, workspaces, updatedAt);
    }

    /**
     * Creates the rule or overwrites every field of the existing one. Null or empty target lists
     * are stored as null, which evaluate reads as no targeting, so an enabled rule then applies to
     * everyone.
     */
    public RuleView upsert(String key, boolean enabled, List<UUID> userTargets, List<UUID> workspaceTargets, String updatedBy) {
        String normalizedKey = normalizeKey(key);
        if (normalizedKey == null) {
            throw new IllegalArgumentException("Invalid feature flag key");
        }

        FeatureFlagRule rule = repository.findById(normalizedKey).orElseGet(FeatureFlagRule::new);
        rule.setFlagKey(normalizedKey);
        rule.setEnabled(enabled);
        rule.setUserTargets(toCsv(userTargets));
        rule.setWorkspaceTargets(toCsv(workspaceTargets));
        // Trimmed to at most 120 characters; a blank name is stored as null.
        rule.setUpdatedBy(trimTo(updatedBy, 120));
        rule.setUpdatedAt(System.currentTimeMillis());

        FeatureFlagRule saved = repository.save(rule);
        return toView(saved);
    }

    public void delete(String key) {
        String normalizedKey = normalizeKey(key);
        if (normalizedKey == null) {
            return;
        }
        repository.deleteById(normalizedKey);
    }

    public List<RuleView> list() {
        List<FeatureFlagRule> rows = repository.findAll();
        // Sorts the fetched rows in place by key, with null keys last.
        rows.sort(Comparator.comparing(FeatureFlagRule::getFlagKey, Comparator.nullsLast(String::compareTo)));
        List<RuleView> out = new ArrayList<>(rows.size());
        for (FeatureFlagRule row : rows) {
            out.add(toView(row));
        }
        return out;
    }

    private RuleView toView(FeatureFlagRule row) {
        if (row == null) {
            return new RuleView(null, false, List.of(), List.of(), null, null);
        }
        return new RuleView(
                row.getFlagKey(),
                Boolean.TRUE.equals(row.getEnabled()),
                parseTargets(row.getUserTargets()),
                parseTargets(row.getWorkspaceTargets()),
                row.getUpdatedAt(),
                row.getUpdatedBy());
    }

    /**
     * Duplicates are dropped and first-seen order is kept. Blank parts and text that
     * UUID.fromString rejects are skipped, so " X , , junk, X " yields just [X].
     */
    private static List<UUID> parseTargets(String csv) {
        if (csv == null || csv.isBlank()) {
            return List.of();
        }
        LinkedHashSet<UUID> set = new LinkedHashSet<>();
        String[] parts = csv.split(",");
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            String t = part.trim();
            if (t.isEmpty()) {
                continue;
            }
            try {
                set.add(UUID.fromString(t));
            } catch (Exception ignored) {
                // ignore invalid UUID
            }
        }
        if (set.isEmpty()) {
            return List.of();
        }
        // List.copyOf gives an immutable list, the same as the List.of() returned for empty input.
        return List.copyOf(set);
    }

    /**
     * Sorting the string forms makes the same set of ids produce the same text whatever the input
     * order. An empty or all-null list gives null.
     */
    private static String toCsv(List<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (UUID id : ids) {
            if (id != null) {
                set.add(id.toString());
            }
        }
        if (set.isEmpty()) {
            return null;
        }
        List<String> sorted = new ArrayList<>(set);
        Collections.sort(sorted);
        return String.join(",", sorted);
    }

    private static String normalizeKey(String key) {
        if (key == null) {
            return null;
        }
        String k = key.trim();
        // The key is trimmed, must be 1 to 120 characters, and may use only letters, digits, dot,
        // underscore and hyphen. " beta.search " becomes "beta.search", while "beta search" is
        // rejected. Case is kept, so "Beta" and "beta" are different keys.
        if (k.isEmpty() || k.length() > 120) {
            return null;
        }
        if (!k.matches("[A-Za-z0-9._-]+")) {
            return null;
        }
        return k;
    }

    private static String trimTo(String value, int maxLen) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return null;
        }
        return v.length() <= maxLen ? v : v.substring(0, maxLen);
    }

    /**
     * Rule as stored; updatedAt and updatedBy may be null.
     */
    public record RuleView(
            String key,
            boolean enabled,
            List<UUID> userTargets,
            List<UUID> workspaceTargets,
            Long updatedAt,
            String updatedBy
    ) {
    }

    /**
     * Result of evaluate; updatedAt is null only for the invalid_key and not_defined reasons.
     */
    public record Evaluation(
            String key,
            boolean enabled,
            String reason,
            boolean globalEnabled,
            List<UUID> userTargets,
            List<UUID> workspaceTargets,
            Long updatedAt
    ) {
    }
}
