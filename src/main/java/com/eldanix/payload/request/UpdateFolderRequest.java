/*
 * Folder patch bound from JSON; flags and numbers are boxed, so a key left out stays null instead
 * of turning into false or 0.
 */
package com.eldanix.payload.request;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * Fields left null are not changed.
 */
@Data
public class UpdateFolderRequest {
    private String name;
    private String icon;
    private String color;
    private String systemType;
    private Boolean pinned;
    private Boolean archived;
    private Boolean shared;
    private String description;
    private Integer sortOrder;
    private Integer order;
    private Date lastOpened;
    private Long size;
    private String parentId;
    private Integer parentType;
    private List<MentionRef> mentions;
}
