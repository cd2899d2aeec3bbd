package com.eldanix.audit;

import com.eldanix.model.ParentType;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Лог просмотров сущностей пользователем: одна строка на пару (сущность, пользователь)
 * со счётчиком просмотров и моментами первого/последнего просмотра.
 * Счётчик увеличивает {@link UserItemViewRepo#increment}.
 */
@Entity
@Table(name = "user_item_view")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class UserItemView {

    /** Композитный первичный ключ: один пользователь ↔ одна сущность. */
    @Embeddable
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PK implements Serializable {
        /**
         * Both key parts must be set before saving, since the columns are NOT NULL.
         */
        @Column(nullable = false) private UUID itemId;
        @Column(nullable = false) private UUID userId;
    }

    /**
     * itemType is not part of the key, so a user has one row per itemId whatever its type. A
     * lookup with a different itemType will not find that row.
     */
    @EmbeddedId
    private PK id;

    /**
     * Тип сущности-цели. Хранится как числовой код в SMALLINT
     * (см. {@link ParentType#getValue()}), а не enum-имя.
     */
    @Convert(converter = ParentTypeCodeConverter.class)
    @Column(nullable = false)
    private ParentType itemType;

    /** Момент самого первого просмотра. */
    @Column
    private Instant firstViewed;

    /** Момент последнего просмотра (для сортировки «недавнее»). */
    @Column
    private Instant lastViewed;

    /** Сколько раз открыл сущность. */
    @Column(nullable = false)
    private int viewCount;

    /** Денормализованный tenant. */
    @Column
    private UUID tenantId;
}
