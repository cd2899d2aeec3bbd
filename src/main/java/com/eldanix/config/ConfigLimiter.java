/*
 * Registers beans under the server and desktop profiles: the file storage root path, a general
 * rate limiter, a separate upload rate limiter and two independent REST clients.
 */
package com.eldanix.config;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.web.client.RestTemplate;

@Configuration
@Profile({"server", "desktop"})
public class ConfigLimiter {

    // When the property is unset, the relative path "uploaded-files" is used, which Paths.get
    // resolves against the process working directory.
    @Value("${file.storage.location:uploaded-files}")
    private String storageLocation;

    @Bean
    public Path rootLocation() {
        return Paths.get(storageLocation);
    }

    @Bean
    public RateLimiter rateLimiter() {
        return new RateLimiter();
    }

    // There are two RateLimiter beans, so an injection point has to pick one by name. This one
    // defaults to 1200 requests over a 10-second window, and both values can be overridden.
    @Bean
    public RateLimiter uploadRateLimiter(
            @Value("${rate-limit.upload.requests:1200}") int limit,
            @Value("${rate-limit.upload.window-seconds:10}") int windowSeconds) {
        return new RateLimiter(limit, windowSeconds);
    }

    /** Shared REST client. */
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    /** REST client of the desktop licence checks; taken only by its qualifier. */
    @Bean(defaultCandidate = false)
    public RestTemplate licenseRestTemplate() {
        return new RestTemplate();
    }
}
