package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.eldanix.model.Attachment;
import com.eldanix.model.CommentReaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * Page-based task activity feed.
 */
@Data
public class TaskActivityResponse {

    /** Flat list of timeline items. */
    private List<Item> content = new ArrayList<>();

    /**
     * page, size and the totals are whatever the builder sets; content starts as an empty list
     * rather than null.
     */
    private int page;
    private int size;
    private int totalPages;
    private long totalElements;

    /**
     * Single timeline row. {@code type} tells which of the sub-objects
     * carries the payload; null fields are left out of the JSON.
     */
    @Data
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Item {
        private String id;
        private String type;
        /**
         * This is a string, while RawComment uses Date, so its format is whatever the code filling
         * it chose.
         */
        private String createdAt;
        private ProjectDashboardActivityResponse.Actor actor;

        private ProjectDashboardActivityResponse.Task task;

        private ProjectDashboardActivityResponse.Change changes;

        private ProjectDashboardActivityResponse.Task subtask;

        private ProjectDashboardActivityResponse.Task relatedTask;

        /** Raw comment entity, with its attachments, reactions and replies inlined. */
        private RawComment comment;
    }

    /**
     * Inlined raw comment carried by an {@link Item}.
     *
     * <p>{@code authorId} / {@code resolvedByUserId} are emitted as UUIDs.</p>
     */
    @Data
    public static class RawComment {
        /**
         * No NON_NULL rule applies in this class, so null fields such as deletedAt or
         * resolvedByUserId are written as JSON null.
         */
        private UUID id;
        private String text;

        private String parentType;
        private String parentId;
        private UUID authorId;
        private boolean deleted;

        private Long version;
        private Date createdAt;
        private Date updatedAt;
        private Date deletedAt;

        private String resolution;
        private UUID resolvedByUserId;

        private String commentType;
        private Date resolvedAt;

        /**
         * Primitive flags are always written and are false when unset.
         */
        private boolean edited;

        /** Reactions on this comment. */
        private List<CommentReaction> reactions = new ArrayList<>();

        /** Attachments on this comment. */
        private List<Attachment> attachments = new ArrayList<>();

        /** Replies to this comment. */
        private List<RawComment> children = new ArrayList<>();
    }
}
