/*
 * Stores one JSON configuration text per server URL along with an update time, persisted through
 * JPA.
 */
package com.eldanix.desktop.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
@Table(name = "remote_instance_config")
public class RemoteInstanceConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This column is unique, so findByServerUrl can find at most one row.
     */
    @Column(name = "server_url", nullable = false, unique = true)
    private String serverUrl;

    @Column(name = "config_json", columnDefinition = "TEXT")
    private String configJson;

    /**
     * Stored as a plain Long, and the shown code sets no unit for it.
     */
    @Column(name = "updated_at")
    private Long updatedAt;

    /**
     * JPA needs this no-argument constructor. The other constructor leaves id null until the row
     * is saved.
     */
    public RemoteInstanceConfig() {}

    public RemoteInstanceConfig(String serverUrl, String configJson, Long updatedAt) {
        this.serverUrl = serverUrl;
        this.configJson = configJson;
        this.updatedAt = updatedAt;
    }
}
