/*
 * Defines a validated page data transfer object with flat display and sharing fields. Lombok
 * generates its accessors, and `equals`/`hashCode` include the fields of `WorkspaceItemDTO`.
 * Unknown JSON properties are skipped when reading.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.eldanix.model.ContentStorageType;
import com.eldanix.model.ParentType;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageDTO extends WorkspaceItemDTO {
    @NotNull
    private UUID id;

    @NotBlank
    @Size(max = 255, message = "Title cannot exceed 255 characters")
    private String title;

    @Size(max = 255, message = "Icon URL cannot exceed 255 characters")
    private String icon;

    @Size(max = 255, message = "Cover picture URL cannot exceed 255 characters")
    private String coverPictureUrl;

    private boolean iscrypted;

    private UUID parentId;

    @NotNull
    private Date createdAt;

    @NotNull
    private Date updatedAt;

    private boolean deleted;

    /**
     * Each 50,000-character cap on the content and draft fields is checked on its own field only.
     */
    @Size(max = 50000, message = "Content cannot exceed 50,000 characters")
    private String contentText;

    @Size(max = 50000, message = "Content cannot exceed 50,000 characters")
    private String plainText;

    @Size(max = 50000, message = "Draft content cannot exceed 50,000 characters")
    private String draftContent;

    @Size(max = 50000, message = "Draft plain text cannot exceed 50,000 characters")
    private String draftPlain;

    @NotNull
    private ContentStorageType storageType;

    @Size(max = 1000, message = "File path cannot exceed 1,000 characters")
    private String filePath;

    @Size(max = 300, message = "Favorites list cannot exceed 300 items")
    private List<@Size(max = 255, message = "Favorite item cannot exceed 255 characters") String> favorite;

    @Size(max = 255, message = "Path cannot exceed 255 characters")
    private String path;

    @Min(value = 0, message = "Vertical position cannot be negative")
    private Integer verticalPosition;

    @Size(max = 255, message = "Reference cannot exceed 255 characters")
    private String reference;

    @Size(max = 255, message = "Font cannot exceed 255 characters")
    private String font;

    private boolean smallText;

    private boolean fullWidth;

    private boolean lock;

    private boolean canDuplicate;

    private boolean showSidebar;

    private boolean showHeader;

    private boolean canCopySelection;

    @Min(value = 0, message = "Order cannot be negative")
    private int order;

    private Date deletedAt;

    /**
     * Lombok names the accessors of a boolean field that starts with "is" `isPublic()` and
     * `setPublic(...)`. Jackson therefore reads and writes the property as "public".
     */
    private boolean isPublic;

    private boolean hasChildren;

    @Size(max = 255, message = "Short URL cannot exceed 255 characters")
    private String shortUrl;

    private ParentType parentType;

    private PageSettingsDTO pageSettings;

    /**
     * Holds the same four settings as the flat `font`, `smallText`, `fullWidth` and `lock` fields.
     * Nothing in this class copies values between the two.
     */
    @Data
    public static class PageSettingsDTO {
        private String font;
        private boolean smallText;
        private boolean fullWidth;
        private boolean lock;
    }

    /**
     * Mirrors the flat `canDuplicate`, `showSidebar`, `showHeader` and `canCopySelection` fields
     * in one grouped object.
     */
    @Data
    public static class PublicAccessDTO {
        private boolean canDuplicate;
        private boolean showSidebar;
        private boolean showHeader;
        private boolean canCopySelection;
    }
}
