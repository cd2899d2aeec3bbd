/*
 * Describes one recently opened item: its identity, timestamps, public flag and sharing lists with
 * their counts, plus optional task details held in three small nested types.
 */
package com.eldanix.payload.response;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item the user opened recently, with its sharing summary. Tasks also carry their status,
 * priority and assignee.
 */
@Data
@NoArgsConstructor
public class RecentlyVisitedItemResponse {
    private String id;
    /** ParentType name: PAGE, FORM, FLOW, PROJECTTASK, ... */
    private String type;
    private String name;
    private String icon;
    private String rootId;
    private Date updatedAt;
    private Date viewedAt;
    private boolean publicFlag;

    private boolean shared;
    private List<String> sharedWithUser;
    private List<String> sharedWithGroup;
    /**
     * Separate fields, with nothing here tying them to the list sizes, so whoever fills the
     * response must keep counts and lists in step.
     */
    private int sharedWithUserCount;
    private int sharedWithGroupCount;

    /**
     * Stays null unless set, as do priority and assignee, so non-task items carry none of them.
     */
    private TaskStatusInfo status;
    private TaskPriorityInfo priority;
    private UserInfo assignee;

    @Data
    public static class TaskStatusInfo {
        private String id;
        private String name;
        private String color;
        private String pattern;
    }

    @Data
    public static class TaskPriorityInfo {
        private String id;
        private String name;
        private String icon;
    }

    @Data
    public static class UserInfo {
        private String id;
        private String name;
        private String avatarUrl;
    }
}
