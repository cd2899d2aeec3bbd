package com.eldanix.service;

public enum CheckOption {
    INHERIT_ACCESS, // use the inherit_access flag of user permissions
    INHERIT_ROLES,  // include role user permissions
    IGNORE_PUBLIC,  // ignore publicly accessible permissions
    IGNORE_PIN_OTP  // ignore pin and otp
}
