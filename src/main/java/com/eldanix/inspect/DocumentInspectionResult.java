/*
 * Holds a risk level and an immutable findings list, with null becoming empty.
 */
package com.eldanix.inspect;

import java.util.List;

public record DocumentInspectionResult(String riskLevel, List<Finding> findings) {
    public DocumentInspectionResult {
        findings = findings == null ? List.of() : List.copyOf(findings);
    }

    public record Finding(String category, String location, String detail) {
    }
}
