package com.eldanix.payload.response;

/**
 * Response carrying a freshly-generated plaintext PIN.
 */
public record PinResponse(String pin) {}
