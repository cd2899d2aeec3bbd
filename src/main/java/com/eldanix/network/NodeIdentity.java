package com.eldanix.network;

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

/**
 * This node's persisted identity: an Ed25519 keypair plus a stable, public-key-derived node id.
 *
 * <p><b>Security note:</b> the node PRIVATE keys are stored as plain base64 here. The generated
 * {@code toString} ({@code @Data}) includes them; avoid logging raw node records.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "network_node_identity")
public class NodeIdentity {

    /**
     * No generator is declared, so the UUID must be assigned before the first save.
     */
    @Id
    @org.hibernate.annotations.JdbcTypeCode(java.sql.Types.CHAR)   // store the UUID as CHAR(36), not binary(16)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** Public-key-derived node id, e.g. {@code nd_abcd…} — independent of {@link #id}. */
    @Column(name = "node_id", length = 64, nullable = false, unique = true)
    private String nodeId;

    /** Public-key-derived key id, e.g. {@code k_ab12…}. */
    @Column(name = "key_id", length = 64)
    private String keyId;

    /** Ed25519 X.509 SubjectPublicKeyInfo, base64. */
    @Column(name = "public_key", length = 512)
    private String publicKey;

    /** Ed25519 PKCS#8, base64 — node PRIVATE key (stored as plain base64; see class doc). */
    @Column(name = "private_key", length = 1024)
    private String privateKey;

    /** Encryption public key, base64. */
    @Column(name = "encryption_public_key", length = 512)
    private String encryptionPublicKey;

    /** Encryption private key, base64 — node PRIVATE key (stored as plain base64; see class doc). */
    @Column(name = "encryption_private_key", length = 1024)
    private String encryptionPrivateKey;

    @Column(name = "display_name", length = 255)
    private String displayName;

    /**
     * findAllByOrderByCreatedAtAsc sorts on this column, so a record meant to come first needs it
     * set.
     */
    @Column(name = "created_at")
    private Date createdAt;

    /**
     * Nothing in this entity fills the timestamps; whoever saves the record sets them.
     */
    @Column(name = "updated_at")
    private Date updatedAt;
}
