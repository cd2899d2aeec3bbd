package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A listing of folder-like contents (a folder, the recent list, disk search results): the
 * container's name and type, then one card per item.
 */
@Data
@NoArgsConstructor
public class FolderContentsResponse {
    private String id;
    private String name;
    private String type;
    private List<ItemContent> contents;
    /** Opaque cursor for the next page; null on the last one. */
    private String nextCursor;
    /** Total count, only when the caller asked for it. */
    private Long total;

    @Data
    @NoArgsConstructor
    public static class ItemContent {
        private String id;
        private String title;
        /** FOLDER, ATTACHMENT or another item type name. */
        private String type;
        private Date createdAt;
        private Date updatedAt;
        private String parentId;
        private String parentType;
        private boolean deleted;
        private Date deletedAt;
        private AuthorInfo author;
        private String fileName;
        private String contentType;
        private Long fileSize;
        private Date lastOpenedAt;
        private String roleType;
        /**
         * Keeps the JSON key "isPublic" instead of the "public" Jackson infers from isPublic().
         */
        @JsonProperty("isPublic")
        private boolean isPublic;
        private String favoriteId;
        private boolean shared;
        private String color;
        private String icon;

        /**
         * createdAt and the card extras (role, flags, color, icon, last opened) are set
         * separately.
         */
        public ItemContent(String id, String title, String type, Date updatedAt, String parentId,
                           String parentType, boolean deleted, Date deletedAt, AuthorInfo author,
                           String fileName, String contentType, Long fileSize) {
            this.id = id;
            this.title = title;
            this.type = type;
            this.updatedAt = updatedAt;
            this.parentId = parentId;
            this.parentType = parentType;
            this.deleted = deleted;
            this.deletedAt = deletedAt;
            this.author = author;
            this.fileName = fileName;
            this.contentType = contentType;
            this.fileSize = fileSize;
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AuthorInfo {
        private String id;
        private String name;
        private String email;
        private String avatar;
    }
}
