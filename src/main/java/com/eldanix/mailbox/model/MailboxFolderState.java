package com.eldanix.mailbox.model;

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
 * IMAP per-folder sync checkpoint.
 *
 * <p>Tracks UIDVALIDITY and the highest UID seen per folder.
 */
@Entity
@Table(name = "mailbox_folder_state")
@Getter
@Setter
public class MailboxFolderState {

    /**
     * Set when the object is constructed; updatable = false keeps it fixed once inserted.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, updatable = false)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "account_id", nullable = false)
    private UUID accountId;

    /** IMAP folder path. */
    @Column(name = "folder_name", nullable = false, length = 512)
    private String folderName;

    /** IMAP UIDVALIDITY of the folder. */
    @Column(name = "uid_validity", nullable = false)
    private long uidValidity;

    /** Highest IMAP UID synced so far. */
    @Column(name = "last_uid", nullable = false)
    private long lastUid;

    // Highest MODSEQ value recorded for the folder.
    @Column(name = "highest_mod_seq", nullable = false)
    private long highestModSeq;

    /**
     * Nullable and unset at construction, unlike created_at and updated_at, which start at
     * construction time.
     */
    @Column(name = "last_sync_at")
    private Date lastSyncAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    /**
     * Nothing here refreshes this after construction; callers set it when the checkpoint changes.
     */
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();
}
