package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A signed-in device of a user. A device with revokedAt set is signed out; push fields are set
 * when the device registered for push and pushDisabledAt stops delivery.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "devices")
public class Device {

    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    /** One row per device id across all users; DeviceService and EntityManager recover from the duplicate-key error. */
    @Column(unique = true)
    private String deviceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    private String name;

    private String deviceType;

    @Column(length = 1024)
    private String userAgent;

    private String ipAddress;

    private String location;

    private Date lastActiveAt;

    private Date revokedAt;

    private String pushProvider;

    private String pushPlatform;

    @Column(length = 4096)
    private String pushToken;

    private String pushAppId;

    private String pushEnvironment;

    private Date pushRegisteredAt;

    private Date pushDisabledAt;

    private Long version;

    @Builder.Default
    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    private boolean deleted = false;
}
