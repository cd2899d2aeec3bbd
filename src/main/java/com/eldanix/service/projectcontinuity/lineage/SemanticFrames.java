/*
 * Rebuilds a ProjectSemanticFrame from the flat columns of a MeetingActivityStructure row: the
 * actor columns form the actor reference, the object columns the object reference, the plain text
 * columns pass through as they are, and the qualifiers and scope columns are parsed from JSON. A
 * null row gives a null frame.
 */
package com.eldanix.service.projectcontinuity.lineage;

import com.eldanix.model.projectcontinuity.MeetingActivityStructure;
import com.eldanix.service.projectcontinuity.domain.ProjectSemanticFrame;
import com.eldanix.service.projectcontinuity.domain.SemanticActorRef;
import com.eldanix.service.projectcontinuity.domain.SemanticObjectRef;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

/**
 * Turns a stored activity-structure row back into the semantic frame it was
 * written from. Unreadable qualifier or scope JSON reads as absent.
 */
public final class SemanticFrames {

    /**
     * One mapper is shared by all calls; a Jackson ObjectMapper that is never reconfigured after
     * creation can be used from several threads at once.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private SemanticFrames() {
    }

    public static ProjectSemanticFrame from(MeetingActivityStructure row) {
        if (row == null) {
            return null;
        }
        return new ProjectSemanticFrame(
                new SemanticActorRef(row.getActorDisplayName(), row.getActorUserId(),
                        row.getActorRole(), row.getActorOrganization()),
                row.getActionText(),
                new SemanticObjectRef(row.getObjectDisplayName(), row.getObjectKind(), row.getObjectId()),
                row.getPurpose(),
                row.getReason(),
                row.getMeans(),
                row.getConditionText(),
                row.getExpectedOutcome(),
                read(row.getQualifiersJson(), new TypeReference<List<String>>() {}),
                read(row.getScopeJson(), new TypeReference<Map<String, Object>>() {}));
    }

    /**
     * Null, blank or unparseable JSON all give null, so one bad column never stops the frame from
     * being built; for example "{}" cannot bind to List<String>, and the qualifiers read as null.
     */
    private static <T> T read(String json, TypeReference<T> type) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return JSON.readValue(json, type);
        } catch (Exception unreadable) {
            return null;
        }
    }
}
