/*
 * Flow patch bound from JSON; boxed fields stay null when their key is absent, and that null is
 * what the leave-unchanged rule reads.
 */
package com.eldanix.payload.request;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * Fields left null are not changed.
 */
@Data
public class UpdateFlowRequest {
    private String name;
    private String icon;
    private String description;
    private String nodes;
    private String edges;
    private Boolean pinned;
    private Boolean archived;
    private Boolean shared;
    private String color;
    private Integer sortOrder;
    private Integer order;
    private Date lastOpened;
    private Long size;
    private String editorConfig;
    private String uiConfig;
    private PublicAccessRequest publicAccess;
    private List<MentionRef> mentions;

    /**
     * Its flags are primitives, so once publicAccess is sent, any flag left out inside it reads as
     * false.
     */
    @Data
    public static class PublicAccessRequest {
        private boolean canDuplicate;
        private boolean showSidebar;
        private boolean showHeader;
        private boolean canCopySelection;
    }
}
