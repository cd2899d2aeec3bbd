package com.eldanix.device;

/** Lightweight device description: kind and name. */
public record DeviceDescriptor(DeviceKind kind, String name) {}
