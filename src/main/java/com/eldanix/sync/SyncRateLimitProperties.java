/*
 * Holds the sync rate-limit settings bound from sync.ratelimit.* properties: an on/off switch, the
 * local bucket cache size and idle TTL, and per-minute limits per device and per user for each
 * sync endpoint. Lombok generates getters and setters for every field, and the hand-written
 * get...LimitPerMinute methods return the same fields under the names the filter calls.
 */
package com.eldanix.sync;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "sync.ratelimit")
public class SyncRateLimitProperties {
    /**
     * When false, the filter skips every request.
     */
    private boolean enabled = true;
    private int cacheMaxSize = 10_000;
    private int cacheTtlSeconds = 300;

    /**
     * Per-device limits; the filter raises any value below 1 to 1.
     */
    private int cursorPerMinute = 300;
    private int fullPerMinute = 10;
    private int changesPerMinute = 120;
    private int pushPerMinute = 60;
    private int initPerMinute = 20;
    private int defaultPerMinute = 60;

    /**
     * Per-user limits; the filter uses the larger of each and its device limit, so full gives
     * max(10, 18) = 18.
     */
    private int userCursorPerMinute = 240;
    private int userFullPerMinute = 18;
    private int userChangesPerMinute = 360;
    private int userPushPerMinute = 180;
    private int userInitPerMinute = 40;
    private int userDefaultPerMinute = 120;

    /**
     * Alias of the Lombok getter getCursorPerMinute; binding still goes through
     * setCursorPerMinute.
     */
    public int getCursorLimitPerMinute() {
        return cursorPerMinute;
    }

    public int getChangesLimitPerMinute() {
        return changesPerMinute;
    }

    public int getPushLimitPerMinute() {
        return pushPerMinute;
    }

    public int getFullLimitPerMinute() {
        return fullPerMinute;
    }

    public int getInitLimitPerMinute() {
        return initPerMinute;
    }

    public int getDefaultLimitPerMinute() {
        return defaultPerMinute;
    }

    public int getUserCursorLimitPerMinute() {
        return userCursorPerMinute;
    }

    public int getUserChangesLimitPerMinute() {
        return userChangesPerMinute;
    }

    public int getUserPushLimitPerMinute() {
        return userPushPerMinute;
    }

    public int getUserFullLimitPerMinute() {
        return userFullPerMinute;
    }

    public int getUserInitLimitPerMinute() {
        return userInitPerMinute;
    }

    public int getUserDefaultLimitPerMinute() {
        return userDefaultPerMinute;
    }
}
