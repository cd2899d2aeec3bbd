/*
 * JPA entity holding one account's forwarding rule in table mail_forwarding, with its UUIDs stored
 * as character columns. By default all three flags are off and the target is null.
 */
package com.eldanix.mailbox.forwarding;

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
 * Правило авто-пересылки входящих писем ящика: адрес назначения, флаг
 * «включено» и действия после пересылки (пометить прочитанным, убрать в корзину).
 * Ключ поиска — accountId.
 */
@Getter
@Setter
@Entity
@Table(name = "mail_forwarding")
public class MailForwarding {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, updatable = false)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false)
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "account_id", nullable = false)
    private UUID accountId;

    @Column(name = "enabled", nullable = false)
    private boolean enabled = false;

    @Column(name = "target_email", length = 320)
    private String targetEmail;

    @Column(name = "mark_seen", nullable = false)
    private boolean markSeen = false;

    @Column(name = "to_trash", nullable = false)
    private boolean toTrash = false;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    /**
     * Each new instance gets a random id, and both timestamps are set to now.
     * MailForwardingService.save creates one only when the account has no row yet; otherwise it
     * reuses the loaded row, so id and createdAt keep their stored values.
     */
    public MailForwarding() {
        this.id = UUID.randomUUID();
        this.createdAt = new Date();
        this.updatedAt = new Date();
    }
}
