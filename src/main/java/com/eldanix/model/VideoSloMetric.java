/*
 * Keeps one row per video in video_slo_metric with the time each milestone was reached: upload
 * done, low and high quality proxies ready, VOD ready and first play. Every milestone column is
 * nullable, so a stage not yet reached reads null.
 */
package com.eldanix.model;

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

@Entity
@Table(name = "video_slo_metric")
public class VideoSloMetric {

    /**
     * The video id is itself the primary key, so a second metric row for the same video cannot be
     * inserted.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", length = 36, nullable = false)
    @Getter
    @Setter
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", length = 36)
    @Getter
    @Setter
    private UUID attachmentId;

    @Column(name = "ext", length = 24)
    @Getter
    @Setter
    private String ext;

    /**
     * Boxed Long, so an unknown size stays null rather than reading as 0.
     */
    @Column(name = "bytes_total")
    @Getter
    @Setter
    private Long bytesTotal;

    @Column(name = "created_at")
    @Getter
    @Setter
    private Date createdAt;

    @Column(name = "updated_at")
    @Getter
    @Setter
    private Date updatedAt;

    @Column(name = "upload_done_at")
    @Getter
    @Setter
    private Date uploadDoneAt;

    @Column(name = "proxy_lq_ready_at")
    @Getter
    @Setter
    private Date proxyLqReadyAt;

    @Column(name = "proxy_hq_ready_at")
    @Getter
    @Setter
    private Date proxyHqReadyAt;

    @Column(name = "vod_ready_at")
    @Getter
    @Setter
    private Date vodReadyAt;

    @Column(name = "first_play_at")
    @Getter
    @Setter
    private Date firstPlayAt;
}
