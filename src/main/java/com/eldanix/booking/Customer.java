/*
 * Persisted customer card scoped to one workspace. Its static helpers turn raw phone and e-mail
 * input into the stored forms, so the same contact typed differently maps to the same value.
 */
package com.eldanix.booking;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Карточка клиента в рабочем пространстве. Ключ карточки — нормализованный телефон
 * ({@link #normalizePhone}); e-mail и язык переписки дополняют её.
 */
@Entity
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "booking_customers")
public class Customer {

    /**
     * There is no generation annotation, so the caller must assign the id before saving.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    /**
     * Required. It ties the card to its workspace.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Column(name = "name", length = 255)
    private String name;

    /** Нормализованный телефон: "+" и цифры. */
    @Column(name = "phone", length = 32)
    private String phone;

    /** E-mail в нижнем регистре. */
    @Column(name = "email", length = 320)
    private String email;

    /** Язык переписки. */
    @Column(name = "lang", length = 16)
    private String lang;

    /** Заметки владельца. */
    @Column(name = "notes", length = 4000)
    private String notes;

    /**
     * Required column that nothing in this class fills, so it must be set before saving.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    /**
     * Required like createdAt and likewise set by the caller.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    /** "+7 (912) 345-67-89" → "+79123456789"; без цифр — null. */
    public static String normalizePhone(String raw) {
        // Null passes through as null.
        if (raw == null) return null;
        // Everything but ASCII digits is stripped, including any leading "+", which the next line
        // adds back. There is no country rewriting: "8 912 345 67 89" becomes "+89123456789".
        String digits = raw.replaceAll("[^0-9]", "");
        // Input without digits, such as "n/a", yields null rather than a lone "+".
        return digits.isEmpty() ? null : "+" + digits;
    }

    /** Обрезает и приводит к нижнему регистру; пустой или без "@" — null. */
    public static String normalizeEmail(String raw) {
        // Null passes through as null.
        if (raw == null) return null;
        // Locale.ROOT makes lowercasing independent of the server locale; for example, an "I" does
        // not turn into a dotless i.
        String email = raw.trim().toLowerCase(Locale.ROOT);
        return email.isEmpty() || !email.contains("@") ? null : email;
    }
}
