/*
 * Settings bound from license.* properties: token file path, whether a license is required, expiry
 * grace hours.
 */
package com.eldanix.license;

import java.nio.file.Path;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "license")
public record LicenseProperties(
        Path path,
        boolean required,
        boolean reloadOnChange,
        long graceHours
) {}
