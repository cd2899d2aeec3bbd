/*
 * Maps a published channel post to its row, keyed by the chat message id, with its channel, source
 * draft, optional page anchor, publish path, approver, publication time and SEO settings. The
 * publish path is one of the MODE strings, and reserved rows are placeholders that
 * ChannelPostStore counts toward its daily limit. The seo method bundles the three SEO columns
 * into one ChannelSeo value.
 */
package com.eldanix.channels;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Пост канала. Поле {@code page_id} — анкер страницы.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "channel_post")
public class ChannelPost {

    /** Путь публикации. */
    public static final String MODE_RESERVED = "reserved";
    /**
     * Every mode must fit the 16-character publish_mode column; the longest here, auto-calendar,
     * has 13 characters.
     */
    public static final String MODE_AUTO_CALENDAR = "auto-calendar";
    public static final String MODE_HUMAN = "human";
    public static final String MODE_HUMAN_BATCH = "human-batch";

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "message_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID messageId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    /** Черновик, из которого опубликован пост. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "draft_id", columnDefinition = "CHAR(36)")
    private UUID draftId;

    /** Анкер страницы; может быть null. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "page_id", columnDefinition = "CHAR(36)")
    private UUID pageId;

    @Column(name = "publish_mode", length = 16, nullable = false)
    private String publishMode;

    /** Кто одобрил публикацию. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "approved_by", columnDefinition = "CHAR(36)")
    private UUID approvedBy;

    /**
     * For a reserved row this is the time the slot was taken, so the slot counts against the
     * last-24-hours limit from that moment.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "published_at", nullable = false)
    private Date publishedAt;

    /** По умолчанию {@code noindex}. */
    @Column(name = "seo_mode", length = 16, nullable = false)
    private String seoMode = "noindex";

    @Column(name = "seo_canonical_url", length = 512)
    private String seoCanonicalUrl;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "seo_valid_until")
    private Date seoValidUntil;

    /** SEO поста; при пустом режиме — {@code noindex}. */
    public ChannelSeo seo() {
        // Only a null mode falls back to noindex; an empty string is passed through unchanged.
        return new ChannelSeo(seoMode == null ? "noindex" : seoMode, seoCanonicalUrl, seoValidUntil);
    }
}
