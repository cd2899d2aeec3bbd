/*
 * JPA entity for one row of talks_group_settings, keyed by a UUID that is stored as 36-character
 * text. It holds a threads flag, the UUID of whoever last changed the row, and the time of that
 * change. Lombok generates the accessors, equals/hashCode and both constructors.
 */
package com.eldanix.talks;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Settings of a chat, keyed by its room id (currently only whether threads are on).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "talks_group_settings")
public class TalksGroupSettings {

    /**
     * This is the primary key, so there is one row per room_id. The CHAR JDBC type stores it as
     * text rather than in a binary form.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    /**
     * The default of true applies only through the no-args constructor. The all-args constructor
     * takes the flag from its argument.
     */
    @Column(name = "threads_on", nullable = false)
    private boolean threadsOn = true;

    /**
     * This may be null, unlike the other columns, and it uses the same text form as the key.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "updated_by", columnDefinition = "CHAR(36)")
    private UUID updatedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
