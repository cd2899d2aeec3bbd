/*
 * Maps a withdrawal request row with its amounts, payout details, status text, the people who
 * acted on it and the time of each step. Identifiers are stored as 36-character text, and the
 * entity itself enforces no state changes.
 */
package com.eldanix.aigate;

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
 * One donor withdrawal request. All amounts are integer micro-USD.
 */
@Entity
@Table(name = "ai_withdrawal_request")
public class AiWithdrawalRequest {

    /**
     * Allowed values for status, which is stored as free text up to 24 characters; the longest
     * here, UNDER_REVIEW, fits.
     */
    public static final String STATUS_DRAFT = "DRAFT";
    public static final String STATUS_SUBMITTED = "SUBMITTED";
    public static final String STATUS_UNDER_REVIEW = "UNDER_REVIEW";
    public static final String STATUS_APPROVED = "APPROVED";
    public static final String STATUS_REJECTED = "REJECTED";
    public static final String STATUS_PROCESSING = "PROCESSING";
    public static final String STATUS_PAID = "PAID";
    public static final String STATUS_RETURNED = "RETURNED";
    public static final String STATUS_CANCELLED = "CANCELLED";

    /**
     * The UUID is written as its 36-character text form in a CHAR column rather than as binary.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    @Getter @Setter
    private UUID id;

    /**
     * Human-facing identifier of at most 32 characters, looked up by
     * AiWithdrawalRequestRepository.findByRequestNumber; this mapping declares no unique
     * constraint.
     */
    @Column(name = "request_number", nullable = false, length = 32)
    @Getter @Setter
    private String requestNumber;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "donor_id", columnDefinition = "CHAR(36)")
    @Getter @Setter
    private UUID donorId;

    /**
     * The gross amount is required and is a primitive, so a new instance starts at 0, while fee
     * and net are nullable wrappers that stay null until they are set.
     */
    @Column(name = "amount_micro_usd", nullable = false)
    @Getter @Setter
    private long amountMicroUsd;

    @Column(name = "fee_micro_usd")
    @Getter @Setter
    private Long feeMicroUsd;

    @Column(name = "net_micro_usd")
    @Getter @Setter
    private Long netMicroUsd;

    /**
     * Currency code of at most 8 characters, which may be null.
     */
    @Column(length = 8)
    @Getter @Setter
    private String currency;

    @Column(name = "beneficiary_name", length = 256)
    @Getter @Setter
    private String beneficiaryName;

    /** Masked account number. */
    @Column(name = "account_masked", length = 64)
    @Getter @Setter
    private String accountMasked;

    @Column(name = "bank_name", length = 256)
    @Getter @Setter
    private String bankName;

    /**
     * Required column, so a request must be given one of the STATUS_ values before it is saved.
     */
    @Column(nullable = false, length = 24)
    @Getter @Setter
    private String status;

    /**
     * Optional link to another row by its UUID, stored as 36-character text like the id.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "reserved_entry_id", columnDefinition = "CHAR(36)")
    @Getter @Setter
    private UUID reservedEntryId;

    @Column(name = "reason_text", length = 500)
    @Getter @Setter
    private String reasonText;

    @Column(name = "requested_by", length = 128)
    @Getter @Setter
    private String requestedBy;

    /**
     * Reviewer and approver are kept in separate columns, each up to 128 characters, so the two
     * steps can be done by different people.
     */
    @Column(name = "reviewed_by", length = 128)
    @Getter @Setter
    private String reviewedBy;

    @Column(name = "approved_by", length = 128)
    @Getter @Setter
    private String approvedBy;

    /**
     * Timestamp columns are nullable and are filled only by whoever sets them.
     */
    @Column(name = "created_at")
    @Getter @Setter
    private Date createdAt;

    @Column(name = "submitted_at")
    @Getter @Setter
    private Date submittedAt;

    @Column(name = "approved_at")
    @Getter @Setter
    private Date approvedAt;

    @Column(name = "paid_at")
    @Getter @Setter
    private Date paidAt;

    @Column(name = "updated_at")
    @Getter @Setter
    private Date updatedAt;
}
