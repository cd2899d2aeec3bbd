/*
 * Maps a catalog sticker pack keyed by a text id of up to 128 characters, the same length as the
 * pack_id of its stickers. Status and visibility are free text of up to 32 characters rather than
 * enums, and there is no constructor beyond the default one, so every field is set through
 * setters.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A sticker pack of the catalog, seeded from the built-in pack.json files.
 */
@Entity
@Table(name = "sticker_packs")
@Getter
@Setter
public class StickerPackEntity {

    /**
     * Never generated: the id must be set before saving.
     */
    @Id
    @Column(name = "id", nullable = false, length = 128)
    private String id;

    @Column(name = "title", length = 255)
    private String title;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "license", length = 255)
    private String license;

    @Column(name = "attribution", length = 512)
    private String attribution;

    @Column(name = "status", length = 32)
    private String status;

    @Column(name = "visibility", length = 32)
    private String visibility;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_user_id", columnDefinition = "CHAR(36)")
    private UUID ownerUserId;

    /**
     * Primitive, so a pack saved without an order takes 0.
     */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
