package com.eldanix.mobilepush;

/**
 * Sends one message through FCM. The credential check reports no problem by default.
 */
public interface FcmPushGateway {
    NativePushResult send(NativePushMessage message);

    /**
     * Describes why the configured Firebase service account cannot be loaded.
     * Null means it passes (or FCM is disabled).
     */
    default String credentialProblem() {
        return null;
    }
}
