/*
 * Maps one sticker of a pack, keyed by the pair pack_id and id through StickerItemKey, whose field
 * names and types match the two @Id fields as IdClass requires. The same sticker id may therefore
 * appear in different packs. packId is plain text with no mapped relation to StickerPackEntity,
 * and tags are kept as raw JSON text.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A sticker within a pack; keyed by (packId, id).
 */
@Entity
@Table(name = "sticker_items")
@IdClass(StickerItemKey.class)
@Getter
@Setter
public class StickerItemEntity {

    @Id
    @Column(name = "pack_id", length = 128)
    private String packId;

    /**
     * Unique only together with packId, so looking a sticker up needs both values.
     */
    @Id
    @Column(name = "id", length = 128)
    private String id;

    @Column(name = "emoji", length = 32)
    private String emoji;

    @Column(name = "title", length = 255)
    private String title;

    @Column(name = "image_url", length = 1024)
    private String imageUrl;

    @Column(name = "thumbnail_url", length = 1024)
    private String thumbnailUrl;

    @Column(name = "mime_type", length = 64)
    private String mimeType;

    /**
     * Width and height are primitives in non-null columns, so an unset size is stored as 0.
     */
    @Column(name = "width", nullable = false)
    private int width;

    @Column(name = "height", nullable = false)
    private int height;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "tags_json", columnDefinition = "TEXT")
    private String tagsJson;

    @Column(name = "license", length = 255)
    private String license;

    @Column(name = "attribution", length = 512)
    private String attribution;

    /**
     * Primitive, so stickers saved without an order all take 0 and tie.
     */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
