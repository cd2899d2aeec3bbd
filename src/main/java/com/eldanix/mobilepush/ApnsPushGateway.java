package com.eldanix.mobilepush;

/**
 * Sends one message to APNs and reports the outcome as a NativePushResult.
 */
public interface ApnsPushGateway {
    NativePushResult send(NativePushMessage message);

    /**
     * Describes why the configured push certificate cannot be opened.
     * Null means the credential passes (or push is disabled and there is
     * nothing to check).
     */
    default String credentialProblem() {
        return null;
    }
}
