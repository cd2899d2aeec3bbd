package com.eldanix.service.meetinganalysis.ai;

/**
 * A client that knows one wire protocol.
 *
 * <p>One implementation per protocol, not one per vendor: the router picks a
 * client by the protocol a stage is configured with.
 */
public interface MeetingAiClient {

    /** The wire protocol this client speaks. */
    String protocol();

    /**
     * Run one call.
     *
     * <p>Returns a {@link MeetingAiResponse} whose {@code status} tells the
     * outcome — completed, incomplete, refused or failed.
     */
    MeetingAiResponse execute(MeetingAiRequest request);
}
