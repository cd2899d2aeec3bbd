package com.eldanix.payload.request;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class UpdateFormRequest {
    private String name;
    private String formData;
    private Boolean pinned;
    private Boolean archived;
    private Boolean shared;
    private String description;
    private Integer sortOrder;
    private Date lastOpened;
    private Long size;
    private String parentId;
    /** Unlike the boxed fields, parentType is a primitive int, so it reads 0 when unset, never null. */
    private int parentType;
    private String editorConfig;
    private String uiConfig;
    private String publicConfig;
    private String icon;
    private Integer order;
    private List<MentionRef> mentions;
}
