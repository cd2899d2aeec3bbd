/*
 * JPA entity for a card_briefing row. It belongs to a workspace and a creator, links a page and an
 * attachment, and keeps its test questions and assignees as raw JSON text. Every UUID column is
 * stored as a 36-character CHAR string. Lombok generates the getters and setters.
 */
package com.eldanix.cards;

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

@Getter @Setter
@Entity
@Table(name = "card_briefing")
public class Briefing {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    private String title;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "page_id", columnDefinition = "CHAR(36)")
    private UUID pageId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", columnDefinition = "CHAR(36)")
    private UUID attachmentId;

    /** Вопросы теста JSON-строкой. */
    @Column(name = "questions_json", columnDefinition = "TEXT")
    private String questionsJson;

    /** Исполнители JSON-строкой. */
    @Column(name = "assignees_json", columnDefinition = "TEXT")
    private String assigneesJson;

    /**
     * A primitive int, so it reads as 0 when never set; repeatMonths is an Integer and can stay
     * null.
     */
    @Column(name = "due_days")
    private int dueDays;

    @Column(name = "repeat_months")
    private Integer repeatMonths;

    @Column(name = "created_at")
    private Date createdAt;
}
