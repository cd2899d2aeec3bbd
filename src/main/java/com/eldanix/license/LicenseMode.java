/*
 * License states; LicenseService maps each to whether writes are allowed.
 */
package com.eldanix.license;

public enum LicenseMode { LICENSED, EXPIRED, MISSING, INVALID }
