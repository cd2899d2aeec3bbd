/*
 * Carries one page's data to the frontend as JSON: Lombok's @Data generates accessors, equality
 * and toString, and Jackson omits every null field, so unset object and wrapper fields disappear
 * from the payload.
 */
package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.eldanix.payload.CoverPictureResponse;

import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * <p>
 * DTO utilisé en réponse pour renvoyer les informations
 * d’une page au frontend.
 * </p>
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PageResponse {

    private UUID id;
    private String title;
    private String icon;

    private CoverPictureResponse coverPicture;

    private String content;

    private String plainText;

    private List<String> favorite;
    private PageSettingsResponse pageSettings;

    private String path;
    private String workspaceId;
    private String reference;

    private String createdAt;
    private String updatedAt;

    private Boolean isDeleted;
    private String deletedAt;
    private Boolean isPublic;
    private Boolean includeChildren;

    private java.util.UUID parentId;

    private Boolean iscrypted;   // ← nom EXACT
    private String shortUrl;
    /**
     * Primitive, so never null: always serialized, as 0 when unset, unlike the Integer order
     * below, which is dropped when null.
     */
    private int parentType;
    private Integer order;
    private String accessRight;
    private String accessType;
    private List<String> methodChain;
    private String draftContent;
    private String draftPlain;
    boolean hasDraft;
    private java.util.UUID publicRootId;
    private PublicPublisherResponse publisher;
    private String statusChain;
    /**
     * Lombok names this primitive boolean's getter isShared(), so Jackson writes it as shared,
     * while the Boolean fields isDeleted and isPublic keep their is prefix in JSON.
     */
    private boolean isShared;
    private List<String> sharedWithUser;
    private List<String> sharedWithGroup;
    private Long version;

    private Boolean hasUnoCollection;
    private UUID unoCollectionId;

    /** Réglages d'un partage public de la page. */
    private PublicAccessResponse publicAccess;

    @Data
    public static class PageSettingsResponse {
        private String font;
        /**
         * Primitive flags, so each is always present in the nested pageSettings object, false when
         * unset.
         */
        private boolean smallText;
        private boolean fullWidth;
        private boolean lock;
    }

    /** Réglages de visibilité d'un partage public sur une page. */
    @Data
    public static class PublicAccessResponse {
        private boolean canDuplicate;
        private boolean showSidebar;
        private boolean showHeader;
        private boolean canCopySelection;
    }
}
