/*
 * JPA entity for one row of the ai_ledger_entry table, with Lombok generating its getters and
 * setters. The account, direction and operation-type columns are plain strings that hold the
 * values of the constants declared here. Every UUID column is stored as 36-character text, not as
 * a binary value. Rows are read through AiLedgerEntryRepository. Its balance query adds CREDIT
 * amounts and subtracts DEBIT amounts per account.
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
 * One row of the internal credits ledger: an amount in micro-USD moved in one
 * direction on one account as part of an operation.
 */
@Entity
@Table(name = "ai_ledger_entry")
@Getter
@Setter
public class AiLedgerEntry {

  // ── Account kinds ──
  public static final String ACCOUNT_DONOR_PENDING = "DONOR_PENDING";
  public static final String ACCOUNT_DONOR_PAYABLE = "DONOR_PAYABLE";
  public static final String ACCOUNT_DONOR_RESERVED = "DONOR_RESERVED";
  public static final String ACCOUNT_ACCEPTOR_FUNDS = "ACCEPTOR_FUNDS";
  public static final String ACCOUNT_PLATFORM_COMMISSION = "PLATFORM_COMMISSION";
  public static final String ACCOUNT_WORKSPACE_RESERVED = "WORKSPACE_RESERVED";
  public static final String ACCOUNT_PROVIDER_PAYABLE = "PROVIDER_PAYABLE";
  public static final String ACCOUNT_NODE_EXPENSE = "NODE_EXPENSE";
  public static final String ACCOUNT_EXTERNAL = "EXTERNAL";

  // ── Directions ──
  public static final String DEBIT = "DEBIT";
  /**
   * The repository's sum queries compare against the literal texts 'CREDIT' and 'DEBIT', so
   * changing these values would change every computed balance and total.
   */
  public static final String CREDIT = "CREDIT";

  // ── Operation types ──
  public static final String OP_TOPUP = "TOPUP";
  public static final String OP_RESERVE = "RESERVE";
  public static final String OP_SETTLEMENT = "SETTLEMENT";
  public static final String OP_USAGE = "USAGE";
  public static final String OP_REFUND = "REFUND";
  public static final String OP_ADJUSTMENT = "ADJUSTMENT";
  public static final String OP_RELEASE = "RELEASE";
  public static final String OP_PAYOUT = "PAYOUT";
  public static final String OP_OVERRUN = "OVERRUN";

  public static final String OP_FALLBACK = "FALLBACK";

  /**
   * No generator is declared, so under JPA the caller must set the id before the entity is
   * persisted.
   */
  @Id
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(nullable = false, columnDefinition = "CHAR(36)")
  private UUID id;

  /**
   * Ties the entries of one operation together, and findByOperationId loads them as a group.
   */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "operation_id", nullable = false, columnDefinition = "CHAR(36)")
  private UUID operationId;

  /**
   * Holds one of the ACCOUNT_ values. The longest, PLATFORM_COMMISSION, is 19 characters, which
   * fits the 32-character limit.
   */
  @Column(nullable = false, length = 32)
  private String account;

  /**
   * Nullable. When balanceOf gets a null ref it counts every row of the account, while a non-null
   * ref counts only rows with that exact ref.
   */
  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "account_ref", columnDefinition = "CHAR(36)")
  private UUID accountRef;

  /**
   * Either DEBIT or CREDIT. Both fit the 8-character column.
   */
  @Column(nullable = false, length = 8)
  private String direction;

  /**
   * One USD is 1,000,000 here. balanceOf negates debit amounts, so a DEBIT of 2,500,000 lowers the
   * balance by 2.5 USD.
   */
  @Column(name = "amount_micro_usd", nullable = false)
  private long amountMicroUsd;

  /**
   * One of the OP_ values, at most 24 characters.
   */
  @Column(name = "operation_type", nullable = false, length = 24)
  private String operationType;

  @Column(name = "object_type", length = 32)
  private String objectType;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "object_id", columnDefinition = "CHAR(36)")
  private UUID objectId;

  @JdbcTypeCode(SqlTypes.CHAR)
  @Column(name = "reversal_of", columnDefinition = "CHAR(36)")
  private UUID reversalOf;

  /**
   * The field that findByAccountAndEffectiveAtBetween filters on, with both bounds inclusive.
   */
  @Column(name = "effective_at")
  private Date effectiveAt;

  /**
   * Orders the findTop200ByOrderByCreatedAtDesc listing.
   */
  @Column(name = "created_at")
  private Date createdAt;
}
