/*
 * Carries the fields a client may send to change a page, with nested groups for public access,
 * cover picture and page settings; Lombok @Data generates the accessors, and Jakarta Validation
 * annotations limit string lengths, list sizes and one number.
 */
package com.eldanix.payload.request;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Data;

@Data
public class UpdatePageRequest {
    private PublicAccessRequest publicAccess;

    @Size(max = 255, message = "Title cannot exceed 255 characters")
    private String title;

    @Size(max = 255, message = "Icon cannot exceed 255 characters")
    private String icon;

    private CoverPictureRequest coverPicture;

    @Size(max = 50000, message = "Content cannot exceed 50,000 characters")
    private String content;

    @Size(max = 50000, message = "Content cannot exceed 50,000 characters")
    private String plainText;

    private List<MentionRef> mentions;

    @Size(max = 300, message = "Favorites cannot exceed 300 items")
    private List<@Size(max = 255) String> favorite;

    private PageSettingsRequest pageSettings;

    @Size(max = 255, message = "Path cannot exceed 255 characters")
    private String path;

    private Boolean iscrypted;

    private Integer order;

    @Data
    public static class PublicAccessRequest {
        private Boolean canDuplicate;
        private Boolean showSidebar;
        private Boolean showHeader;
        private Boolean canCopySelection;
    }

    @Data
    public static class CoverPictureRequest {
        @Size(max = 255, message = "Cover picture URL cannot exceed 255 characters")
        private String url;

        @Min(value = 0, message = "verticalPosition cannot be negative")
        private Integer verticalPosition;
    }

    @Data
    public static class PageSettingsRequest {
        @Size(max = 255, message = "Font cannot exceed 255 characters")
        private String font;

        private Boolean smallText;
        private Boolean fullWidth;
        private Boolean lock;
    }
}
