/*
 * Resolves the node's delivery policy by layering a stored row with key "default" over property
 * defaults injected by Spring. effective() starts from the property values, then replaces each one
 * whose stored column is non-null. view() adds whether the row exists and who last changed it.
 * update() upserts that row, filling any null argument from the current effective value so every
 * column gets written. Allowlists are kept as comma-joined strings and pass through normalise,
 * which trims entries, drops blanks and duplicates, and keeps first-seen order.
 */
package com.eldanix.network.route;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Effective delivery policy — the stored configuration overriding the
 * defaults from yaml.
 *
 * <p>A configured choice survives restart (it's in the database), and a node
 * with no stored row still has the yaml defaults ({@code DIRECT_OR_RELAY},
 * confidential traffic direct-or-trusted-relay only).
 */
@Service
@RequiredArgsConstructor
public class DeliveryPolicyService {

    private final DeliveryPolicyRepository repo;

    @Value("${network.delivery.defaultMode:DIRECT_OR_RELAY}")
    private String defaultModeRaw;

    @Value("${network.delivery.confidentialDirectOrTrustedOnly:true}")
    private boolean confidentialDirectOrTrustedOnly;

    @Value("${network.delivery.allowUntrustedRelayHints:false}")
    private boolean allowUntrustedRelayHints;

    /**
     * With the empty default, splitting "" gives [""], which normalise drops, so the default
     * allowlist is an empty list.
     */
    @Value("${network.delivery.relayAllowlist:}")
    private String relayAllowlistRaw;

    /** The effective policy: stored values over yaml defaults. */
    @Transactional(readOnly = true)
    public Effective effective() {
        Optional<DeliveryPolicy> stored = repo.findByPolicyKey("default");

        // The property-derived mode is the starting point and becomes the fallback passed to parse
        // for the stored value below.
        DeliveryMode mode = DeliveryMode.parse(defaultModeRaw, DeliveryMode.DIRECT_OR_RELAY);
        boolean confidential = confidentialDirectOrTrustedOnly;
        boolean untrusted = allowUntrustedRelayHints;
        List<String> allowlist = splitAllowlist(relayAllowlistRaw);

        if (stored.isPresent()) {
            DeliveryPolicy p = stored.get();
            mode = DeliveryMode.parse(p.getDefaultMode(), mode);
            if (p.getConfidentialDirectOrTrustedOnly() != null) {
                confidential = p.getConfidentialDirectOrTrustedOnly();
            }
            if (p.getAllowUntrustedRelayHints() != null) {
                untrusted = p.getAllowUntrustedRelayHints();
            }
            // A null column keeps the property list. A stored empty string still overrides it with
            // an empty list.
            if (p.getRelayAllowlist() != null) {
                allowlist = splitAllowlist(p.getRelayAllowlist());
            }
        }

        return new Effective(mode, allowlist, confidential, untrusted);
    }

    /** The management view: effective values plus provenance of the persisted row. */
    @Transactional(readOnly = true)
    public Map<String, Object> view() {
        Effective e = effective();
        // The row is read again here only for provenance. "persisted" means the row exists, even
        // if some of its columns are null and fell back to defaults.
        Optional<DeliveryPolicy> stored = repo.findByPolicyKey("default");

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("defaultMode", e.defaultMode().name());
        m.put("relayAllowlist", e.relayAllowlist());
        m.put("confidentialDirectOrTrustedOnly", e.confidentialDirectOrTrustedOnly());
        m.put("allowUntrustedRelayHints", e.allowUntrustedRelayHints());
        // Whether the effective values come from operator configuration (true)
        // or are still the yaml defaults (false).
        m.put("persisted", stored.isPresent());
        m.put("updatedBy", stored.map(DeliveryPolicy::getUpdatedBy).orElse(null));
        // The timestamp is rendered as an ISO-8601 instant string, or null when there is no row.
        m.put("updatedAt", stored.map(DeliveryPolicy::getUpdatedAt)
                .map(d -> d.toInstant().toString()).orElse(null));
        return m;
    }

    /**
     * Store the policy. Upsert — the first write creates the row; fields left
     * null keep their current effective value.
     */
    @Transactional
    public Map<String, Object> update(String defaultMode, List<String> relayAllowlist,
                                      Boolean confidentialDirectOrTrustedOnly,
                                      Boolean allowUntrustedRelayHints, String actor) {
        // Effective values are resolved before the row is loaded so that null arguments can
        // inherit them. After the first update, every column is non-null, so the property defaults
        // no longer show through.
        Effective current = effective();
        DeliveryPolicy row = repo.findByPolicyKey("default")
                .orElseGet(() -> DeliveryPolicy.builder()
                        .id(UUID.randomUUID()).policyKey("default").build());

        // A null argument keeps the current mode. A given value is parsed with the current mode as
        // its fallback.
        DeliveryMode mode = defaultMode == null
                ? current.defaultMode() : DeliveryMode.parse(defaultMode, current.defaultMode());
        row.setDefaultMode(mode.name());
        // A supplied list is normalised and then joined, so [" a ", "b", "a", ""] is stored as
        // "a,b". splitAllowlist reverses this on read.
        row.setRelayAllowlist(relayAllowlist == null
                ? String.join(",", current.relayAllowlist()) : String.join(",", normalise(relayAllowlist)));
        row.setConfidentialDirectOrTrustedOnly(confidentialDirectOrTrustedOnly == null
                ? current.confidentialDirectOrTrustedOnly() : confidentialDirectOrTrustedOnly);
        row.setAllowUntrustedRelayHints(allowUntrustedRelayHints == null
                ? current.allowUntrustedRelayHints() : allowUntrustedRelayHints);
        row.setUpdatedBy(actor);
        row.setUpdatedAt(new Date());
        repo.save(row);

        // The response is built by reading back through effective(), so it shows the values just
        // saved.
        return view();
    }

    private static List<String> splitAllowlist(String raw) {
        // For example, "a, b,,a" splits to ["a", " b", "", "a"] and normalises to [a, b].
        return normalise(raw == null ? List.of() : List.of(raw.split(",")));
    }

    private static List<String> normalise(List<String> raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        for (String s : raw) {
            if (s == null) {
                continue;
            }
            String t = s.trim();
            // The linear contains check removes duplicates while keeping the first occurrence in
            // place.
            if (!t.isEmpty() && !out.contains(t)) {
                out.add(t);
            }
        }
        return out;
    }

    /** The resolved policy: stored values over yaml defaults. */
    public record Effective(DeliveryMode defaultMode, List<String> relayAllowlist,
                            boolean confidentialDirectOrTrustedOnly,
                            boolean allowUntrustedRelayHints) {}
}
