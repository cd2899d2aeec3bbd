/*
 * Folder-creation request body: a mutable Lombok bean whose no-argument constructor and setters
 * let a request binder fill each field.
 */
package com.eldanix.payload.request;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateFolderRequest {
    private String icon;
    private String name;
    private String color;
    /** Code of a system folder kind (SystemType.code); null for user folders. */
    private String systemType;
    /**
     * Primitive fields default to false or 0 when the request omits them, so an absent value
     * cannot be told apart from an explicit one.
     */
    private boolean pinned;
    private boolean archived;
    private boolean shared;
    private String description;
    private int sortOrder;
    private Date lastOpened;
    private long size;
    private String parentId;
    private int parentType;
    private int order;
    private List<MentionRef> mentions;
}
