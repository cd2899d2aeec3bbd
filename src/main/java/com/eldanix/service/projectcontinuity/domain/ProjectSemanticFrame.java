/*
 * Record that ties a subject actor, a predicate text and an object to optional clauses, qualifiers
 * and a scope map. It has no checks, so any field may be null.
 */
package com.eldanix.service.projectcontinuity.domain;

import java.util.List;
import java.util.Map;

public record ProjectSemanticFrame(
        SemanticActorRef subject,
        String predicate,
        SemanticObjectRef object,
        String purpose,
        String reason,
        String means,
        String condition,
        String expectedOutcome,
        List<String> qualifiers,
        Map<String, Object> scope
) {
}
