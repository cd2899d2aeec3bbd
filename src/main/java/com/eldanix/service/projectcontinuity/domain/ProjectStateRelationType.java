/*
 * Fifteen state relation types, GROUNDS through ASSIGNS, which keep DEPENDS_ON and BLOCKS as
 * separate constants.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ProjectStateRelationType {
    GROUNDS,
    LEADS_TO,
    IMPLEMENTS,
    DEPENDS_ON,
    BLOCKS,
    RESOLVES,
    CONTRADICTS,
    REFINES,
    SUPERSEDES,
    CONFIRMS,
    MITIGATES,
    CONTRIBUTES_TO,
    MATERIALIZES_AS,
    OBSERVES,
    ASSIGNS
}
