/*
 * Declares three fixed constants, ALL, MENTIONS and ARCHIVE, with no behaviour.
 */
package com.eldanix.service;

public enum NotificationTab {
    ALL,
    MENTIONS,
    ARCHIVE
}
