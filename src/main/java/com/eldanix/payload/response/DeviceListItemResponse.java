/*
 * Mutable Lombok bean for one entry in a device list, holding identity, device type, location,
 * address, last activity and client app details.
 */
package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.eldanix.device.ClientKind;
import com.eldanix.device.DeviceKind;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeviceListItemResponse {
    private UUID id;
    private String deviceId;
    private DeviceKind deviceType;
    private String name;
    private String location;
    private String ipAddress;
    private Date lastActiveAt;
    private boolean mobileApp;
    private String appPlatform;
    private ClientKind clientKind;

    /**
     * Lombok generates isCurrent() for this boolean, so Jackson would name the JSON key "current";
     * the annotation keeps it as "isCurrent".
     */
    @JsonProperty("isCurrent")
    private boolean isCurrent;
}
