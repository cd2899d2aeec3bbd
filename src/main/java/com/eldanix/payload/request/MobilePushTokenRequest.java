package com.eldanix.payload.request;

import lombok.Data;

/**
 * A mobile push token to bind to a device. deviceId may be left out and is then taken from the
 * request headers or cookie; the service normalises and checks the other fields.
 */
@Data
public class MobilePushTokenRequest {
    private String deviceId;
    private String provider;
    private String platform;
    private String environment;
    private String token;
    private String appId;
}
