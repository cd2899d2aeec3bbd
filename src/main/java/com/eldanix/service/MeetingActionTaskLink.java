package com.eldanix.service;

import java.util.UUID;

/**
 * Application path of a single task within its project.
 */
final class MeetingActionTaskLink {
    private MeetingActionTaskLink() {}

    /** `/projects/<projectId>/issues/<taskId>`, or null when either id is
     *  missing. */
    static String of(UUID projectId, UUID taskId) {
        if (projectId == null || taskId == null) return null;
        // UUID.toString gives the lowercase hyphenated form, so a given id always yields the same
        // path.
        return "/projects/" + projectId + "/issues/" + taskId;
    }
}
