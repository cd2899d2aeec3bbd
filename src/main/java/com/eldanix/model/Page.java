/*
 * Persists a workspace page on top of the fields inherited from WorkspaceItem: title and look,
 * layout and permission flags, tree position and order, a short URL, favorites and a linked
 * collection. The four content columns are lazy attributes, left unloaded until accessed unless a
 * query uses the Page.withPayload entity graph. SuperBuilder lets one builder set both these
 * fields and the parent's.
 */
package com.eldanix.model;

import jakarta.persistence.Basic;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * This graph names the four lazy content attributes, so a query that uses it loads them together
 * with the page. Lazy loading of basic attributes takes effect only when Hibernate bytecode
 * enhancement is active.
 */
@NamedEntityGraph(name = "Page.withPayload", attributeNodes = {
        @NamedAttributeNode("contentText"), @NamedAttributeNode("plainText"),
        @NamedAttributeNode("draftContent"), @NamedAttributeNode("draftPlain")})
@Entity
@Table(name = "pages")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
public class Page extends WorkspaceItem {

    // Besides being the primary key, the id is marked unique, and the builder fills it with a
    // random UUID before saving.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    private String title;

    private String icon;

    private String coverPictureUrl;

    // The name stays as written; the builder default is false.
    @Builder.Default
    private boolean iscrypted = false;

    @Basic(fetch = FetchType.LAZY)
    @Column(name = "content_text", columnDefinition = "TEXT")
    private String contentText;

    @Basic(fetch = FetchType.LAZY)
    @Column(name = "plain_text", columnDefinition = "TEXT")
    private String plainText;

    @Basic(fetch = FetchType.LAZY)
    @Column(name = "draft_content", columnDefinition = "TEXT")
    private String draftContent;

    @Basic(fetch = FetchType.LAZY)
    @Column(name = "draft_plain", columnDefinition = "TEXT")
    private String draftPlain;

    /**
     * Where the content lives: in the row itself or in an external file at filePath.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "storage_type", length = 32)
    @Builder.Default
    private ContentStorageType storageType = ContentStorageType.DATABASE;

    @Column(name = "file_path", columnDefinition = "TEXT")
    private String filePath;

    @Column(columnDefinition = "TEXT")
    private String path;

    // A nullable Integer, unlike order, which is a required int that defaults to 0.
    private Integer verticalPosition;

    private String reference;

    private String font;

    // smallText, fullWidth and lock start false, while canDuplicate, showSidebar, showHeader and
    // canCopySelection start true.
    @Builder.Default
    private boolean smallText = false;

    @Builder.Default
    private boolean fullWidth = false;

    @Builder.Default
    private boolean lock = false;

    @Builder.Default
    private boolean canDuplicate = true;

    @Builder.Default
    private boolean showSidebar = true;

    @Builder.Default
    private boolean showHeader = true;

    @Builder.Default
    private boolean canCopySelection = true;

    /**
     * The column is item_order because ORDER is a reserved SQL word.
     */
    @Column(name = "item_order", nullable = false)
    @Builder.Default
    private int order = 0;

    // A stored flag, not worked out from child rows; this entity does not keep it current.
    @Builder.Default
    private boolean hasChildren = false;

    // Unique across pages; like any nullable column, it may be left empty.
    @Column(unique = true)
    private String shortUrl;

    // Favorites load eagerly with a subselect: loading several pages fetches all their favorites
    // in one extra query instead of one per page. Each entry is a user id stored as a string in
    // page_favorites, and the List does not stop duplicates.
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @CollectionTable(name = "page_favorites", joinColumns = @JoinColumn(name = "page_id"))
    @Column(name = "user_id")
    @Builder.Default
    private List<String> favorite = new ArrayList<>();

    // linkedCollectionId and hasCollection are independent fields, and nothing here keeps them
    // consistent.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "linked_collection_id", columnDefinition = "CHAR(36)")
    private UUID linkedCollectionId;

    @Builder.Default
    private boolean hasCollection = false;
}
