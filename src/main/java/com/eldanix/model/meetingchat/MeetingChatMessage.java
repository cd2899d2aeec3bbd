package com.eldanix.model.meetingchat;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * "Deep analysis" chat — a single message in a {@link MeetingChatThread}.
 * One row per turn, carrying either the user's prompt or the assistant's
 * answer, with optional citations and token usage.
 */
@Getter
@Setter
@Entity
@Table(name = "meeting_chat_message")
public class MeetingChatMessage {

    /**
     * Role is stored as a plain string and must fit the 16-character role column.
     */
    public static final String ROLE_USER = "USER";
    public static final String ROLE_ASSISTANT = "ASSISTANT";

    public static final String STATUS_REFUSED = "REFUSED";
    public static final String STATUS_ANSWERED = "ANSWERED";

    /**
     * The id is generated in Java at construction, so a new message has its key before insert.
     */
    @Id
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id = UUID.randomUUID();

    /**
     * This is a bare UUID column, not a JPA relation. Loading a message never loads its thread.
     */
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "thread_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID threadId;

    @Column(name = "role", nullable = false, length = 16)
    private String role;

    @Column(name = "body", nullable = false, columnDefinition = "TEXT")
    private String body;

    @Column(name = "citations", columnDefinition = "TEXT")
    private String citations;

    /**
     * Token counts are nullable Integer. A message saved without usage keeps null rather than 0.
     */
    @Column(name = "tokens_in")
    private Integer tokensIn;

    @Column(name = "tokens_out")
    private Integer tokensOut;

    /**
     * {@link #STATUS_REFUSED} or {@link #STATUS_ANSWERED}; the column is nullable.
     */
    @Column(name = "status", length = 32)
    private String status;

    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();
}
