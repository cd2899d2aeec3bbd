/*
 * Lists the room kinds, one constant per kind.
 */
package com.eldanix.model;

public enum LiveKitRoomType {
    INVITE,
    DM,
    GROUP,
    SELF,
    NETWORK_DM,
    NETWORK_CHANNEL
}
