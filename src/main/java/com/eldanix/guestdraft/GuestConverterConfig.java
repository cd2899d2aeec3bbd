/*
 * Builds the converter's file-check policy and render client for the server profile only, taking
 * each limit from a property with a default.
 */
package com.eldanix.guestdraft;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/** Конструирует политику проверки файлов конвертера и сам клиент рендера. */
@Configuration
@Profile("server")
public class GuestConverterConfig {

  /**
   * The defaults are 20,971,520 bytes (20 MiB) for the upload, 209,715,200 bytes (200 MiB) once
   * expanded, and 10,000 parts.
   */
  @Bean
  GuestConverterPolicy guestConverterPolicy(
      @Value("${layers.guest-draft.max-bytes:20971520}") long maxBytes,
      @Value("${layers.guest-draft.max-uncompressed-bytes:209715200}") long maxExpandedBytes,
      @Value("${layers.guest-draft.max-parts:10000}") int maxParts) {
    return new GuestConverterPolicy(maxBytes, maxExpandedBytes, maxParts);
  }

  /**
   * An unset render URL becomes an empty string, and the timeout defaults to 60 seconds.
   */
  @Bean
  GuestConverterClient guestConverterClient(
      @Value("${layers.sign.a4-render-url:}") String url,
      @Value("${layers.sign.a4-render-timeout:60s}") Duration timeout) {
    return new GuestConverterClient(url, timeout);
  }
}
