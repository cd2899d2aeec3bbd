package com.eldanix.network.contact;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * Pairwise relationship between this node and a remote node.
 *
 * <h3>Two-sided model</h3>
 *
 * <p>This entity stores both sides of the trust state:
 *
 * <ul>
 *   <li><b>local:</b> the operator's decision applied to the remote node
 *   <li><b>remote:</b> what the peer has told us about their decision on us
 * </ul>
 *
 * <h3>Reads</h3>
 *
 * <p>The typed helpers ({@link #local()} and {@link #remote()}) map the raw
 * string columns to enums, falling back to the undecided/unknown value.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Entity
@Table(
    name = "network_contact_relationship",
    indexes = {
      @Index(
          name = "idx_network_relationship_contact",
          columnList = "contact_id",
          unique = true),
      @Index(
          name = "idx_network_relationship_remote",
          columnList = "remote_node_id",
          unique = true)
    })
public class ContactRelationship {
  // Stored as the 36-character text form of the UUID, so the column holds readable hyphenated ids
  // rather than binary.
  @Id
  @JdbcTypeCode(java.sql.Types.CHAR)
  @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
  private UUID id;

  // The unique index on contact_id allows at most one relationship per contact, though the column
  // itself is nullable.
  @JdbcTypeCode(java.sql.Types.CHAR)
  @Column(name = "contact_id", columnDefinition = "CHAR(36)")
  private UUID contactId;

  // Uniquely indexed, so a remote node maps to at most one relationship; ids longer than 64
  // characters do not fit.
  @Column(name = "remote_node_id", length = 64)
  private String remoteNodeId;

  // ------------------------------------------------------------------------
  // Local side — what this node's operator decided about the remote.
  // ------------------------------------------------------------------------

  @Column(name = "local_trust_decision", length = 16, nullable = false)
  private String localTrustDecision;

  @Column(name = "local_decided_at")
  private java.util.Date localDecidedAt;

  @Column(name = "local_decided_by", length = 255)
  private String localDecidedBy;

  // ------------------------------------------------------------------------
  // Remote side — what the peer has told us about their decision on us.
  // ------------------------------------------------------------------------

  @Column(name = "remote_trust_decision", length = 16, nullable = false)
  private String remoteTrustDecision;

  @Column(name = "remote_decided_at")
  private java.util.Date remoteDecidedAt;

  /** Id of the evidence request associated with the peer's decision. */
  @JdbcTypeCode(java.sql.Types.CHAR)
  @Column(name = "remote_evidence_request_id", columnDefinition = "CHAR(36)")
  private UUID remoteEvidenceRequestId;

  @Column(name = "last_transition_at")
  private java.util.Date lastTransitionAt;

  // ------------------------------------------------------------------------
  // Bookkeeping
  // ------------------------------------------------------------------------

  @Version
  @Column(name = "version")
  private Long version;

  @Column(name = "created_at")
  private java.util.Date createdAt;

  @Column(name = "updated_at")
  private java.util.Date updatedAt;

  /** Local trust decision in typed form. */
  public LocalTrust local() {
    // Never throws: a null, blank or unrecognized stored value reads as UNDECIDED, so a malformed
    // column looks the same as no decision.
    return LocalTrust.parse(localTrustDecision);
  }

  /** Remote trust state in typed form. */
  public RemoteTrust remote() {
    // Same fallback rule as local(), but unreadable values read as UNKNOWN.
    return RemoteTrust.parse(remoteTrustDecision);
  }

  public enum LocalTrust {
    UNDECIDED,
    TRUSTED,
    BLOCKED;

    /**
     * Trimmed and case-insensitive, so " trusted " parses to TRUSTED; any other spelling falls
     * back to UNDECIDED.
     */
    public static LocalTrust parse(String raw) {
      if (raw == null || raw.isBlank()) {
        return UNDECIDED;
      }
      try {
        return LocalTrust.valueOf(raw.trim().toUpperCase());
      } catch (IllegalArgumentException ignored) {
        return UNDECIDED;
      }
    }
  }

  public enum RemoteTrust {
    UNKNOWN,
    TRUSTED,
    BLOCKED;

    /**
     * Mirrors LocalTrust.parse, with UNKNOWN as the fallback.
     */
    public static RemoteTrust parse(String raw) {
      if (raw == null || raw.isBlank()) {
        return UNKNOWN;
      }
      try {
        return RemoteTrust.valueOf(raw.trim().toUpperCase());
      } catch (IllegalArgumentException ignored) {
        return UNKNOWN;
      }
    }
  }
}
