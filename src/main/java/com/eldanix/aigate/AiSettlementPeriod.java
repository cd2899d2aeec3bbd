/*
 * Maps one row of the ai_settlement_period table: a date range with token usage, donor, markup and
 * acceptor amounts, a status string, a checksum and closing and confirmation timestamps. Lombok
 * generates a getter and setter for each persisted field, and the class holds no logic, so callers
 * set the status and timestamps themselves.
 */
package com.eldanix.aigate;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Settlement period covering the range dateFrom..dateTo.
 *
 * <p>Status is one of OPEN, CLOSED, CONFIRMED or DISPUTED.
 */
@Entity
@Table(name = "ai_settlement_period")
public class AiSettlementPeriod {

    /**
     * Allowed values for the status column, which is a plain string of up to 16 characters;
     * nothing here stops other values from being stored.
     */
    public static final String STATUS_OPEN      = "OPEN";
    public static final String STATUS_CLOSED    = "CLOSED";
    public static final String STATUS_CONFIRMED = "CONFIRMED";
    public static final String STATUS_DISPUTED  = "DISPUTED";

    /**
     * The UUID is stored as its 36-character text form, and with no generator annotation the
     * caller must assign it before saving.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    @Getter @Setter private UUID id;

    @Column(name = "date_from", nullable = false)
    @Getter @Setter private LocalDate dateFrom;

    @Column(name = "date_to", nullable = false)
    @Getter @Setter private LocalDate dateTo;

    @Column(length = 8)
    @Getter @Setter private String currency;

    @Column(name = "usage_tokens")
    @Getter @Setter private Long usageTokens;

    /**
     * Money amounts are whole Long values and nullable, so a period can be saved before its totals
     * are known.
     */
    @Column(name = "donor_gross_micro_usd")
    @Getter @Setter private Long donorGrossMicroUsd;

    @Column(name = "markup_micro_usd")
    @Getter @Setter private Long markupMicroUsd;

    @Column(name = "acceptor_debit_micro_usd")
    @Getter @Setter private Long acceptorDebitMicroUsd;

    @Column(nullable = false, length = 16)
    @Getter @Setter private String status;

    @Column(length = 64)
    @Getter @Setter private String checksum;

    @Column(name = "closed_at")
    @Getter @Setter private Date closedAt;

    @Column(name = "confirmed_at")
    @Getter @Setter private Date confirmedAt;

    @Column(name = "confirmed_by", length = 128)
    @Getter @Setter private String confirmedBy;

    @Column(name = "created_at")
    @Getter @Setter private Date createdAt;
}
