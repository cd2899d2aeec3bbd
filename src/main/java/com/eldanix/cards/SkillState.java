/*
 * JPA entity holding one user's progress on one skill, keyed by the pair through SkillStateId.
 * finish updates level, streak and last result, and markInvitation updates lastInvitedAt.
 */
package com.eldanix.cards;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

@Getter @Setter
@Entity
@Table(name = "card_skill_state")
@IdClass(SkillStateId.class)
public class SkillState {
    @JdbcTypeCode(Types.CHAR)
    @Id
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @Id
    @Column(name = "skill_id")
    private String skillId;

    /**
     * New rows start at 1; finish raises the level on wins, up to 10.
     */
    private int level = 1;
    @Column(name = "streak_days")
    private int streakDays;
    @Column(name = "last_result")
    private String lastResult;
    @Column(name = "last_session_at")
    private Date lastSessionAt;
    /**
     * markInvitation uses this to allow at most one invitation per UTC day.
     */
    @Column(name = "last_invited_at")
    private Date lastInvitedAt;
}
