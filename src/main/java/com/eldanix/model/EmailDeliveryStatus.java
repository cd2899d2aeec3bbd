/*
 * Enumerates the five status values an email delivery task can hold.
 */
package com.eldanix.model;

public enum EmailDeliveryStatus {
    PENDING,
    SENDING,
    SENT,
    FAILED,
    DEAD
}
