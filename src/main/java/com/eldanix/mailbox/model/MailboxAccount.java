package com.eldanix.mailbox.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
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
 * An outside mailbox a user connected (IMAP/SMTP or Exchange). The password or token is kept only
 * encrypted: AES-GCM ciphertext and IV as Base64, bound to the key version.
 */
@Entity
@Table(name = "mailbox_accounts", indexes = {
        @Index(name = "idx_mailbox_accounts_user", columnList = "user_id")
})
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MailboxAccount {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "email", nullable = false, length = 320)
    private String email;

    @Column(name = "display_name", length = 255)
    private String displayName;

    @Enumerated(EnumType.STRING)
    @Column(name = "provider", nullable = false, length = 32)
    private MailboxProvider provider;

    @Enumerated(EnumType.STRING)
    @Column(name = "auth_type", nullable = false, length = 32)
    private MailboxAuthType authType;

    @Column(name = "username", nullable = false, length = 320)
    private String username;

    @Column(name = "imap_host", length = 255)
    private String imapHost;

    @Column(name = "imap_port")
    private Integer imapPort;

    @Enumerated(EnumType.STRING)
    @Column(name = "imap_tls_mode", length = 16)
    private MailboxTlsMode imapTlsMode;

    @Column(name = "smtp_host", length = 255)
    private String smtpHost;

    @Column(name = "smtp_port")
    private Integer smtpPort;

    @Enumerated(EnumType.STRING)
    @Column(name = "smtp_tls_mode", length = 16)
    private MailboxTlsMode smtpTlsMode;

    @Column(name = "ews_url", length = 1000)
    private String ewsUrl;

    /** Sent folder the user picked; null lets the connector choose. */
    @Column(name = "sent_folder_name", length = 255)
    private String sentFolderName;

    @Column(name = "credential_ciphertext", columnDefinition = "TEXT")
    private String credentialCiphertext;

    @Column(name = "credential_iv", length = 64)
    private String credentialIv;

    @Column(name = "credential_key_version", nullable = false)
    private int credentialKeyVersion;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 16)
    private MailboxAccountStatus status;

    @Column(name = "last_sync_at")
    private Date lastSyncAt;

    /** Name of the MailboxErrorCode of the last failed sync; null after a good one. */
    @Column(name = "last_error_code", length = 64)
    private String lastErrorCode;

    @Column(name = "created_at", nullable = false)
    @Builder.Default
    private Date createdAt = new Date();

    @Column(name = "updated_at", nullable = false)
    @Builder.Default
    private Date updatedAt = new Date();
}
