/*
 * JPA entity that holds optional media metadata for one attachment, keyed by the attachment's UUID
 * stored as 36-character text. It records image dimensions, a duration in milliseconds, a text
 * waveform and a blur string of up to 40 characters, along with who set the data and when.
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

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "talks_attachment_meta")
public class TalksAttachmentMeta {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID attachmentId;

    @Column(name = "width")
    private Integer width;

    @Column(name = "height")
    private Integer height;

    @Column(name = "duration_ms")
    private Long durationMs;

    @Column(name = "waveform", columnDefinition = "TEXT")
    private String waveform;

    @Column(name = "blur", length = 40)
    private String blur;

    /**
     * Required, like set_at, whereas width, height, duration, waveform and blur may each be null.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "set_by", nullable = false, columnDefinition = "CHAR(36)")
    private UUID setBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "set_at", nullable = false)
    private Date setAt;
}
