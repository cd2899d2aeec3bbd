package com.eldanix.model.calendar;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Record of an invitee email that has opted out of calendar mail.
 * Only a hash of the address is stored, in {@code emailHash}.
 */
@Entity
@Table(name = "calendar_mail_opt_out",
       indexes = @Index(name = "idx_calendar_mail_opt_out_email", columnList = "email_hash"))
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CalendarMailOptOut {

    /**
     * No generated value, so the id, up to 80 characters, must be set before persisting.
     */
    @Id
    @Column(name = "id", length = 80, nullable = false)
    private String id;

    /**
     * CHAR(64) holds a fixed-length hash, never the raw address; the email_hash index supports
     * lookups by hash.
     */
    @Column(name = "email_hash", columnDefinition = "CHAR(64)", nullable = false)
    private String emailHash;

    @Column(name = "scope", length = 16, nullable = false)
    private String scope;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private java.util.Date createdAt;
}
