/*
 * Attachment card returned to clients, built with the Lombok builder and serialized by Jackson.
 * AuthorInfo, ScanInfo and PublicAccessResponse group the author, malware-scan result and
 * public-page options, while the flat fields carry the card, file, sharing and publication data.
 */
package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An attachment shown as a workspace item (the same card fields as folders and forms).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttachmentItemResponse {
    private String id;
    private AuthorInfo author;

    private String name;
    private String icon;
    private String color;
    /**
     * Primitive flags and counters come out as false or 0 when the builder never set them, never
     * as null.
     */
    private boolean pinned;
    private boolean archived;
    private boolean shared;
    private String description;
    private int sortOrder;
    private Date lastOpened;

    private long size;
    private String contentType;
    private long fileSize;
    private String fileName;

    private String parentId;
    private String parentType;

    private Date createdAt;
    private Date updatedAt;

    private String systemType;

    /**
     * Lists that the builder leaves unset stay null rather than empty.
     */
    private List<String> methodChain;
    private List<String> sharedWithUser;
    private List<String> sharedWithGroup;
    private int order;
    private String statusChain;
    /**
     * Keeps the JSON key "isPublic" instead of the "public" Jackson infers from isPublic().
     */
    @JsonProperty("isPublic")
    private boolean isPublic;
    private PublicAccessResponse publicAccess;
    private ScanInfo scan;

    private String roleType;
    private String publicRootId;
    private PublicViaResponse publicVia;
    private PublicPublisherResponse publisher;

    /**
     * Built with its all-args constructor in the order id, name, avatar.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AuthorInfo {
        private String id;
        private String name;
        private String avatar;
    }

    /**
     * Malware-scan state of the file; engine, threat and scannedAt may be null.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ScanInfo {
        private String state;
        private String engine;
        private String threat;
        private Instant scannedAt;
    }

    /**
     * Unlike its siblings it has no all-args constructor, so it is filled through setters.
     */
    @Data
    public static class PublicAccessResponse {
        private boolean canDuplicate;
        private boolean showSidebar;
        private boolean showHeader;
        private boolean canCopySelection;
    }
}
