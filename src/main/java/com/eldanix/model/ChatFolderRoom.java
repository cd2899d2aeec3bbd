/*
 * Maps one room placed in a chat folder to chat_folder_rooms. Each row pairs a folder id with a
 * room id, says through Mode whether the room is included or excluded, and keeps an ordering
 * position. Both ids are required raw UUIDs rather than associations.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A room explicitly included in or excluded from a chat folder.
 */
@Entity
@Table(name = "chat_folder_rooms")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChatFolderRoom {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * Refers to ChatFolder.id by value only; deleting a folder does not touch these rows through
     * JPA.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "folder_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID folderId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID roomId;

    /**
     * Nullable and stored by name in at most 16 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "mode", length = 16)
    private Mode mode;

    /**
     * A primitive int, so it defaults to 0.
     */
    @Column(name = "position", nullable = false)
    private int position;

    @Column(name = "created_at")
    private Date createdAt;

    /** Whether the room is explicitly included in or excluded from the folder. */

    public enum Mode {

        /**
         * Persisted by name in the mode column, so renaming this constant breaks stored rows.
         */
        INCLUDE,

        /**
         * Persisted by name in the mode column, so renaming this constant breaks stored rows.
         */
        EXCLUDE

    }
}
