/*
 * Holds the JSON body for creating or updating a page: the title, icon, cover, content, its place
 * in the workspace tree, and display settings. Lombok generates the accessors, but it generates no
 * setter for favorite because a method with that name already exists. JSON therefore goes through
 * the custom setter, which accepts either a boolean or a list.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonSetter;

import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class PageRequestDTO {
    private String title;
    private String icon;
    private CoverPicture coverPicture;
    private String content;
    private List<String> favorite;
    private PageSettings pageSettings;
    private String path;
    private String workspaceId;
    private Integer order;
    private String parentId;
    private boolean iscrypted;
    private int parentType;
    
    // Accepts either a boolean or a list for "favorite"
    @JsonSetter("favorite")
    public void setFavorite(Object favorite) {
        // A boolean, whether true or false, becomes an empty list. A list is stored without
        // checking its elements. A JSON null or any other type reaches the throw.
        if (favorite instanceof Boolean) {
            // If it's a boolean, set an empty list
            this.favorite = new ArrayList<>();
        } else if (favorite instanceof List) {
            // If it's a List, cast it appropriately
            this.favorite = (List<String>) favorite;
        } else {
            // Handle unexpected types
            throw new IllegalArgumentException("Invalid value for favorite");
        }
    }

    @Data
    public static class CoverPicture {
        private String url;
        private Integer verticalPosition;
    }

    @Data
    public static class PageSettings {
        /**
         * Bean Validation rejects a font longer than 255 characters; a null font passes.
         */
        @Size(max = 255, message = "Font cannot exceed 255 characters")
        private String font;
        private boolean smallText;
        private boolean fullWidth;
        private boolean lock;
        private boolean canDuplicate;
        private boolean showSidebar;
        private boolean showHeader;
        private boolean canCopySelection;
    }
}
