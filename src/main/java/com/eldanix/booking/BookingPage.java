package com.eldanix.booking;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Страница записи: публичный путь {@code /book/{publicCode}} для услуги пользователя, хранимая отдельно от самой
 * услуги ({@link ServiceOffering}).
 */
@Entity
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "booking_pages")
public class BookingPage {

    /** Идентификатор страницы. */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    /** Владелец страницы; у пользователя не больше одной страницы. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_user_id", nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID ownerUserId;

    /** Рабочее пространство владельца. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    /** Услуга, на которую ведёт страница; у услуги не больше одной страницы. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "offering_id", nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID offeringId;

    /** Код страницы в публичном пути {@code /book/{publicCode}}. */
    @Column(name = "public_code", nullable = false, unique = true, length = 22)
    private String publicCode;

    /** Включена ли сейчас страница. */
    @Column(nullable = false)
    private boolean enabled;

    /** Тип места встречи. */
    @Column(name = "location_type", nullable = false, length = 16)
    private String locationType;

    /** Место встречи в рамках выбранного {@code locationType}. */
    @Column(name = "location_value", length = 500)
    private String locationValue;

    /** Когда страница создана. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    /** Когда страница в последний раз менялась. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
