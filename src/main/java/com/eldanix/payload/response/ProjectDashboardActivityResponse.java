package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Page of a project's activity feed (task and milestone events).
 */
@Data
public class ProjectDashboardActivityResponse {

    private List<ActivityItem> content = new ArrayList<>();
    private int page;
    private int size;
    private int totalPages;
    private long totalElements;

    /**
     * One event. createdAt is an ISO-8601 UTC instant; null parts are left out of the JSON.
     */
    @Data
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ActivityItem {
        private String id;
        private DashboardActivityType type;
        private String createdAt;
        private Actor actor;
        private Task task;
        private Change changes;
        private Task subtask;
        private Task relatedTask;
        private Milestone milestone;
        private String comment;
    }

    /** Who did it; "System" with no id when no user is recorded. */
    @Data
    public static class Actor {
        private String id;
        private String name;
        private String email;
        private String avatar;
    }

    @Data
    public static class Task {
        private String id;
        private String key;
        private String title;
    }

    @Data
    public static class Milestone {
        private String id;
        private String name;
    }

    /**
     * A field change with display values (mostly text; a task reference may be an object).
     * fieldName and fieldType are set for custom fields.
     */
    @Data
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Change {
        private String field;
        private String fieldName;
        private String fieldType;
        private Object oldValue;
        private Object newValue;
    }
}
