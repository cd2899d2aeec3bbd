package com.eldanix.passport;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public-key registry for passport signature verification. Each row holds a public key a
 * node registered for one signing algorithm, together with metadata of the certificate
 * covering that node.
 */
@NoArgsConstructor
@Getter
@Setter
@Entity
@AllArgsConstructor
@Builder
@Table(name = "passport_signing_keys")
public class PassportSigningKey {

    /**
     * Primary key of up to 80 characters; a key id identifies one row across all nodes and
     * algorithms.
     */
    @Id
    @Column(name = "key_id", length = 80, nullable = false)
    private String keyId;

    @Column(name = "algorithm", length = 32, nullable = false)
    private String algorithm;

    @Column(name = "node_id", nullable = false)
    private String nodeId;

    @Column(name = "public_key", columnDefinition = "TEXT")
    private String publicKey;

    @Column(name = "certificate_serial", length = 128)
    private String certificateSerial;

    @Column(name = "certificate_issuer", columnDefinition = "TEXT")
    private String certificateIssuer;

    /**
     * Required; unlike retiredAt, it is never null in a stored row.
     */
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "retired_at")
    private Instant retiredAt; // null for active keys
}
