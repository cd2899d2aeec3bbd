/*
 * Flow creation body filled by Jackson through the no-arg constructor and setters; its flags and
 * numbers are primitives, so an omitted key reads as false or 0.
 */
package com.eldanix.payload.request;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateFlowRequest {
    private String icon;
    private String name;
    private String description;
    /** Flow graph as JSON text. */
    private String nodes;
    private String edges;
    private boolean pinned;
    private boolean archived;
    private boolean shared;
    private String color;
    private Date lastOpened;
    private long size;
    private String parentId;
    private int parentType;
    private String editorConfig;
    private String uiConfig;
    private int order;
    private List<MentionRef> mentions;
}
