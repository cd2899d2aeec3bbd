package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** The last time a video worker reported itself alive, keyed by its worker id. */
@Getter
@Setter
@Entity
@Table(name = "worker_heartbeat")
public class WorkerHeartbeat {
    @Id
    private String workerId;

    private Date lastSeenAt;

    /** What the worker reports about itself (version, capabilities), as it sends it. */
    @Column(columnDefinition = "TEXT")
    private String meta;
}
