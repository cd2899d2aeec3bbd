/*
 * JPA entity for one practice dialog, stored in card_skill_session, with its UUIDs stored as
 * 36-character text. SkillService sets status to "active" on start, and finish changes it to
 * "finished" and sets result to convinced or not_convinced.
 */
package com.eldanix.cards;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

@Getter @Setter
@Entity
@Table(name = "card_skill_session")
public class SkillSession {
    /**
     * Defaults to a random UUID, although start also assigns one explicitly.
     */
    @JdbcTypeCode(Types.CHAR)
    @Id
    @Column(columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(Types.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "skill_id")
    private String skillId;
    @Column(name = "scenario_id")
    private String scenarioId;

    @JdbcTypeCode(Types.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    /**
     * Counts user messages so far; the service caps it at 12.
     */
    @Column(name = "message_count")
    private int messageCount;
    private String status;
    private String result;
    @Column(name = "created_at")
    private Date createdAt;
    @Column(name = "finished_at")
    private Date finishedAt;
}
