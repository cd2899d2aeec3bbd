package com.eldanix.passport;

import java.time.Instant;
import java.util.List;

/**
 * The signed part of the passport. Fields are only immutable facts about the document
 * (version sha256, scan verdict, inspection summary, issuance time, issuing node); no bearer secrets,
 * no signing key material.
 */
public record DocumentPassportPayload(
        String sha256,
        long version,
        InspectionSummary inspection,
        String scanVerdict,
        String scanEngine,
        Instant issuedAt,
        String issuingNode,
        int formatVersion) {

    public record InspectionSummary(String riskLevel, int findingCount, List<String> categories) {
        public InspectionSummary {
            // A null list becomes empty. The copy is unmodifiable, so categories cannot change
            // once the payload is built. List.copyOf throws on null elements.
            categories = categories == null ? List.of() : List.copyOf(categories);
        }
    }
}
