/*
 * Builds the guest-viewer policy and remote-file fetcher beans for the "server" profile from
 * layers.guest-viewer properties. Both beans read the same max-bytes key with the same default of
 * 10485760 (10 × 1024 × 1024), so upload screening and remote downloads share one size limit. The
 * uncompressed default is ten times larger, and the timeouts are ISO-8601 durations, such as PT5S
 * for five seconds.
 */
package com.eldanix.guestdraft;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("server")
public class GuestViewerConfig {

    @Bean
    GuestViewerPolicy guestViewerPolicy(
            @Value("${layers.guest-viewer.max-bytes:10485760}") long maxBytes,
            @Value("${layers.guest-viewer.max-uncompressed-bytes:104857600}") long maxExpandedBytes,
            @Value("${layers.guest-viewer.max-parts:10000}") int maxParts) {
        return new GuestViewerPolicy(maxBytes, maxExpandedBytes, maxParts);
    }

    @Bean
    GuestViewerRemoteFile guestViewerRemoteFile(
            @Value("${layers.guest-viewer.max-bytes:10485760}") long maxBytes,
            @Value("${layers.guest-viewer.connect-timeout:PT5S}") Duration connectTimeout,
            @Value("${layers.guest-viewer.response-timeout:PT15S}") Duration responseTimeout,
            @Value("${layers.guest-viewer.total-timeout:PT30S}") Duration totalTimeout) {
        return new GuestViewerRemoteFile(maxBytes, connectTimeout, responseTimeout, totalTimeout);
    }
}
