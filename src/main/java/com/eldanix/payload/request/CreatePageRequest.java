/*
 * Carries the body of a create-page request, with Bean Validation constraints that reject missing
 * or oversized fields. Nested classes hold the cover, settings and public-access options. Lombok
 * generates the accessors, equals, hashCode and toString.
 */
package com.eldanix.payload.request;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Data;

@Data
public class CreatePageRequest {

    /**
     * A null, empty or whitespace-only title fails NotBlank, and a 256-character title fails Size.
     */
    @NotBlank(message = "Title is required")
    @Size(max = 255, message = "Title cannot exceed 255 characters")
    private String title;

    @Size(max = 255, message = "Icon cannot exceed 255 characters")
    private String icon;

    @Valid
    private CoverPictureRequest coverPicture;

    @Size(max = 50_000, message = "Content cannot exceed 50,000 characters")
    private String content;

    @Size(max = 50_000, message = "Content cannot exceed 50,000 characters")
    private String plainText;

    private List<MentionRef> mentions;

    /**
     * At most 300 entries are allowed, and the type-use constraint checks each entry's length on
     * its own.
     */
    @Size(max = 300, message = "Favorites cannot exceed 300 items")
    private List<@Size(max = 255, message = "Favorite item too long") String> favorite;

    @Valid
    private PageSettingsRequest pageSettings;

    private PublicAccessRequest publicAccess;

    @Size(max = 255, message = "Path cannot exceed 255 characters")
    private String path;

    // Relationships
    private String workspaceId;
    private String parentId;
    private Integer parentType;
    private Integer order;

    private boolean iscrypted;

    private boolean inherit;

    @Data
    public static class CoverPictureRequest {
        @Size(max = 255, message = "Cover picture URL cannot exceed 255 characters")
        private String url;

        /**
         * Null passes Min, so the position is optional; only values below zero fail.
         */
        @Min(value = 0, message = "verticalPosition cannot be negative")
        private Integer verticalPosition;
    }

    @Data
    public static class PageSettingsRequest {
        @Size(max = 255, message = "Font cannot exceed 255 characters")
        private String font;

        private boolean smallText;

        private boolean fullWidth;

        private boolean lock;
    }

    @Data
    public static class PublicAccessRequest {
        private boolean canDuplicate;
        private boolean showSidebar;
        private boolean showHeader;
        private boolean canCopySelection;
    }
}
