package com.eldanix.mailbox.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Une étiquette utilisateur posée sur un message. Un message peut en porter plusieurs.
 */
@Entity
@Table(name = "mailbox_message_labels")
@Getter @Setter
public class MailboxMessageLabel {

    /** Longueur maximale d'un nom d'étiquette. */
    public static final int MAX_LENGTH = 128;

    /**
     * The id is set when the object is built, so a new label has its key before it is saved, and
     * the key is never updated afterwards.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, updatable = false)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "message_id", nullable = false)
    private UUID messageId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "account_id", nullable = false)
    private UUID accountId;

    /** Le nom de l'étiquette tel qu'il est affiché. */
    @Column(name = "label", nullable = false, length = MAX_LENGTH)
    private String label;

    /** Le nom normalisé par {@link #keyOf}. */
    @Column(name = "label_key", nullable = false, length = MAX_LENGTH)
    private String labelKey;

    @Column(name = "remote", nullable = false)
    private boolean remote = false;

    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    /** Clé d'une étiquette : le nom en minuscules, sans espaces en trop. */
    public static String keyOf(String label) {
        // A null label gives the empty key. Otherwise the name is trimmed and lowercased with
        // Locale.ROOT, so "  Urgent " and "urgent" share the key "urgent" whatever the server
        // locale is.
        return label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
    }
}
