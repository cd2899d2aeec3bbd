/*
 * Maps the one row of network_delivery_policy that holds the install's delivery settings. Rows are
 * looked up by policyKey, and the UUID id serves only as the primary key.
 */
package com.eldanix.network.route;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Singleton delivery-policy config — one row keyed by {@code policy_key = SINGLETON_KEY}.
 * {@code relay_allowlist} holds the trusted-relay list as text.
 */
@Entity
@Table(name = "network_delivery_policy")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DeliveryPolicy {

    /**
     * The policyKey value that marks the one policy row; the unique constraint on policy_key
     * allows at most one row to carry it.
     */
    public static final String SINGLETON_KEY = "default";

    /**
     * The UUID is stored as 36-character text rather than a native UUID type, so the column holds
     * its hyphenated string form.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id;

    @Column(name = "policy_key", unique = true, length = 32)
    private String policyKey;

    @Column(name = "default_mode", length = 32)
    private String defaultMode;

    @Column(name = "relay_allowlist", columnDefinition = "TEXT")
    private String relayAllowlist;

    /**
     * These flags are Boolean wrappers, so they can be null in the row; readers must handle an
     * unset value as well as true and false.
     */
    @Column(name = "confidential_direct_or_trusted_only")
    private Boolean confidentialDirectOrTrustedOnly;

    @Column(name = "allow_untrusted_relay_hints")
    private Boolean allowUntrustedRelayHints;

    @Column(name = "updated_by", length = 255)
    private String updatedBy;

    @Column(name = "updated_at")
    private Date updatedAt;
}
